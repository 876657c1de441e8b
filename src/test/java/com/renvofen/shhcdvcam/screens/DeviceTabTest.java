package com.renvofen.shhcdvcam.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.renvofen.shhcdvcam.ui.activity.MainActivity;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.camera.CameraHost;
import app.camera.core.ChipType;
import casemanager.DeviceHolder;

/** MainActivity's first tab leads to the live view once a camera is connected, else to Wi-Fi settings. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {
    /**
     * Tracks each activity opened here so tearDown can end them all.
     */
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
        DeviceHolder.INSTANCE.reset();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    private MainActivity openMain() {
        ActivityController<MainActivity> main = pages.open(Robolectric.buildActivity(MainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    @Test
    public void withoutCameraTheTabOpensWifiSettings() {
        MainActivity main = openMain();
        View connect = main.findViewById(R.id.viewConnect);
        assertNotNull("the device tab is not shown", connect);
        // On a camera's Wi-Fi where no camera answers the tab still says not connected.
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.GK);
        assertEquals(main.getString(R.string.text_device_not_connected), ((TextView) main.findViewById(R.id.viewDeviceState)).getText().toString());
        connect.performClick();
        // Robolectric records started intents instead of launching them; the next one is the
        // click's.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next.getAction());
    }

    @Test
    public void withCameraTheTabOpensLiveView() throws Exception {
        StandInCamera.fresh();
        System.setProperty(CameraHost.PROPERTY, StandInCamera.HOST);
        MainActivity main = openMain();
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
        // The tab shows the connect's result when it comes.
        TextView state = main.findViewById(R.id.viewDeviceState);
        String connected = main.getString(R.string.text_device_connected);
        // The label changes only after the connect finishes, so the test polls for it.
        StandInCamera.await(() -> connected.contentEquals(state.getText()));
        // The message carries the connect result and the case, so a failure shows why the label
        // differs.
        assertEquals("connect result " + DeviceHolder.INSTANCE.getConnectResult().getValue() + " of " + DeviceHolder.INSTANCE.getCaseInstance(),
                connected, state.getText().toString());
        main.findViewById(R.id.viewConnect).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), next.getComponent().getClassName());
        // -1 is returned when the extra is absent, which fails against TYPE_CONTROL.
        assertEquals(ContentActivity.TYPE_CONTROL, next.getIntExtra(ContentActivity.EXTRA_START_TYPE, -1));
    }
}
