/*
 * Drives the camera's settings screen under Robolectric and checks that each choice reaches the
 * device. Each test starts an SDK and binds a device, then opens DeviceSettingActivity with the
 * device's uuid under extra_uuid. It clicks a settings row, waits for the row's list or editor to
 * appear and picks an entry or enters text. It then checks the result twice: once in the device's
 * local state and once by asking the camera itself with a command. The pages and camera fields
 * hold what a test opened and started, so tearDown can end both after every test.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.transport.model.CmdResponse;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.cam.cre_app.R;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.camera193.CameraStandIn;

/** The camera's settings screen: a display mode, a picture quality or a name picked on its pages is written to the camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingJobTest {
    private final OpenPages pages = new OpenPages();

    /**
     * Stays null in the tests that start no camera, so stopCamera is then called with null.
     */
    private CameraStandIn camera;

    @After
    public void tearDown() {
        pages.endAll();
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void aDisplayModePickedOnTheSettingsPageReachesTheCamera() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        camera = ModuleRig.startCamera(ModuleRig.tempDir());
        CameraDevice device = ModuleRig.bound(sdk);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class)
                .putExtra("extra_uuid", device.uuid);
        DeviceSettingActivity activity = pages.open(Robolectric.buildActivity(DeviceSettingActivity.class, intent)).get();

        // The display row opens its mode list only after the click is handled, so the test waits
        // for the list instead of looking it up at once.
        activity.findViewById(R.id.dev_setting_display).performClick();
        ModuleRig.await(() -> activity.findViewById(R.id.display_mode_list) != null);
        ListView modes = activity.findViewById(R.id.display_mode_list);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.display_mode_layout).getVisibility());
        // Position 1 with id 1 picks the second mode in the list. The wait below holds until the
        // device state records mode 1.
        modes.performItemClick(modes, 1, 1);
        ModuleRig.await(() -> device.state.displayMode == 1);

        assertEquals(1, device.state.displayMode);
        // Reads the setting back from the camera, so the test fails if only the phone's copy
        // changed.
        CmdResponse settings = (CmdResponse) CommandSender.send(device, CommandType.DEV_GET_SETTINGS, null);
        assertEquals(1, settings.json.getInt("display_mode"));
    }

    @Test
    public void aPictureQualityPickedIsTheOneReadBackFromTheCamera() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        camera = ModuleRig.startCamera(ModuleRig.tempDir());
        CameraDevice device = ScreenRig.connected(sdk, ModuleRig.bound(sdk)); // the quality changes on a connected camera only
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class).putExtra("extra_uuid", device.uuid);
        DeviceSettingActivity activity = pages.open(Robolectric.buildActivity(DeviceSettingActivity.class, intent)).get();
        activity.findViewById(R.id.dev_setting_quality).performClick();
        ModuleRig.await(() -> activity.findViewById(R.id.quality_list) != null);
        ListView qualities = activity.findViewById(R.id.quality_list);
        // Position 2 is the third entry; its label is later expected to end in 480P.
        qualities.performItemClick(qualities, 2, 2);
        ModuleRig.await(() -> device.state.graphicQuality == 2);

        // Zeroing the local value first means that the 2 asserted after login can only have come
        // from the camera's answer.
        device.state.graphicQuality = 0;
        sdk.deviceService.login(device, 0, false); // entering the camera again reads its settings
        assertEquals(2, device.state.graphicQuality);
        // A second screen opened on the same intent shows the label built from the value that was
        // read back.
        DeviceSettingActivity again = pages.open(Robolectric.buildActivity(DeviceSettingActivity.class, intent)).get();
        again.findViewById(R.id.dev_setting_quality).performClick();
        ModuleRig.await(() -> again.findViewById(R.id.graphic_qc_labele) != null);
        // Only the suffix after the label's leading text is compared.
        assertTrue(((TextView) again.findViewById(R.id.graphic_qc_labele)).getText().toString().endsWith(": 480P"));
    }

    @Test
    public void aNewCameraNameIsSaved() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        camera = ModuleRig.startCamera(ModuleRig.tempDir());
        CameraDevice device = ModuleRig.bound(sdk);
        device.wifiPwd = "12345678"; // as pairing keeps it
        ScreenRig.connected(sdk, device);
        device.connectMode = 1; // on the phone's network: no switch to the renamed access point
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class).putExtra("extra_uuid", device.uuid);
        DeviceSettingActivity activity = pages.open(Robolectric.buildActivity(DeviceSettingActivity.class, intent)).get();
        activity.findViewById(R.id.dev_setting_name).performClick();
        ModuleRig.await(() -> activity.findViewById(R.id.edit_name) != null);
        ((EditText) activity.findViewById(R.id.edit_name)).setText("MyCar_Cam");
        // The save action is handled by the visible fragment's options menu, so a fake menu item
        // carrying action_save_btn is passed to each visible fragment. Null entries in the
        // fragment list are skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible()) f.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_btn));
        }
        String saved = activity.getString(R.string.comm_msg_save_success);
        // The save finishes after the click returns, so the test waits until the latest toast
        // shows the save-success text.
        ModuleRig.await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        // HOSTSPOT_GET_BASE_INFO asks the camera for its base info; the nickname field there must
        // now hold the new name.
        CmdResponse info = (CmdResponse) CommandSender.send(device, CommandType.HOSTSPOT_GET_BASE_INFO, null);
        assertEquals("MyCar_Cam", info.json.getString("nickname"));
    }

    @Test
    public void aCameraThatDoesNotAnswerKeepsTheModeAndSaysSo() throws Exception {
        // No camera is started in this test, so nothing answers the commands sent to the bound
        // device.
        SdkManager sdk = ModuleRig.startSdk();
        CameraDevice device = ModuleRig.bound(sdk);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class)
                .putExtra("extra_uuid", device.uuid);
        DeviceSettingActivity activity = pages.open(Robolectric.buildActivity(DeviceSettingActivity.class, intent)).get();
        activity.findViewById(R.id.dev_setting_display).performClick();
        ModuleRig.await(() -> activity.findViewById(R.id.display_mode_list) != null);
        ListView modes = activity.findViewById(R.id.display_mode_list);
        modes.performItemClick(modes, 1, 1);
        String failed = activity.getString(R.string.comm_msg_save_failed);
        ModuleRig.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // After the failed save, displayMode is still 0.
        assertEquals(0, device.state.displayMode);
    }

    @Test
    public void anUnknownCameraClosesTheScreen() {
        ModuleRig.startSdk();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class).putExtra("extra_uuid", "none");
        // No device has the uuid none, so the screen finishes during creation and is already
        // finishing when get returns.
        assertTrue(pages.open(Robolectric.buildActivity(DeviceSettingActivity.class, intent)).get().isFinishing());
    }
}
