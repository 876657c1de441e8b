package com.melvira.hdcardvr.jobs;

import static com.melvira.hdcardvr.jobs.JobSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.viewpresenter.ContainerActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceSetActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceSetPresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceWifiSetActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceWifiSetPresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceWifiSetView;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.LYSetPresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.LYSetView;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.SetFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.SetSecondFragment;
import com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.OfflineMapActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.amap.OfflineMapServer;
import standin.camera.HiSiCameraStandIn;
import standin.camera.MStarCameraStandIn;

/** Jobs J11/J13/J14: the camera's settings and its Wi-Fi name and key, read and changed (MStar and LY). */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends CameraStandInTest {
    private void startMStar() throws Exception {
        mstar = new MStarCameraStandIn(tmp.getRoot());
        mstar.start(HOST, 18131, 18132);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18131");
    }

    private void startLy() throws Exception {
        ly = new HiSiCameraStandIn(tmp.getRoot()).asLy();
        ly.start(HOST, 18133, 0);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18133");
    }

    @Test
    public void mstarScreenReadsSettingsChangesLoopLengthAndFormatsTheCard() throws Exception {
        CameraFilesTest.recorded(tmp.getRoot(), "SD/Normal/F/REC20240101-100000-0001.MP4");
        startMStar();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSetActivity.class)
                .putExtra(ContainerActivity.KEY_SHOW_BACK, true).putExtra(DeviceSetActivity.DEVICE_SET, "mstar");
        DeviceSetActivity activity = pages.open(Robolectric.buildActivity(DeviceSetActivity.class, intent)).get();
        // The first fragment is the SetFragment that DEVICE_SET "mstar" selects; its fields hold
        // what the screen last read from the camera.
        SetFragment fragment = (SetFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> "1080P30".equals(fieldOrNull(fragment, "mResolution")) && "1MIN".equals(fieldOrNull(fragment, "mDuration"))); // the camera's value in the English UI

        // The presenter is taken from the fragment so the test can change settings directly
        // instead of going through the dialogs.
        DeviceSetPresenter presenter = field(fragment, "mPresenter");
        presenter.setDuration("3MIN");
        waitFor(() -> "3MIN".equals(fieldOrNull(fragment, "mDuration")));
        assertEquals("3MIN", mstar.settings().get("Camera.Menu.LoopingVideo"));

        presenter.setStorage();
        waitFor(() -> !new File(tmp.getRoot(), "SD").exists());
    }

    /** The camera reports lane warning as "OFF": the switch reads off, so a tap turns it on. */
    @Test
    public void mstarLaneWarningReportedOffIsTurnedOnByATap() throws Exception {
        startMStar();
        new URL("http://" + HOST + ":18131/cgi-bin/Config.cgi?action=set&property=LDWS&value=OFF").openStream().close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSetActivity.class)
                .putExtra(ContainerActivity.KEY_SHOW_BACK, true).putExtra(DeviceSetActivity.DEVICE_SET, "mstar");
        DeviceSetActivity activity = pages.open(Robolectric.buildActivity(DeviceSetActivity.class, intent)).get();
        SetFragment fragment = (SetFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The test waits on the version text rather than on the switch, because the version is
        // asked after the lane-warning state, so both have arrived once it shows.
        TextView version = field(field(fragment, "mSettingVersion"), "mShowItem");
        waitFor(() -> "STANDIN-MSTAR-1.0".equals(version.getText().toString())); // asked 400 ms after LDWS
        // The switch image is the clickable part of the LDW row; clicking it while the row reads
        // OFF must send ON.
        View laneSwitch = field(field(fragment, "mSettingLDW"), "mSwitchImage");
        laneSwitch.performClick();
        waitFor(() -> "ON".equals(mstar.settings().get("Camera.Menu.LDWS")));
    }

    @Test
    public void mstar2ScreenReadsSettingsAndSwitchesSoundRecordingOff() throws Exception {
        startMStar();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSetActivity.class)
                .putExtra(ContainerActivity.KEY_SHOW_BACK, true).putExtra(DeviceSetActivity.DEVICE_SET, "mstar2");
        DeviceSetActivity activity = pages.open(Robolectric.buildActivity(DeviceSetActivity.class, intent)).get();
        // DEVICE_SET "mstar2" gives the SetSecondFragment layout, which reads the same camera
        // through its own presenter.
        SetSecondFragment fragment = (SetSecondFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> fieldOrNull(fragment, "mResolution") != null);
        // Only the 1080P part of the resolution is checked, not its exact text.
        assertEquals(true, String.valueOf(fieldOrNull(fragment, "mResolution")).contains("1080P"));

        DeviceSetPresenter presenter = field(fragment, "mPresenter");
        presenter.setValue2("SoundRecord", "OFF");
        waitFor(() -> "OFF".equals(mstar.settings().get("Camera.Menu.SoundRecord")));
        presenter.setValue2("Videores", "4K30fps"); // as the resolution dialog sends it
        // The dialog's "4K30fps" reaches the camera as "4K30", so the value is mapped on the way
        // out.
        waitFor(() -> "4K30".equals(mstar.settings().get("Camera.Menu.VideoRes")));
    }

    @Test
    public void lySettingsReadStatusAndMenuSaveLoopLengthAndReset() throws Exception {
        startLy();
        ask(18133, "3040&par=2"); // parking time and duration as the owner left them
        ask(18133, "3041&par=1");
        Map<String, Object[]> calls = calls();
        // The presenter is built and injected by hand and given a recording view, so each view
        // method it calls is captured in calls by name.
        LYSetPresenter presenter = new LYSetPresenter();
        component().inject(presenter);
        presenter.attachView(recorder(LYSetView.class, calls));

        presenter.getDeviceStatus();
        // The status arrives asynchronously; the recorded call means it came back, and its
        // arguments are the eight values checked below.
        waitFor(() -> calls.containsKey("getDeviceStatus"));
        // recording 1, parking 0, beep 0, resolution 0, duration 1, exposure 6, parking time 2, parking duration 1
        assertArrayEquals(new Object[]{1, 0, 0, 0, 1, 6, 2, 1}, calls.get("getDeviceStatus"));

        presenter.getMenuList();
        waitFor(() -> calls.containsKey("getResolutionOptions"));
        assertEquals(2, ((List<?>) calls.get("getResolutionOptions")[0]).size());

        // the screen's parking rows read their options' words; a pick in each list reaches the camera
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSetActivity.class)
                .putExtra(ContainerActivity.KEY_SHOW_BACK, true).putExtra(DeviceSetActivity.DEVICE_SET, "lianyong");
        DeviceSetActivity screen = pages.open(Robolectric.buildActivity(DeviceSetActivity.class, intent)).get();
        TextView time = field(screen.findViewById(R.id.setting_parking_time), "mShowItem");
        TextView length = field(screen.findViewById(R.id.setting_parking_duration), "mShowItem");
        // Worked example: stored parking time 2 shows as "24 h" and parking duration 1 shows as "1
        // min".
        waitFor(() -> "24 h".equals(time.getText().toString()) && "1 min".equals(length.getText().toString()));
        assertEquals("0%", ((TextView) field(screen.findViewById(R.id.setting_exposure), "mShowItem")).getText().toString());
        screen.findViewById(R.id.setting_parking_time).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the warning
        // Entry 3 is picked; the camera then stores 3 for command 3040 and the row reads "48 h".
        pick(3);
        screen.findViewById(R.id.setting_parking_duration).performClick();
        // Entry 2 makes command 3041 store 2, shown as "2 min".
        pick(2);
        waitFor(() -> "48 h".equals(time.getText().toString()) && "2 min".equals(length.getText().toString()));
        // Command 3014 returns every command's status as XML, so the picks are checked on the
        // camera and not only in the labels.
        String status = ask(18133, "3014");
        assertTrue(status.contains("<Cmd>3040</Cmd>\n<Status>3</Status>") && status.contains("<Cmd>3041</Cmd>\n<Status>2</Status>"));

        presenter.setDuration(3);
        waitFor(() -> calls.containsKey("setDuration"));
        // Takes the single digit after command 2003's Status tag; after setDuration(3) it must
        // read 3.
        assertEquals("3", ask(18133, "3014").split("<Cmd>2003</Cmd>\n<Status>")[1].substring(0, 1));
        // setDefault resets the camera, and command 2003 goes back to 1, the value the status read
        // showed before the change.
        presenter.setDefault();
        waitFor(() -> calls.containsKey("setDefaultToast"));
        assertEquals("1", ask(18133, "3014").split("<Cmd>2003</Cmd>\n<Status>")[1].substring(0, 1));
    }

    @Test
    public void mstarWifiScreenReadsNameAndKeyAndChangesTheKeyOnly() throws Exception {
        startMStar();
        PreviewFragment.DEVICETYPE = PreviewFragment.CarCameraType.CAR_CAMERA_TYPE_MSTAR; // as the preview found the camera
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceWifiSetActivity.class).putExtra(ContainerActivity.KEY_SHOW_BACK, true);
        DeviceWifiSetActivity screen = pages.open(Robolectric.buildActivity(DeviceWifiSetActivity.class, intent)).get();
        EditText name = screen.findViewById(R.id.ssid_ev);
        EditText key = screen.findViewById(R.id.password_ev);
        waitFor(() -> "12345678".equals(key.getText().toString())); // the AP's own key, not the hotspot one
        // The name is read in the same load as the key, so once the key shows the name is there
        // too.
        assertEquals("DASHCAM-STANDIN", name.getText().toString());

        key.setText("secret99");
        screen.findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> "secret99".equals(mstar.settings().get("Net.WIFI_AP.CryptoKey")));
        assertEquals("the name is kept whole", "DASHCAM-STANDIN", mstar.settings().get("Net.WIFI_AP.SSID"));
    }

    @Test
    public void mstarWifiKeyHoldingAnEqualsSignIsReadWhole() throws Exception {
        startMStar();
        Map<String, Object[]> calls = calls();
        DeviceWifiSetPresenter presenter = new DeviceWifiSetPresenter();
        component().inject(presenter);
        presenter.attachView(recorder(DeviceWifiSetView.class, calls));

        // A key with an = in it is saved and then read back; the second element of the Pair passed
        // to getWifiSet must be the whole key, not one cut at the sign.
        presenter.setWifi("DASHCAM-STANDIN", "key=1234");
        waitFor(() -> calls.containsKey("setWifi"));
        presenter.getWifiSet();
        waitFor(() -> calls.containsKey("getWifiSet"));
        assertEquals("key=1234", ((Pair<?, ?>) calls.get("getWifiSet")[0]).second);
    }

    @Test
    public void lyWifiChangedThroughNameKeyAndSave() throws Exception {
        startLy();
        Map<String, Object[]> calls = calls();
        DeviceWifiSetPresenter presenter = new DeviceWifiSetPresenter();
        component().inject(presenter);
        presenter.attachView(recorder(DeviceWifiSetView.class, calls));

        presenter.setLYWifi("ROADCAM2", "secret77");
        waitFor(() -> calls.containsKey("setLYWifi"));
        // Saving does not trigger the view's getLYWifi callback; that callback only arrives from
        // the read below.
        assertFalse(calls.containsKey("getLYWifi"));
        // Command 3029 returns the LY Wi-Fi settings as XML with SSID and PASSPHRASE tags.
        String wifi = ask(18133, "3029");
        assertEquals(true, wifi.contains("<SSID>ROADCAM2</SSID>") && wifi.contains("<PASSPHRASE>secret77</PASSPHRASE>"));
        presenter.getLYWifi();
        waitFor(() -> calls.containsKey("getLYWifi"));
        assertEquals("secret77", calls.get("getLYWifi")[0]);
    }

    /** Job J15: the settings open the offline-map screen, which lists the cities and downloads one from the map server. */
    @Test
    public void offlineMapScreenListsCitiesAndDownloadsOne() throws Exception {
        System.setProperty(CameraHost.PROPERTY, HOST + ":18139"); // no camera needed
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSetActivity.class)
                .putExtra(ContainerActivity.KEY_SHOW_BACK, true).putExtra(DeviceSetActivity.DEVICE_SET, "mstar");
        DeviceSetActivity settings = pages.open(Robolectric.buildActivity(DeviceSetActivity.class, intent)).get();
        // The offline-map button asks first; the neutral button of that dialog starts the map
        // screen, which is captured and then built by hand.
        settings.findViewById(R.id.btn_offline_map_download).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        OfflineMapActivity screen = pages.open(Robolectric.buildActivity(OfflineMapActivity.class, shadowOf(settings).getNextStartedActivity())).get();
        ExpandableListView list = screen.findViewById(R.id.expandable_list);
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 30); // the provinces

        // The first city of the first province is downloaded; its URL path decides where the
        // package file must sit under the served folder.
        OfflineMapCity city = (OfflineMapCity) list.getExpandableListAdapter().getChild(0, 0);
        File pkg = new File(tmp.getRoot(), new URL(city.getUrl()).getPath());
        pkg.getParentFile().mkdirs();
        // The package is a zip holding a single map.dat entry, which the screen is expected to
        // unpack.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("map.dat"));
            zip.write("map".getBytes());
        }
        OfflineMapServer server = new OfflineMapServer(tmp.getRoot());
        server.start(HOST, 18134);
        // Points the map manager at the local server through a system property; the finally block
        // stops the server and clears the property even if a check fails.
        System.setProperty(OfflineMapManager.HOST_PROPERTY, HOST + ":18134");
        try {
            // The row is built directly from the adapter, so its click and its progress text are
            // read on this same view instance.
            View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
            row.findViewById(R.id.download_img).performClick();
            TextView progress = row.findViewById(R.id.city_progress_tv);
            waitFor(() -> screen.getString(R.string.already_download).equals(progress.getText().toString()));
            // The unpacked entry must land under offlinemap/<the city's adcode> in the app's
            // external files folder.
            assertTrue(new File(screen.getExternalFilesDir(null), "offlinemap/" + city.getAdcode() + "/map.dat").isFile());
        } finally {
            server.stop();
            System.clearProperty(OfflineMapManager.HOST_PROPERTY);
        }
    }

    /** Taps entry which of the single-choice list now showing. */
    private static void pick(int which) {
        // Idles so the list dialog is fully shown before its list view is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs the item's view, position and id; the position is passed as the
        // id as well.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }

    /**
     * Reads a field by reflection and reports any failure as an AssertionError that carries the
     * cause.
     */
    private static Object fieldOrNull(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
