package com.bririrex.app.ui.util;

import android.app.Application;
import android.content.Intent;

import com.bririrex.app.VApplication;
import com.bririrex.app.ui.activity.SplashActivity;

/** The camera module's entry for a host app: sets the module up and opens its splash. */
public class DDPaiSDK {

    public static void startCameraMoudule(Application app) {
        VApplication.getApplication().initApplication(app);
        Intent intent = new Intent(app, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }
}
