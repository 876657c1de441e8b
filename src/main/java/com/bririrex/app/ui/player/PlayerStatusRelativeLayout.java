/*
 * Status overlay on the player that shows a record indicator with a running frame animation and an
 * optional warning line; bindDevice starts the animation and needs the child views to exist.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;

public class PlayerStatusRelativeLayout extends RelativeLayout {
    protected RelativeLayout statusView = null;
    protected CameraDevice device;

    public PlayerStatusRelativeLayout(Context context) {
        super(context);
    }

    public PlayerStatusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerStatusRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Assumes the record icon's background is an AnimationDrawable; any other background fails the
     * cast.
     */
    public void bindDevice(CameraDevice device) {
        this.device = device;
        statusView = (RelativeLayout) findViewById(R.id.status_view);
        AnimationDrawable anim = (AnimationDrawable) ((ImageView) findViewById(R.id.record_stauts_img)).getBackground();
        anim.start();
    }

    public void setRecordIconVisible(boolean visible) {
        ImageView img = (ImageView) findViewById(R.id.record_stauts_img);
        img.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The text is cleared when hidden, so no stale warning stays in the view.
     */
    public void setWarnInfo(boolean visible, String warnInfo) {
        TextView text = (TextView) findViewById(R.id.warn_stauts_info);
        if (visible) {
            text.setText(warnInfo);
        } else {
            text.setText("");
        }
        text.setVisibility(visible ? VISIBLE : GONE);
    }

}
