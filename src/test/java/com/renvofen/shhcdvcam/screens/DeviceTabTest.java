package com.renvofen.shhcdvcam.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.renvofen.shhcdvcam.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.camera.core.ChipType;
import casemanager.DeviceHolder;

/** MainActivity's first tab leads to the live view once a camera is connected, else to Wi-Fi settings. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {

    @After
    public void tearDown() {
        DeviceHolder.INSTANCE.reset();
    }

    private MainActivity openMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    @Test
    public void withoutCameraTheTabOpensWifiSettings() {
        MainActivity main = openMain();
        View connect = main.findViewById(R.id.viewConnect);
        assertNotNull("the device tab is not shown", connect);
        connect.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next.getAction());
    }

    @Test
    public void withCameraTheTabOpensLiveView() {
        MainActivity main = openMain();
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
        main.findViewById(R.id.viewConnect).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ContentActivity.TYPE_CONTROL, next.getIntExtra(ContentActivity.EXTRA_START_TYPE, -1));
    }
}
