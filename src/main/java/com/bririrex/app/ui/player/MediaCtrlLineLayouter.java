/*
 * Turns a tap on the control layer into an action on one controller, chosen in a fixed order: the
 * general MediaControl, then SimpleMediaCtrl, then RemoteMediaCtrl. Screens attach their
 * controller through the setters before the user can touch the layer. With none set, a tap is
 * still consumed but does nothing.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.bririrex.app.ui.widget.viewflow.SimpleMediaCtrl;

/**
 * The layer over the picture that holds the player's controls. A tap on it (not on a control)
 * shows or hides them, through whichever controller the screen set.
 */
public class MediaCtrlLineLayouter extends LinearLayout {
    private MediaControl mediaCtrl;
    private SimpleMediaCtrl simpleMediaCtrl;
    private RemoteMediaCtrl remoteMediaCtrl;
    private FrameSurfaceView frameSurfaceView;
    private FrameVerticalShowView frameVerShow;
    private FrameHorizontalShowView frameHorShow;

    public MediaCtrlLineLayouter(Context context) {
        super(context);
    }

    public MediaCtrlLineLayouter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaCtrl(MediaControl ctrl) {
        mediaCtrl = ctrl;
    }

    public void setSimpleMediaCtrl(SimpleMediaCtrl ctrl) {
        simpleMediaCtrl = ctrl;
    }

    public void setRemtoteMediaCtr(RemoteMediaCtrl ctrl) {
        remoteMediaCtrl = ctrl;
    }

    public void setmFrameSurfaceView(FrameSurfaceView surface, FrameVerticalShowView ver, FrameHorizontalShowView hor) {
        frameSurfaceView = surface;
        frameVerShow = ver;
        frameHorShow = hor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift of a finger acts, so a press and release counts once. The first non-null
        // controller takes it and the rest are not consulted.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (mediaCtrl != null) {
                mediaCtrl.onViewClick(this, null);
            } else if (simpleMediaCtrl != null) {
                if (simpleMediaCtrl.isShowing()) simpleMediaCtrl.hide();
                else simpleMediaCtrl.show();
            } else if (remoteMediaCtrl != null) {
                remoteMediaCtrl.refreshState();
            }
            return true;
        }
        // Consuming ACTION_DOWN is what makes Android deliver the matching ACTION_UP to this view;
        // other actions fall through to LinearLayout.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
    }
}
