package com.bririrex.app.ui.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.connect.ConnectListener;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.widget.dialog.ActionCallback;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;

/** Connects the UI to a camera (log-in) or checks the internet before a screen goes on. */
public class ConnectUtils {
    /** A connect tip is up; the home screen clears it when it is shown again. */
    public static boolean dialogShown = false;

    /** Reports whether the phone is online: onPreConn(online, false). */
    public static void connect(ConnectListener listener) {
        ConnectivityManager cm = (ConnectivityManager) VApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean online = info != null && info.isConnected();
        listener.onPreConn(online, false);
    }

    /**
     * Logs in to the camera on a worker thread; the callback gets the result code (0: connected)
     * and fromClick. showTip asks first when the camera is not connected.
     */
    public static void connect(Context context, final CameraDevice device, final ActionCallback callback,
                               boolean showTip, final boolean fromClick) {
        if (showTip && !device.isConnected()) {
            showConnectTip(context, device, callback, fromClick);
            return;
        }
        connectDevice(context, device, callback, fromClick);
    }

    public static void connectDevice(Context context, final CameraDevice device, final ActionCallback callback,
                                     final boolean fromClick) {
        new VTask<Object, Integer>(false, null) {
            @Override
            protected Integer doBackground(Object o) {
                return SdkManager.getInstance().deviceService.login(device, 0, false);
            }

            @Override
            protected void doPost(Integer code) {
                if (callback != null) callback.onResult(code, fromClick);
            }
        }.start(null);
    }

    /** Asks whether to connect to the camera; yes connects it. */
    public static void showConnectTip(Context context, final CameraDevice device, final ActionCallback callback,
                                      final boolean fromClick) {
        if (dialogShown) return;
        final Context ctx = context;
        final ConfirmDialog dialog = DialogFactory.createConfirmDialog(context,
                context.getString(R.string.comm_msg_device_connect));
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialogShown = false;
                connectDevice(ctx, device, callback, fromClick);
            }
        });
        dialog.setOnCancelListener(new ConfirmDialog.OnCancelListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
                dialogShown = false;
            }
        });
        dialogShown = true;
        dialog.show();
    }
}
