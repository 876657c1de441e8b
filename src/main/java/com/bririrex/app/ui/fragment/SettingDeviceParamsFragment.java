/*
 * Shows and edits a single camera setting picked by an integer mode: volume, image quality,
 * display mode or the event clip length, with a section for recording size that is only shown.
 * setDeviceAndMode must run before the view is created, because initViews hides every section
 * except the one for the mode, fills the option lists from the device's cached CameraState, and
 * wires the click handlers. A tap sends a CameraCommand through DebugConfig on a background
 * AsyncTask. Only when the returned faultNo is 0 does the code write the new value back into
 * device.state and move the list selection, so the cached state keeps matching what the camera
 * accepted.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraCommand;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.model.CameraState;
import com.bririrex.app.sdk.bz.device.service.DebugConfig;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.util.VideoParamUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.OptionAdapter;
import com.bririrex.app.ui.widget.VoiceSeekBar;

import java.util.ArrayList;
import java.util.List;

/***
 * 设置设备参数，如音量调节，画质调节
 */
public class SettingDeviceParamsFragment extends AbsFragment {
    /**设置项：0音量，1录像分辨率，3显示模式，4图像质量，5录像参数*/
    private int mode;

    /**DebugConfig*/
    private DebugConfig debugConfig;

    /**CameraDevice*/
    private CameraDevice device;
    /**
     * Sends a volume change to the camera after each change the bar reports; visible only in mode
     * 0.
     */
    protected VoiceSeekBar voiceSeekBar;
    /**
     * Kept from onCreateView, though no code below reads it.
     */
    private LayoutInflater inflater;
    /**
     * Layout root; every section and list is looked up from it.
     */
    private View rootView;
    //图像质量
    private ListView qualityList;
    private TextView qualityLabel;
    private TextView recordTimeText;
    /**
     * Labels for the image quality list, indexed by CameraState.graphicQuality, so that value must
     * stay below the array's length.
     */
    private String[] qualityOptions;
    /**
     * Loaded in bindData and reused by the quality click handler to build the remaining recording
     * time text.
     */
    private String recordTimeFormat = "";
    /**
     * Its selected index is moved only after the camera accepts a new quality.
     */
    private OptionAdapter qualityAdapter;

    //显示模式
    private ListView displayModeList;
    /**
     * The list position doubles as the display_mode value sent to the camera.
     */
    private OptionAdapter displayModeAdapter;
    private String[] displayModes;

    //录像模式
    private View recSizeLayout;
    /**
     * Found and shown for mode 1, but no adapter or listener is attached to it here.
     */
    private ListView recSizeList;

    /**录像参数--抓拍视频时长设置*/
    private View fetchVideoLayout;
    private ListView fetchVideoList;
    /**
     * Rows come from R.array.fetch_video_modes, with the current row taken from fetchVideoIndex.
     */
    private OptionAdapter fetchVideoAdapter;
    /**录像参数-抓拍视频时长--当前选择*/
    private int fetchVideoIndex;

    @Override
    protected boolean shouldRefreshOnResume() {
        // Returns false so no refresh on resume is requested; the lists keep what bindData filled
        // in, plus any changes the camera accepted.
        return false;
    }

    @Override
    public String getActionBarTitle() {
        // Mode 1 and unknown modes fall to the else branch and return null, so they get no title
        // text.
        int resId;
        if (0 == mode) {
            resId = R.string.setting_title_voice_adjust;
        }else if(4 == mode){
            resId = R.string.setting_title_graphic_QC;
        }else if(3 == mode){
            resId = R.string.setting_title_video_mode;
        }
        else if(5 == mode){
            resId = R.string.setting_lable_device_img_fetch_video;
        } else {
            return null;
        }
        return getStringById(resId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root.
        rootView = inflater.inflate(R.layout.setting_fragment_device_parameters_layout, null);
        this.inflater=inflater;
        // Needs device, debugConfig and mode to be set already, since bindData reads device.state
        // right away.
        initViews();

        return rootView;
    }

    private void initViews() {
        voiceSeekBar = (VoiceSeekBar) rootView.findViewById(R.id.voice_seekbar);
        qualityList = (ListView)rootView.findViewById(R.id.quality_list);
        recordTimeText = (TextView)rootView.findViewById(R.id.record_time_text);
        qualityLabel = (TextView)rootView.findViewById(R.id.graphic_qc_labele);
        displayModeList = (ListView)rootView.findViewById(R.id.display_mode_list);
        recSizeLayout = rootView.findViewById(R.id.rec_size_layout);
        recSizeList = (ListView)rootView.findViewById(R.id.rec_size_list);
        fetchVideoLayout = rootView.findViewById(R.id._fetch_video_layout);
        fetchVideoList = (ListView)rootView.findViewById(R.id._fetch_video_list);


        // Every view has to be looked up first, since showModeSection, bindListeners and bindData all
        // use these fields.
        showModeSection();
        bindListeners();
        bindData();
    }

    /**
     * Hides all five sections first, then shows only the one for the current mode; an unknown mode
     * leaves all of them hidden.
     */
    private void showModeSection(){
        voiceSeekBar.setVisibility(View.GONE);
        recSizeLayout.setVisibility(View.GONE);
        fetchVideoLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.graphic_qc_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.display_mode_layout).setVisibility(View.GONE);
        switch (mode) {
            case 0:
                voiceSeekBar.setVisibility(View.VISIBLE);
                break;
            case 1://录像分辨率
                recSizeLayout.setVisibility(View.VISIBLE);
                break;
            case 3://显示模式
                rootView.findViewById(R.id.display_mode_layout).setVisibility(View.VISIBLE);
                break;
            case 4://图像质量
                rootView.findViewById(R.id.graphic_qc_layout).setVisibility(View.VISIBLE);
                break;
            case 5://录像参数
                fetchVideoLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Fills all three option lists whatever the mode, so device.state must be non-null even when
     * only the volume bar is shown.
     */
    private void bindData() {
        //图像质量
        recordTimeFormat = getStringById(R.string.setting_exp_record_time);
        CameraState cs = device.state;
        voiceSeekBar.setVoice(cs.voice);

        // When the camera reports its own resolution list, a label is added for each resolution
        // whose second element is non-empty, from 1600 down to 480. If only 1080 and 720 are
        // filled, the list is [1080 label, 720 label], and graphicQuality 1 means 720.
        if (device.state.supportResolutionList) {
            List<String> time = new ArrayList<String>();
            if(!StringUtils.isEmpty(device.getCurrentDevice().state.resolution1600[1])){
                time.add(getStringById(R.string.video_record_quality_1600));
            }
            if(!StringUtils.isEmpty(device.getCurrentDevice().state.resolution1440[1])){
                time.add(getStringById(R.string.video_record_quality_1440));
            }

            if(!StringUtils.isEmpty(device.getCurrentDevice().state.resolution1296[1])){
                time.add(getStringById(R.string.video_record_quality_1296));
            }
            if(!StringUtils.isEmpty(device.getCurrentDevice().state.resolution1080[1])){
                time.add(getStringById(R.string.video_record_quality_1080));
            }
            if(!StringUtils.isEmpty(device.getCurrentDevice().state.resolution720[1])){
                time.add(getStringById(R.string.video_record_quality_720));
            }
            if(!StringUtils.isEmpty(device.getCurrentDevice().state.resolution480[1])){
                time.add(getStringById(R.string.video_record_quality_480));
            }
            qualityOptions = time.toArray(new String[time.size()]);
        } else if(device.is2K()){
            qualityOptions = getAppResources().getStringArray(R.array.graphic_level_2k);
        }  else if(device.is1296P()){
            qualityOptions = getAppResources().getStringArray(R.array.graphic_level_1296p);
        }else if(device.is2KPlus()){
            qualityOptions = getAppResources().getStringArray(R.array.graphic_level_2kplus);
        } else {
            qualityOptions = getAppResources().getStringArray(R.array.graphic_level_hd);
        }
        qualityAdapter=new OptionAdapter(getActivity(),qualityOptions,null,R.layout.graphic_level_line,cs.graphicQuality);
        qualityList.setAdapter(qualityAdapter);
        // The false argument goes to CameraState's own getRecordTime and is passed the same way in
        // the click handler.
        int leftTime = cs.getRecordTime(cs.graphicQuality, false);
        String graphicQtyLbl =getStringById(R.string.setting_title_graphic_QC);
        // The seconds are widened to long before multiplying by 1000, so large values cannot
        // overflow int: 7200 s becomes 7200000 ms before it is formatted as a time string.
        String recTimeLbl = String.format(recordTimeFormat, String.valueOf(TimeUtils.generateTime((long) leftTime * 1000)));
        qualityLabel.setText(graphicQtyLbl+": " + qualityOptions[cs.graphicQuality]);
        recordTimeText.setText(recTimeLbl);

        //显示模式
        displayModes = getAppResources().getStringArray(R.array.display_modes);
        displayModeAdapter=new OptionAdapter(getActivity(),displayModes,R.layout.graphic_level_line,cs.displayMode);
        displayModeList.setAdapter(displayModeAdapter);

        //抓拍视频时长
        fetchVideoIndex = VideoParamUtils.getFetchVideoIndex(cs);
        String[] optionSet = getAppResources().getStringArray(R.array.fetch_video_modes);
        fetchVideoAdapter = new OptionAdapter(getActivity(), optionSet, R.layout.graphic_level_line, fetchVideoIndex);
        fetchVideoList.setAdapter(fetchVideoAdapter);
    }

    private void bindListeners() {
        //图像质量事件绑定
        AdapterView.OnItemClickListener onQualitySetListener=new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Tapping the row that is already selected returns early, so no command is sent.
                if(mode == 4) {
                    if(position == device.state.graphicQuality) return;
                }else if(mode==3){
                    if(position == device.state.displayMode) return;
                }
                else if(mode == 5){
                    if(position == fetchVideoIndex)
                        return;
                }
                if(mode == 4) {
                    // Quality switches are rate limited: when a switch is refused, a toast is
                    // posted to the UI thread and nothing is sent.
                    if (!DeviceUtils.canSwitchQuality(device)) {
                        postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showShort(R.string.not_switch_frequency);
                            }
                        });
                        return;
                    } else {
                        // The switch time is recorded only when the device falls under the limit,
                        // so later taps are checked against this moment.
                        if (DeviceUtils.isSwitchLimited(device)) {
                            DeviceUtils.setLastSwitchTime(System.currentTimeMillis());
                        }
                    }
                }
                if(mode == 4){
                    ToastUtils.showLongText("\u6b63\u5728\u5207\u6362\u56fe\u50cf\u8d28\u91cf");
                }
                // doInBackground sends the command off the UI thread, and onPostExecute handles
                // the result back on the UI thread, where the views are touched.
                SystemUtils.asyncTaskExec(new AsyncTask() {
                    @Override
                    protected Integer doInBackground(Object[] params) {
                        return applySetting(params);
                    }

                    @Override
                    protected void onPostExecute(Object rslt) {
                        onResult((Integer)rslt);
                    }

                    protected Integer applySetting(Object... params){
                        CameraCommand cc=new CameraCommand();
                        if (mode == 4) {
                            // Positions 0, 1 and 2 map to the strings high, middle and low, so the
                            // quality rows must follow that order.
                            String quality= JsonUtils.turnInt2String(position,new int[]{0,1,2},new String[]{"high","middle","low"});
                            cc.stringParams.put("image_quality", quality);
                        } else if (mode == 3) {
                            cc.intParams.put("display_mode", position);
                        }else if (mode == 5){
                            // The chosen row becomes two values: eventTimes[0] is sent as the time
                            // before the event and eventTimes[1] as the time after.
                            int[] eventTimes = VideoParamUtils.getEventTimes(position);
                            cc.intParams.put("event_before_time", eventTimes[0]);
                            cc.intParams.put("event_after_time", eventTimes[1]);

                        }
                        int faultNo = debugConfig.sendCommand(device, cc).faultNo;
                        // The quality recorder is told only after the camera accepts a quality
                        // change.
                        if(0 == faultNo && mode == 4){
                            SdkManager.getInstance().qualityRecorder.onQualitySwitched(position);
                        }
                        return faultNo;
                    }
                    protected void onResult(Integer rslt){
                        // Skips all UI work if the fragment is no longer visible when the reply
                        // arrives. In that case device.state is not updated either, even if the
                        // camera accepted the change.
                        if(isVisible() && device.state != null) {
                            if (rslt == 0) {
                                if(mode == 4) {
                                    device.state.graphicQuality = position;
                                    qualityAdapter.setSelectedIndex(device.state.graphicQuality);

                                    // Recomputes the remaining recording time for the new quality,
                                    // using the same steps as bindData.
                                    int leftTime = device.state.getRecordTime(device.state.graphicQuality, false);
                                    String graphicQtyLbl = getStringById(R.string.setting_title_graphic_QC);
                                    String recTimeLbl = String.format(recordTimeFormat, String.valueOf(TimeUtils.generateTime((long) leftTime * 1000)));

                                    qualityLabel.setText(graphicQtyLbl + ": " + qualityOptions[device.state.graphicQuality]);
                                    recordTimeText.setText(recTimeLbl);

                                }else if(mode == 3){
                                    device.state.displayMode = position;
                                    displayModeAdapter.setSelectedIndex(device.state.displayMode);
                                }else if(mode == 5){
                                    // Stored here so a later tap on this row is seen as a repeat
                                    // and returns early.
                                    fetchVideoIndex = position;
                                    int[] eventTimes = VideoParamUtils.getEventTimes(position);
                                    device.state.eventBeforeTime=eventTimes[0];//抓拍碰撞事件视频前
                                    device.state.eventAfterTime=eventTimes[1];//后
                                    fetchVideoAdapter.setSelectedIndex(fetchVideoIndex);

                                }
                            } else {
                                ToastUtils.showLong(R.string.comm_msg_save_failed);
                            }
                        }

                    }
                });
            }
        };
        qualityList.setOnItemClickListener(onQualitySetListener);
        displayModeList.setOnItemClickListener(onQualitySetListener);
        fetchVideoList.setOnItemClickListener(onQualitySetListener);

        voiceSeekBar.setOnVoiceChangeListener(new VoiceSeekBar.VoiceChangeListener() {
            @Override
            public void onVoiceChanged(int voice) {
                // Turns gestures on again in the hosting activity once the volume change is
                // reported.
                if (activity instanceof AbsActionbarActivity) {
                    ((AbsActionbarActivity) activity).setGestureEnable(true);
                }
                SystemUtils.asyncTaskExec(new AsyncTask() {
                    // Read when the task is created on the UI thread, so the value sent and the
                    // value cached on success are the same.
                    int voiceValue = voiceSeekBar.getVoice();
                    @Override
                    protected Integer doInBackground(Object[] params) {
                        return applySetting(params);
                    }

                    @Override
                    protected void onPostExecute(Object rslt) {
                        onResult((Integer)rslt);
                    }

                    protected Integer applySetting(Object... params){
                        CameraCommand cc = new CameraCommand();
                        cc.intParams.put("speaker_turn", voiceValue);
                        // Sends the volume as speaker_turn; device.state.voice is changed only in
                        // onResult after a reply of 0.
                        return debugConfig.sendCommand(device, cc).faultNo;
                    }
                    protected void onResult(Integer rslt){
                        // When the fragment is gone, the reply is dropped and the cached voice
                        // stays at its old value.
                        if(!isVisible()) return;
                        if (rslt == 0) {
                            device.state.voice = voiceValue;
                        } else {
                            ToastUtils.showLong(R.string.comm_msg_save_failed);
                        }
                    }
                });
            }
        });
    }

    /**
     * Must be called before the fragment's view is created. Takes DebugConfig from the SdkManager
     * singleton, and mode chooses the section: 0 volume, 1 recording size, 3 display mode, 4 image
     * quality, 5 event clip length.
     */
    public void setDeviceAndMode(CameraDevice device, int mode) {
        this.debugConfig = SdkManager.getInstance().debugConfig;
        this.device = device;
        this.mode = mode;
    }

}
