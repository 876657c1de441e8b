/*
 * A settings row layout that inflates device_set_item into itself and binds its child views when
 * it is built. Each setter either fills a child or turns it visible, so a row shows only the parts
 * a caller asked for.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvira.hdcardvr.R;

public class DeviceSetItemView extends RelativeLayout {
    private static final String TAG = "DeviceSettingItemView";

    @BindView(R.id.icon)
    ImageView mIcon;
    @BindView(R.id.setting_name)
    TextView mSettingName;
    @BindView(R.id.progress_bar)
    ProgressBar mLoadingProgressBar;
    @BindView(R.id.switch_button)
    Switch mSwitch;
    @BindView(R.id.volume_seekbar)
    SeekBar mSeekBar;
    @BindView(R.id.show_right_image)
    ImageView mRightImage;
    @BindView(R.id.show_textview)
    TextView mShowItem;
    @BindView(R.id.show_textview2)
    TextView mShowItem2;
    @BindView(R.id.switch_image)
    ImageView mSwitchImage;

    /**
     * All three constructors end in initDeviceSettingItemView, so the children are bound however
     * the view is created.
     */
    public DeviceSetItemView(Context context) {
        super(context);
        initDeviceSettingItemView();
    }

    public DeviceSetItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDeviceSettingItemView();
    }

    public DeviceSetItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDeviceSettingItemView();
    }

    public void initDeviceSettingItemView() {
        // Passing this as the parent attaches the inflated layout to the row, and the returned
        // view is the row itself.
        View view = View.inflate(getContext(), R.layout.device_set_item, this);
        ButterKnife.bind(this, view);
    }

    public void setIcon(int resId) {
        // Made visible before the image is set, so the icon appears even if the layout hides it.
        mIcon.setVisibility(View.VISIBLE);
        mIcon.setImageResource(resId);
    }

    public void setSettingName(int resId) {
        mSettingName.setText(resId);
    }

    public void setShowItem(String name) {
        // Shown on first use; nothing here hides it again.
        mShowItem.setVisibility(View.VISIBLE);
        mShowItem.setText(name);
    }

    public void setShowItem2(String name) {
        mShowItem2.setVisibility(View.VISIBLE);
        mShowItem2.setText(name);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no space in the row.
     */
    public void setLoading(boolean show) {
        if (show) {
            mLoadingProgressBar.setVisibility(View.VISIBLE);
        } else {
            mLoadingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only reveals the switch; its checked state and listener are left to the caller.
     */
    public void setSwitch() {
        mSwitch.setVisibility(View.VISIBLE);
    }

    public void setSeekBar() {
        mSeekBar.setVisibility(View.VISIBLE);
    }

    public void setRightImage() {
        mRightImage.setVisibility(View.VISIBLE);
    }

    /**
     * Like setIcon, but for the switch image on the row.
     */
    public void setSwitchImage(int resId) {
        mSwitchImage.setVisibility(View.VISIBLE);
        mSwitchImage.setImageResource(resId);
    }

}
