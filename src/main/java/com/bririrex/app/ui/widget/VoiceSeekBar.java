/*
 * Builds a volume panel around a 0 to 100 SeekBar with a speaker toggle, a hidden microphone
 * toggle and step, minimum and maximum buttons. A separate layout is inflated when
 * AppConfig.isCarVersion() is true. Each toggle keeps its on/off state as a Boolean in its
 * ImageView tag. setSoundState, setMicState and setVoice all preset that tag to the opposite value
 * and then call the toggle method, which flips it back and swaps the drawable. The volume listener
 * receives getVoice(), which is 0 while the speaker is off, after a drag ends and after any button
 * click.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;

/**
 * 声音进度条
 */

public class VoiceSeekBar extends LinearLayout {
    private SeekBar voiceSeekBar;
    private TextView titleView;
    private ImageView soundSwitch;
    private ImageView micSwitch;

    private ImageView cutButton;
    private ImageView addButton;
    private ImageView minButton;
    private ImageView maxButton;
    private Context context;
    private View rootView;
    /**
     * Only feeds the first title; the live volume is always read from the SeekBar.
     */
    private int currentVoice = 0;

    private VoiceChangeListener voiceChangeListener;
    private TrackingListener trackingListener;
    private View.OnClickListener clickListener;

    private String titleFormat;

    public VoiceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater =
                (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(AppConfig.isCarVersion() ? R.layout.widget_voice_seekbar_car : R.layout.widget_voice_seekbar, this);

        initViews();
        bindListeners();
    }

    /**
     * 更新标题栏
     */
    private void updateTitle(int voice) {
        // titleFormat comes from a string resource and receives the volume as its format argument.
        this.titleView.setText(String.format(titleFormat, voice));
    }

    /**
     * init UI views
     */
    private void initViews() {

        titleFormat = context.getString(R.string.widget_lable_device_voice);
        titleView = (TextView) rootView.findViewById(R.id.tittle);
        voiceSeekBar = (SeekBar) rootView.findViewById(R.id.voice_my_seekbar);
        soundSwitch = (ImageView) rootView.findViewById(R.id.sound_swtich);
        micSwitch = (ImageView) rootView.findViewById(R.id.mic_switch);
        cutButton = (ImageView) rootView.findViewById(R.id.voice_btn_cut);
        addButton = (ImageView) rootView.findViewById(R.id.voice_btn_add);
        minButton = (ImageView) rootView.findViewById(R.id.voice_min_btn);
        maxButton = (ImageView) rootView.findViewById(R.id.voice_max_btn);

        voiceSeekBar.setMax(100);

        updateTitle(currentVoice);

        // Both toggles start as on. isSoundOn and isMicOn cast these tags, so a Boolean must be
        // stored before either is called. The microphone toggle is hidden but still gets the click
        // listener.
        soundSwitch.setTag(true);
        micSwitch.setTag(true);
        micSwitch.setVisibility(GONE);
    }

    /**
     * bind UI item listeners
     */
    private void bindListeners() {
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                updateTitle(progress);
                // Only drags switch the speaker back on. Programmatic setProgress calls from
                // setVoice, setStep and the min/max buttons report fromUser false.
                if (fromUser) {
                    setSoundState(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (trackingListener != null) {
                    trackingListener.onStartTracking();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume listener hears about a drag only when the finger lifts, not on each
                // intermediate value. onStopTracking is reached only when a volume listener is
                // also set.
                if (voiceChangeListener != null) {
                    voiceChangeListener.onVoiceChanged(getVoice()); // 通知对方音量变化
                    if (trackingListener != null) {
                        trackingListener.onStopTracking();
                    }
                }
            }
        });

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.sound_swtich) {
                    toggleSoundState();
                } else if (view.getId() == R.id.mic_switch) {
                    toggleMicState();
                } else if (view.getId() == R.id.voice_btn_cut) {
                    setStep(false);
                } else if (view.getId() == R.id.voice_btn_add) {
                    setStep(true);
                } else if (view.getId() == R.id.voice_min_btn) {
                    // Setting 0 here leaves the speaker state as it was; setStep, by contrast,
                    // turns the speaker on.
                    voiceSeekBar.setProgress(0);
                } else if (view.getId() == R.id.voice_max_btn) {
                    voiceSeekBar.setProgress(100);
                }

                // Runs after whichever button was handled, so the listener gets the volume after
                // the click. Turning the speaker off reports 0.
                if (voiceChangeListener != null) {
                    voiceChangeListener.onVoiceChanged(getVoice()); //通知对方音量变化
                }
            }
        };
        soundSwitch.setOnClickListener(clickListener);
        micSwitch.setOnClickListener(clickListener);
        cutButton.setOnClickListener(clickListener);
        addButton.setOnClickListener(clickListener);
        minButton.setOnClickListener(clickListener);
        maxButton.setOnClickListener(clickListener);
    }

    /**
     * 切换麦克风开开关闭
     */
    private void toggleMicState() {
        if (isMicOn()) {
            micSwitch.setBackgroundResource(R.drawable.widget_voice_mic_close);
            micSwitch.setTag(false);
        } else {
            micSwitch.setBackgroundResource(R.drawable.widget_voice_mic_open);
            micSwitch.setTag(true);
        }
    }

    /**
     * 切换扬声器开关关闭
     */
    private void toggleSoundState() {
        if (isSoundOn()) {
            soundSwitch.setBackgroundResource(R.drawable.widget_voice_sound_close);
            soundSwitch.setTag(false);
        } else {
            soundSwitch.setBackgroundResource(R.drawable.widget_voice_sound_open);
            soundSwitch.setTag(true);
        }
    }

    /**
     * 按步增加/减少声音(用于按键控制)
     *
     * @param add
     *           true为增加,false为减少
     */
    private void setStep(boolean add) {
        // Moves one unit per press. A step that would leave 0 to 100 is dropped, so 100 plus one
        // stays at 100, but the speaker is still switched on.
        int progress = voiceSeekBar.getProgress();
        if (add) {
            progress++;
        } else {
            progress--;
        }
        setSoundState(true);
        if (progress >= 0 && progress <= 100) voiceSeekBar.setProgress(progress);
    }

    public boolean isSoundOn() {
        return (boolean) soundSwitch.getTag();
    }

    public boolean isMicOn() {
        return (boolean) micSwitch.getTag();
    }

    /**
     * 获取当前的音量大小
     *
     * @return 返回音量值,返回0为关闭状态
     */
    public int getVoice() {
        if (!isSoundOn()) {
            return 0;
        } else {
            return voiceSeekBar.getProgress();
        }
    }

    /**
     * 通过View改变麦克风的状态
     */
    public void setMicState(boolean on) {
        // Storing the inverse first makes toggleMicState land on the requested state with the
        // matching drawable.
        micSwitch.setTag(!on);
        toggleMicState();
    }

    /**
     * 设置声音改变监听事件
     */
    public void setOnVoiceChangeListener(VoiceChangeListener listener) {
        this.voiceChangeListener = listener;
    }

    /**
     * SeekBar 进度条拖动时监听
     */
    public void setSeekBarCallback(TrackingListener trackingListener) {
        this.trackingListener = trackingListener;
    }

    /**
     * 通过View改变扬声器的状态
     */
    public void setSoundState(boolean on) {
        soundSwitch.setTag(!on);
        toggleSoundState();
    }

    /**
     * Moves the bar and derives the speaker state from the value. 0 stores true, so the toggle
     * turns the speaker off; any other value turns it on. The volume listener is not called.
     */
    public void setVoice(int voice) {
        voiceSeekBar.setProgress(voice);
        soundSwitch.setTag(voice == 0);
        toggleSoundState();
    }

    /**
     * Notified when a drag on the SeekBar starts and ends; installed through setSeekBarCallback.
     */
    public interface TrackingListener {
        void onStartTracking();

        void onStopTracking();
    }

    /**
     * Receives the effective volume: 0 to 100, or 0 while the speaker is off.
     */
    public interface VoiceChangeListener {
        void onVoiceChanged(int vlaue);
    }
}
