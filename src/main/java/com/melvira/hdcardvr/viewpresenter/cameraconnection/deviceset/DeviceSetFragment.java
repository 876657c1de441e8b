/*
 * Shows the camera device settings: video and image resolution, motion detection, anti-flicker, an
 * exposure seek bar and a Wi-Fi entry. Each setting row opens a single-choice dialog. The picked
 * label is shown in the row, converted by DeviceTransform and passed to a DeviceSetPresenter.
 * Releasing the seek bar sends the DeviceTransform.EV_val entry at that position. onAttach must
 * run first, because it takes the toolbar provider and the activity launcher from the host.
 * onCreateView then binds views, builds the toolbar helper, injects dependencies and wires
 * listeners, and onResume asks the presenter for the device menu.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.device.camera.DeviceMenu;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.ArrayList;
import java.util.List;

public class DeviceSetFragment extends RxFragment {
    private static final String TAG = "DeviceSetFragment";

    @BindView(R.id.video_layout)
    LinearLayout mVideoLayout;
    @BindView(R.id.video_set_tv)
    TextView mVideoTv;
    @BindView(R.id.image_layout)
    LinearLayout mImageLayout;
    @BindView(R.id.image_set_tv)
    TextView mImageTv;
    @BindView(R.id.move_layout)
    LinearLayout mMotionLayout;
    @BindView(R.id.move_set_tv)
    TextView mMotionTv;

    @BindView(R.id.antiflicker_layout)
    LinearLayout mFlickerLayout;
    @BindView(R.id.antiflicker_set_tv)
    TextView mFlickerTv;
    @BindView(R.id.whiteblance_set_tv)
    TextView mWhiteBalanceTv;
    @BindView(R.id.version_set_tv)
    TextView mVersionTv;
    @BindView(R.id.version_layout)
    LinearLayout mVersionLayout;
    @BindView(R.id.light_seekbar)
    SeekBar mLightSb;
    @BindView(R.id.wifi_tv)
    TextView mWifiTv;

    /**
     * Set in onAttach and cleared in onDetach; the Wi-Fi click depends on it being present.
     */
    private ChangeActivityExecutor mChangeActivityExecutor;
    /**
     * Null unless the host implements ToolbarViewGroupProvider, and in that case passed to the
     * toolbar helper as null.
     */
    private ToolbarViewGroupProvider mViewGroupProvider;
    /**
     * Created in onCreateView; setUserVisibleHint can run before that, which is why it checks for
     * null.
     */
    private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;

    /**
     * A new presenter is created and injected on every onCreateView, so presenter state does not
     * survive a view rebuild.
     */
    private DeviceSetPresenter mPresenter;
    /**
     * Guards the device menu request in onResume: while it is false, every resume calls
     * getDeviceMenu again.
     */
    private boolean mLoadDeviceSet = false;
    private List<DeviceMenu> mListMenu;
    /**
     * The second element of each pair is the label listed in the video resolution dialog. An empty
     * list gives a dialog with no choices.
     */
    private List<Pair<String, String>> mDeviceResolution = new ArrayList<>();
    /**
     * Same shape as mDeviceResolution, but feeds the image resolution dialog.
     */
    private List<Pair<String, String>> mDeviceImageRes = new ArrayList<>();

    public DeviceSetFragment() {
        // Required empty public constructor
    }

    public static DeviceSetFragment newInstance() {
        return new DeviceSetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_set, container, false);
        // Binding must come before the listener setup below, because each setOnClickListener call
        // goes through a bound field.
        ButterKnife.bind(this, view);

        // Inflated with a null parent, so the text view comes back unattached, with no layout
        // params from a parent.
        TextView textView = (TextView) LayoutInflater.from(this.getContext()).inflate(R.layout.view_toolbar_text,null);
        textView.setText(R.string.preview_set);
        mToolbarViewGroupFragmentHelper = new ToolbarViewGroupFragmentHelper(mViewGroupProvider, textView);
        // Passes the current visibility hint so the helper starts in the matching state if the
        // fragment is already visible.
        mToolbarViewGroupFragmentHelper.onFragmentCreateView(getUserVisibleHint());

        //Dagger injection
        ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(this);

        //Create and init Presenter using Dagger injection
        mPresenter = new DeviceSetPresenter();
        ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(mPresenter);

        //Init Listener
        this.mVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Labels are copied in list order, so dialog index i maps to the i-th pair. For
                // example, pairs (a,"1080P") and (b,"720P") give {"1080P","720P"}, and i = 1 picks
                // "720P".
                final String[] s_list = new String[mDeviceResolution.size()];

                if (!mDeviceResolution.isEmpty()) {
                    int i = 0;
                    for (Pair<String, String> x : mDeviceResolution) {
                        s_list[i] = x.second;
                        i++;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSetFragment.this.getContext());
                final AlertDialog dialog;
                // Item 0 is pre-checked each time, whatever the row shows. Tapping any item,
                // including the checked one, applies it and closes the dialog.
                builder.setTitle("视频解析度")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setSingleChoiceItems(s_list, 0, new DialogInterface.OnClickListener() {
                            // The row text is updated before the presenter is called. The
                            // presenter gets the DeviceTransform conversion of the shown label,
                            // not the index.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Toast.makeText(DeviceSetFragment.this.getContext(), s_list[i], Toast.LENGTH_SHORT).show();
                                DeviceSetFragment.this.mVideoTv.setText(s_list[i]);
                                DeviceSetFragment.this.mPresenter.setVideoResolution(DeviceTransform.Device_res2Resolution(s_list[i]));

                                dialogInterface.dismiss();
                            }
                        });
                dialog = builder.create();
                // Tapping outside closes the dialog without applying anything, like the negative
                // button.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        this.mImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Built the same way as the video list: s_list[i] is the second element of the
                // i-th entry in mDeviceImageRes.
                final String[] s_list = new String[mDeviceImageRes.size()];

                if (!mDeviceImageRes.isEmpty()) {
                    int i = 0;
                    for (Pair<String, String> x : mDeviceImageRes) {
                        s_list[i] = x.second;
                        i++;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSetFragment.this.getContext());
                final AlertDialog dialog;

                builder.setTitle("图像解析度")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setSingleChoiceItems(s_list, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Toast.makeText(DeviceSetFragment.this.getContext(), s_list[i], Toast.LENGTH_SHORT).show();
                                DeviceSetFragment.this.mImageTv.setText(s_list[i]);

                                // The image resolution reaches the presenter only after the label
                                // has been converted back by DeviceTransform.
                                DeviceSetFragment.this.mPresenter.setImageResolution(DeviceTransform.Device_imaRes2ImageRes(s_list[i]));
                                dialogInterface.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        this.mMotionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Four fixed levels from string resources, in the order off, low, middle, high.
                // Index i from the dialog selects among them.
                final String[] s_list = new String[]{
                        getResources().getString(R.string.label_Off),
                        getResources().getString(R.string.label_Low),
                        getResources().getString(R.string.label_Middle),
                        getResources().getString(R.string.label_High)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSetFragment.this.getContext());
                final AlertDialog dialog;

                builder.setTitle("移动侦测")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setSingleChoiceItems(s_list, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Toast.makeText(DeviceSetFragment.this.getContext(), s_list[i], Toast.LENGTH_SHORT).show();
                                DeviceSetFragment.this.mMotionTv.setText(s_list[i]);

                                // The conversion takes the localized label, so changing these
                                // string resources changes what DeviceTransform receives.
                                DeviceSetFragment.this.mPresenter.setMotion(DeviceTransform.Device_Motion2Motion(s_list[i]));
                                dialogInterface.dismiss();
                            }
                        });
                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        this.mFlickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two fixed anti-flicker choices. Index 0 is the 50 resource and index 1 is the 60
                // resource.
                final String[] s_list = new String[]{
                        getResources().getString(R.string.Flicker_50),
                        getResources().getString(R.string.Flicker_60)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSetFragment.this.getContext());
                final AlertDialog dialog;

                builder.setTitle("抗闪")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setSingleChoiceItems(s_list, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Toast.makeText(DeviceSetFragment.this.getContext(), s_list[i], Toast.LENGTH_SHORT).show();
                                DeviceSetFragment.this.mFlickerTv.setText(s_list[i]);

                                // As with motion, the presenter gets the DeviceTransform
                                // conversion of the displayed label.
                                DeviceSetFragment.this.mPresenter.setFlicker(DeviceTransform.Device_Flicker2Flicker(s_list[i]));
                                dialogInterface.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        this.mLightSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Moves during a drag are ignored; only the position at release reaches the presenter.
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress indexes DeviceTransform.EV_val directly, so the seek bar's range must
                // stay within that array. For example, release at progress 3 sends EV_val[3].
                int progress = seekBar.getProgress();
                mPresenter.setExposure(DeviceTransform.EV_val[progress]);
            }
        });

        this.mWifiTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent carries only the SHOW_BACK flag; the target activity class goes to
                // the executor as a separate argument.
                Intent intent = new Intent();
                intent.putExtra("SHOW_BACK", true);
                mChangeActivityExecutor.changeActivity(DeviceWifiSetActivity.class, intent);
            }
        });

        this.mVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request fires on resume, not on create, so it runs again each time the fragment
        // comes back while mLoadDeviceSet is false.
        if (!mLoadDeviceSet)
            mPresenter.getDeviceMenu();
    }

    @Override
    public void onDestroyView() {
        // Paired with onFragmentCreateView, and called before super so the helper acts while the
        // view still exists.
        mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
        super.onDestroyView();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The toolbar provider is optional; a host without it leaves mViewGroupProvider null.
        if (context instanceof ToolbarViewGroupProvider) {
            mViewGroupProvider = (ToolbarViewGroupProvider)context;
        }
        // The launcher is required: a host that lacks ChangeActivityExecutor makes attach throw.
        if (!(context instanceof ChangeActivityExecutor)) {
            throw new RuntimeException(context.toString() + " must implement ChangeActivityExecutor");
        }
        mChangeActivityExecutor = (ChangeActivityExecutor) context;

    }

    @Override
    public void onDetach() {
        // Both host references are dropped so the fragment keeps no activity after detach.
        mViewGroupProvider = null;
        mChangeActivityExecutor = null;
        super.onDetach();
    }

    /*Tell Activity the fragment is selected or not*/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can arrive before onCreateView, when the helper does not exist yet. The hint is
        // then applied at creation through getUserVisibleHint.
        if (mToolbarViewGroupFragmentHelper!=null)
            mToolbarViewGroupFragmentHelper.onFragmentSetUserVisibleHint(isVisibleToUser);
    }

}
