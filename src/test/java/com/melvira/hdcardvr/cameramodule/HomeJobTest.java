package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.ui.activity.CameraGuideActivityOneImg;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.cam.cre_app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera193.CameraStandIn;

/** The home's device tab: the bound camera by name, entered into its live view; without one, the guide. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    private CameraStandIn camera;

    @After
    public void tearDown() {
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void theBoundCameraIsShownByNameAndEnteredIntoItsLiveView() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        camera = ModuleRig.startCamera(ModuleRig.tempDir());
        CameraDevice d = ModuleRig.bound(sdk);
        d.name = "Front camera";
        ModuleRig.onCameraWifi(d);
        assertEquals(0, sdk.deviceService.login(d, 0, false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView enter = main.findViewById(R.id.tv_jac_device_connect);
        ModuleRig.await(() -> main.getString(R.string.jac_into_device).contentEquals(enter.getText()));

        assertEquals("Front camera", ((TextView) main.findViewById(R.id.tv_jac_device_name)).getText().toString());
        enter.performClick();
        ModuleRig.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(d.uuid, live.getStringExtra("extra_uuid"));
    }

    @Test
    public void withoutACameraTheTabLeadsToTheGuide() throws Exception {
        ModuleRig.startSdk();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView connect = main.findViewById(R.id.tv_jac_device_connect);
        assertEquals(main.getString(R.string.update_lable_status_connect_camera), connect.getText().toString());

        connect.performClick();
        assertEquals(CameraGuideActivityOneImg.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
