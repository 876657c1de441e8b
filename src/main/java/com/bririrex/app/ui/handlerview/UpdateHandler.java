/*
 * Runs each check on a VTask: doBackground refreshes the update state and picks the first thing to
 * offer, in the order app, then camera firmware, then e-dog. doPost shows the offer only if the
 * screen is still active. Flags coordinate the calls the screen makes in lifecycle order
 * (construct, then resume and pause, then destroy). checking prevents overlapping checks.
 * isShowUpdate stops a second offer until the version row is tapped, and destroyed stops
 * everything.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.update.service.UpdateManager;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.UpdateActivity;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;

/**
 * Checks for a newer app or camera firmware when its screen resumes (and when the version row is
 * tapped) and offers the update: yes opens UpdateActivity in app mode (0), camera mode (1) or e-dog mode (2).
 */
public class UpdateHandler {
    private final Context context;
    private final View versionLayout;
    /**
     * The dialog most recently built by offer; destroy dismisses it if it is still showing.
     */
    public ConfirmDialog updateDialog;
    /** An update offer is up, or was declined on this screen. */
    public boolean isShowUpdate = false;
    /**
     * Cleared by pause, so a check that ends while the screen is paused drops its result and the
     * next resume checks again.
     */
    private boolean active;
    private boolean destroyed;
    /** A check is running (the constructor's and the first resume's would otherwise both offer). */
    private boolean checking;

    public UpdateHandler(Context context, View versionLayout) {
        this.context = context;
        this.versionLayout = versionLayout;
        if (versionLayout != null) {
            versionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap clears the flag, so an offer that was declined can be made again.
                    isShowUpdate = false;
                    check();
                }
            });
        }
        // The constructor checks at once, as if the screen had just resumed.
        active = true;
        check();
    }

    public void resume() {
        active = true;
        check();
    }

    public void pause() {
        active = false;
    }

    public void destroy() {
        destroyed = true;
        active = false;
        if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();
    }

    private void check() {
        final UpdateManager mgr = SdkManager.getInstance().updateManager;
        // Nothing happens when there is no manager, an offer was already made, the handler is
        // destroyed, or a check is still running.
        if (mgr == null || isShowUpdate || destroyed || checking) return;
        checking = true;
        new VTask<Object, Integer>(false, null) {
            private CameraDevice camera;

            @Override
            protected Integer doBackground(Object o) {
                mgr.refreshState();
                // An app update takes priority over any camera. Of the cameras, only the first in
                // list order that needs an upgrade is offered.
                if (mgr.getApkInfo() != null) return 0;
                for (CameraDevice d : SdkManager.getInstance().deviceService.getDevices()) {
                    if (mgr.needsCameraUpgrade(d)) {
                        camera = d;
                        return 1;
                    }
                }
                // a newer e-dog file, offered as the firmware is, opens the update screen in its e-dog mode
                for (CameraDevice d : SdkManager.getInstance().deviceService.getDevices()) {
                    if (mgr.hasPendingEdogUpdate(d)) {
                        camera = d;
                        return 2;
                    }
                }
                // -1 means nothing to offer, and doPost ignores it.
                return -1;
            }

            @Override
            protected void doPost(Integer mode) {
                // Cleared even when the result is dropped, so the next resume or tap can check
                // again.
                checking = false;
                if (mode >= 0 && active && !destroyed) offer(mode, camera);
            }
        }.start(null);
    }

    private void offer(final int mode, final CameraDevice camera) {
        // A dialog needs an activity window, so a non-activity context falls back to the
        // application's current activity.
        Context ui = context instanceof Activity ? context : VApplication.getApplication().curActivity;
        // With no usable activity, isShowUpdate stays false and a later check may offer again.
        if (ui == null || (ui instanceof Activity && ((Activity) ui).isFinishing())) return;
        // Set before the dialog shows, so a resume while it is up cannot stack a second offer.
        isShowUpdate = true;
        updateDialog = DialogFactory.createConfirmDialog(ui, ui.getString(
                mode == 0 ? R.string.update_found_app : mode == 1 ? R.string.update_found_camera : R.string.update_found_edog));
        final Context from = ui;
        updateDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
                Intent intent = new Intent(from, UpdateActivity.class);
                intent.putExtra("extra_update_mode", mode);
                // camera is set only for modes 1 and 2, so the app mode carries no device extras.
                if (camera != null) {
                    intent.putExtra("extra_uuid", camera.uuid);
                    intent.putExtra("extra_bssid", camera.bssid);
                }
                from.startActivity(intent);
            }
        });
        updateDialog.show();
    }
}
