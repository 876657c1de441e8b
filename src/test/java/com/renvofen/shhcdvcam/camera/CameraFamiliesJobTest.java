package com.renvofen.shhcdvcam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drameria.acase.bean.Media;
import com.drameria.common.net.wifi.WifiTools;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.screens.StandInCamera;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.Pair;
import kotlinx.coroutines.Deferred;
import okhttp3.RequestBody;
import okio.Buffer;
import org.json.JSONObject;

import app.api.ApiResult;
import app.api.HttpClient;
import app.camera.CameraHost;
import app.camera.JsonParser;
import app.camera.MStarCaseStrategy;
import app.camera.core.BaseCamera;
import app.camera.core.CaseMode;
import app.camera.core.ChipType;
import app.camera.core.ProgressRequestBody;
import app.camera.model.SpaceInfo;
import app.preference.ListPreference;
import app.preference.Preference;
import app.preference.SwitchPreference;
import app.preference.WifiSetPreference;
import app.shutter.ShutterEvent;
import casemanager.DeviceHolder;
import standin.camera.GkCameraStandIn;
import standin.camera.HiSiCameraStandIn;
import standin.camera.JieLiCameraStandIn;
import standin.camera.MStarCameraStandIn;
import standin.camera.YiZhiCameraStandIn;

/**
 * Each camera family as the program reaches it: the Wi-Fi gateway tells DeviceHolder which strategy
 * to make and the strategy connects to the family's stand-in on HOST. Then the jobs whose path
 * differs by family: files listed, deleted and recording started; events the camera pushes;
 * settings, Wi-Fi, time, SD card and reset; firmware upload.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFamiliesJobTest {
    static final String HOST = "127.0.0.41";

    private File root;
    private AutoCloseable standIn;
    private String host;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("family").toFile();
        host = System.getProperty(CameraHost.PROPERTY);
        System.setProperty(CameraHost.PROPERTY, HOST);
    }

    @After
    public void tearDown() throws Exception {
        DeviceHolder.INSTANCE.reset();
        DeviceHolder.INSTANCE.markSharedChip(ChipType.MStar);
        if (host == null) System.clearProperty(CameraHost.PROPERTY);
        else System.setProperty(CameraHost.PROPERTY, host);
        if (standIn != null) standIn.close();
    }

    private File file(String path) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        return f;
    }

    /** The phone joins the camera's Wi-Fi: the gateway is the family's fixed address. */
    static BaseCamera join(int a, int b, int c, int d, boolean sharedSwitch) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = a | b << 8 | c << 16 | d << 24;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        WifiTools.getInstance().init(app);
        assertTrue(DeviceHolder.INSTANCE.onConnectionChanged(app, true));
        // On a shared address a failed connect goes on to the other protocol (sharedSwitch: the JieLi camera is reached so).
        long end = System.currentTimeMillis() + 20_000;
        while (!DeviceHolder.INSTANCE.getCaseInstance().isConnected() && System.currentTimeMillis() < end) Thread.sleep(50);
        BaseCamera cam = DeviceHolder.INSTANCE.getCaseInstance();
        assertTrue("not connected to the stand-in", cam.isConnected());
        assertEquals(sharedSwitch, cam.getType() == ChipType.JL);
        return cam;
    }

    private static List<String> names(BaseCamera cam, int type) throws InterruptedException {
        ApiResult<List<Media>> r = Suspend.run(c -> cam.getMediaListAsync(type, "0", 0, c));
        List<String> names = new ArrayList<>();
        for (Media m : r.getData()) names.add(m.getPath());
        return names;
    }

    /** Lists, deletes the first file listed and checks camera and next list. */
    private static void listAndDelete(BaseCamera cam, int type, File... onCard) throws InterruptedException {
        List<String> listed = names(cam, type);
        assertEquals(listed.toString(), onCard.length, listed.size());
        String first = listed.get(0);
        ApiResult<Boolean> deleted = Suspend.run(c -> cam.deleteMediaFile(first, "", c));
        assertTrue("delete failed: " + first, deleted.getData());
        int gone = 0;
        for (File f : onCard) if (!f.exists()) gone++;
        assertEquals("not deleted on the camera", 1, gone);
        assertFalse(names(cam, type).contains(first));
    }

    /** Each family lists its files, deletes one (gone from the camera and the next list) and records. */
    @Test
    public void eachFamilyListsDeletesAndRecords() throws Exception {
        Object[][] families = {
            // stand-in, gateway, shared-IP switch, files, list type, chip
            {"hisi", new int[] {192, 168, 1, 254}, false, new String[] {"SD/Normal/F/2024_0701_120000_001.MP4", "SD/Normal/F/2024_0701_120100_002.MP4"}, 2, ChipType.HiSi},
            {"gk", new int[] {192, 168, 0, 1}, false, new String[] {"sd/norm/20240701_120000_f.MP4", "sd/norm/20240701_120100_f.MP4"}, 0, ChipType.GK},
            {"yizhi", new int[] {192, 168, 169, 1}, false, new String[] {"loop/20240701120000_F.MP4", "loop/20240701120100_F.MP4"}, 0, ChipType.YiZhi},
            {"jieli", new int[] {192, 168, 1, 1}, true, new String[] {"DCIM/VID_0001.MOV", "DCIM/VID_0002.MOV"}, 0, ChipType.JL},
        };
        for (Object[] f : families) {
            BooleanSupplier recording = startStandIn((String) f[0]);
            String[] paths = (String[]) f[3];
            File a = file(paths[0]);
            File b = file(paths[1]);
            int[] ip = (int[]) f[1];
            BaseCamera strategy = join(ip[0], ip[1], ip[2], ip[3], (Boolean) f[2]);
            assertEquals(f[5], strategy.getType());
            listAndDelete(strategy, (Integer) f[4], a, b);
            ApiResult<Boolean> rec = Suspend.run(c -> strategy.record(CaseMode.CASE_MODE_VIDEO, true, c));
            assertTrue(f[0] + " record", rec.getData());
            assertTrue(f[0] + " not recording", recording.getAsBoolean());
            // HiSi locks the clip being recorded (cmd 3049): the camera keeps it as an event clip.
            if (f[5] == ChipType.HiSi) assertTrue("hisi lock", ok(strategy::lock) && new File(root, "SD/Event").isDirectory());
            next();
        }
    }

    /** Starts the family's stand-in on HOST; the answer tells whether it records. */
    private BooleanSupplier startStandIn(String family) throws Exception {
        switch (family) {
            case "hisi": {
                HiSiCameraStandIn cam = new HiSiCameraStandIn(root, HOST);
                cam.start(80, 3333);
                standIn = cam::stop;
                return cam::isRecording;
            }
            case "gk": {
                GkCameraStandIn cam = new GkCameraStandIn(root, HOST);
                cam.start(80);
                standIn = cam::stop;
                return cam::isRecording;
            }
            case "yizhi": {
                YiZhiCameraStandIn cam = new YiZhiCameraStandIn(root, HOST);
                cam.start(80, 5000);
                standIn = cam::stop;
                return cam::isRecording;
            }
            case "jieli": {
                JieLiCameraStandIn cam = new JieLiCameraStandIn(root, HOST);
                cam.start(3333, 80);
                standIn = cam::stop;
                return cam::isRecording;
            }
            default: {
                MStarCameraStandIn cam = new MStarCameraStandIn(root);
                cam.start(HOST, 80, 8000, 58699);
                standIn = cam::stop;
                mStar = cam;
                return cam::isRecording;
            }
        }
    }

    private MStarCameraStandIn mStar;

    /** Stops the family's stand-in and leaves the strategy, ready for the next family. */
    private void next() throws Exception {
        DeviceHolder.INSTANCE.reset();
        DeviceHolder.INSTANCE.markSharedChip(ChipType.MStar);
        standIn.close();
        standIn = null;
        root = Files.createTempDirectory("family").toFile();
        Thread.sleep(200);
    }

    /** A file the camera no longer has is reported as not deleted, the other one as deleted. */
    @Test
    public void hiSiDeleteOfAMissingFileFails() throws Exception {
        startStandIn("hisi");
        file("SD/Normal/F/2024_0701_120000_001.MP4");
        File b = file("SD/Normal/F/2024_0701_120100_002.MP4");
        BaseCamera strategy = join(192, 168, 1, 254, false);
        List<String> listed = names(strategy, 2);
        String gone = null;
        for (String p : listed) if (p.endsWith("_002.MP4")) gone = p;
        assertTrue(b.delete());
        ApiResult<Map<String, Boolean>> r = Suspend.run(c -> strategy.deleteMediaFiles(listed, c));
        for (String p : listed) assertEquals(p, !p.equals(gone), r.getData().get(p));
    }

    private static void get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
    }

    /** Waits for a DataEvent with the given number (and data, unless null), asking the camera again (trigger) meanwhile. */
    private static ShutterEvent.DataEvent await(List<ShutterEvent> events, int event, String data, String trigger) throws Exception {
        long end = System.currentTimeMillis() + 8_000;
        while (System.currentTimeMillis() < end) {
            if (trigger != null) get(trigger);
            shadowOf(Looper.getMainLooper()).idle();
            for (ShutterEvent e : new ArrayList<>(events)) {
                if (e instanceof ShutterEvent.DataEvent && ((ShutterEvent.DataEvent) e).getEvent() == event
                        && (data == null || data.equals(((ShutterEvent.DataEvent) e).getData()))) return (ShutterEvent.DataEvent) e;
            }
            Thread.sleep(300);
        }
        throw new AssertionError("no event " + event + " " + data + " in " + events.size() + " events");
    }

    /**
     * Events the camera pushes reach the strategy's observers: recording started at the camera
     * itself (HiSi on TCP 3333, GK through the phone's listener on 9002, YiZhi's push port) and
     * MStar's EDR telemetry on 58699, opened as the live view opens it.
     */
    @Test
    public void pushedEventsReachTheStrategy() throws Exception {
        Object[][] families = {
            // family, gateway, the camera's own record switch, the event and its data for on and off
            {"hisi", new int[] {192, 168, 1, 254}, "http://" + HOST + "/?custom=1&cmd=1001&par=", 2001, "1", "0"},
            {"gk", new int[] {192, 168, 0, 1}, "http://" + HOST + "/cgi-bin/hisnet/workmodecmd.cgi?&-cmd=", 2001, "1", "0"},
            {"yizhi", new int[] {192, 168, 169, 1}, "http://" + HOST + "/app/setparamvalue?param=rec&value=", 2001, "1", "0"},
        };
        for (Object[] f : families) {
            startStandIn((String) f[0]);
            int[] ip = (int[]) f[1];
            BaseCamera strategy = join(ip[0], ip[1], ip[2], ip[3], false);
            List<ShutterEvent> events = Collections.synchronizedList(new ArrayList<>());
            strategy.addObserver(events::add);
            boolean gk = f[0].equals("gk");
            // The phone's side of the push channel opens after the connect: the camera is asked until it arrives.
            await(events, (Integer) f[3], (String) f[4], f[2] + (gk ? "start" : "1"));
            await(events, (Integer) f[3], (String) f[5], f[2] + (gk ? "stop" : "0"));
            next();
        }
        startStandIn("mstar");
        mStar.setTelemetry(500, 4096, 0, 0, 100, 0, 0);
        BaseCamera strategy = join(192, 168, 1, 1, false);
        assertEquals(ChipType.MStar, strategy.getType());
        List<ShutterEvent> events = Collections.synchronizedList(new ArrayList<>());
        strategy.addObserver(events::add);
        Suspend.run(strategy::startCameraEvent);
        // The frame (header, id, length, seven values, checksum) arrives as the hex of its 20 bytes.
        assertEquals(40, await(events, -1, null, null).getData().length());
    }

    /** A speed update reaches the observers as a speed, apart from the battery's level. */
    @Test
    public void speedUpdateIsSentAsASpeed() {
        BaseCamera cam = new MStarCaseStrategy();
        List<ShutterEvent> events = new ArrayList<>();
        cam.addObserver(events::add);
        cam.sendSpeedEvent(30);
        assertEquals("30", ((ShutterEvent.SpeedEvent) events.get(0)).getSpeed());
    }

    private static boolean ok(Suspend.Call call) throws InterruptedException {
        ApiResult<Boolean> r = Suspend.run(call);
        return r.getData();
    }

    /**
     * The settings jobs of the families beside MStar, each through its own protocol: Wi-Fi name
     * and password, time sync, SD card space and format (files gone), a setting changed and the
     * factory reset (the changed value back to its default in the next answer).
     */
    @Test
    public void settingsOfEachFamily() throws Exception {
        Object[][] families = {
            {"hisi", new int[] {192, 168, 1, 254}, false, "SD/Normal/F/2024_0701_120000_001.MP4"},
            {"gk", new int[] {192, 168, 0, 1}, false, "sd/norm/20240701_120000_f.MP4"},
            {"yizhi", new int[] {192, 168, 169, 1}, false, "loop/20240701120000_F.MP4"},
            {"jieli", new int[] {192, 168, 1, 1}, true, "DCIM/VID_0001.MOV"},
        };
        for (Object[] f : families) {
            String family = (String) f[0];
            startStandIn(family);
            File recorded = file((String) f[3]);
            int[] ip = (int[]) f[1];
            BaseCamera cam = join(ip[0], ip[1], ip[2], ip[3], (Boolean) f[2]);
            assertTrue(family + " wifi", ok(c -> cam.setWifiInfo("CAM-NEW", "87654321", c)));
            Pair<String, String> wifi = Suspend.run(cam::getWifiCredentials);
            if (!family.equals("yizhi") && !family.equals("jieli")) assertEquals(family, "CAM-NEW", wifi.getFirst());
            assertTrue(family + " time", ok(cam::syncTime));
            ApiResult<SpaceInfo> space = Suspend.run(cam::getSdCardSpace);
            assertTrue(family + " space", space.isSuccess());
            if (family.equals("hisi")) assertEquals("the 32 GB card", 32L << 30, space.getData().getTotalSpace());
            assertTrue(family + " format", ok(c -> cam.formatSdCard("", c)));
            assertFalse(family + " not formatted", recorded.exists());
            if (family.equals("yizhi")) {
                // The settings page: mode entered, a change, then the page's reset row.
                assertTrue(ok(c -> cam.setCaseMode(CaseMode.CASE_MODE_SETTING_IN, c)));
                assertTrue(ok(c -> cam.setParameter("mic", "0", c)));
                assertEquals("0", menu(cam).get("mic"));
                assertTrue("reset", ok(c -> cam.setParameter("reset_device", "", c)));
                assertEquals("1", menu(cam).get("mic"));
                // The Wi-Fi row: its dialog fills name and password, the page hands on the row.
                WifiSetPreference wifiRow = (WifiSetPreference) row(cam, "yizhi_wifi");
                wifiRow.setName("CAM-ROW");
                wifiRow.setPassword("abcd1234");
                assertTrue(ok(c -> cam.setParameter("yizhi_wifi", wifiRow.getDisplayValue(), c)));
                assertEquals("CAM-ROW", ((WifiSetPreference) row(cam, "yizhi_wifi")).getName());
                // The row's dialog: ticking "show" leaves the password a text field the keyboard types into.
                ActivityController<ContentActivity> page = StandInCamera.openSettings();
                StandInCamera.clickSettingsRow(page.get().findViewById(R.id.viewRecyclerView), "yizhi_wifi");
                Dialog dialog = ShadowDialog.getLatestDialog();
                ((CheckBox) dialog.findViewById(R.id.viewPwd)).setChecked(true);
                assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) dialog.findViewById(R.id.viewPsw)).getInputType() & InputType.TYPE_MASK_CLASS);
                dialog.dismiss();
                page.get().onBackPressed(); // the page leaves the settings mode, then closes
                long left = System.currentTimeMillis() + 15_000;
                while (!page.get().isFinishing() && System.currentTimeMillis() < left) shadowOf(Looper.getMainLooper()).idle();
                page.pause().stop().destroy();
            } else if (family.equals("hisi")) {
                assertTrue(ok(c -> cam.setParameter("2003", "3", c)));
                assertEquals("3", listValue(cam, "2003"));
                String resetKey = row(cam, "FactoryReset").getKey();
                assertTrue("reset", ok(c -> cam.setParameter(resetKey, "", c)));
                assertEquals("1", listValue(cam, "2003"));
            } else if (family.equals("gk")) {
                // The page's rows: the clip length offered by the camera, the Wi-Fi password dialog, reset.
                assertEquals("1", listValue(cam, "Rec_Split_Time"));
                assertTrue(ok(c -> cam.setParameter("Rec_Split_Time", "3", c)));
                assertEquals("3", listValue(cam, "Rec_Split_Time"));
                // The Wi-Fi password row opens GK's dialog: a short and a mismatched password each show their message.
                ActivityController<ContentActivity> page = StandInCamera.openSettings();
                StandInCamera.clickSettingsRow(page.get().findViewById(R.id.viewRecyclerView), "gk_wifi_password");
                Dialog dialog = ShadowDialog.getLatestDialog();
                EditText typed = dialog.findViewById(R.id.gkWifiPasswordNew), again = dialog.findViewById(R.id.gkWifiPasswordConfirm);
                TextView error = dialog.findViewById(R.id.gkWifiPasswordError);
                // Both fields start masked; the new field's eye shows its text.
                assertTrue(typed.getTransformationMethod() instanceof PasswordTransformationMethod);
                assertTrue(again.getTransformationMethod() instanceof PasswordTransformationMethod);
                dialog.findViewById(R.id.gkWifiPasswordNewEye).performClick();
                assertFalse(typed.getTransformationMethod() instanceof PasswordTransformationMethod);
                typed.setText("abc12");
                again.setText("abc12");
                assertEquals(page.get().getString(R.string.gk_wifi_password_invalid), error.getText().toString());
                typed.setText("abc12345");
                again.setText("abc12346");
                assertEquals(page.get().getString(R.string.gk_wifi_password_mismatch), error.getText().toString());
                again.setText("abc12345");
                dialog.findViewById(R.id.gkWifiPasswordSubmit).performClick();
                // A good one is written to the camera.
                long end = System.currentTimeMillis() + 15_000;
                while (!"abc12345".equals(Suspend.<Pair<String, String>>run(cam::getWifiCredentials).getSecond()) && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                page.pause().stop().destroy();
                assertEquals("abc12345", Suspend.<Pair<String, String>>run(cam::getWifiCredentials).getSecond());
                assertTrue(ok(c -> cam.setParameter("gk_reset", "", c)));
                assertEquals("1", listValue(cam, "Rec_Split_Time"));
            }
            next();
        }
    }

    /** HiSi's settings page: off and on alone make a switch; off, 10 and 30 seconds stay a list of three. */
    @Test
    public void hiSiChoiceOfThreeStaysAList() throws Exception {
        startStandIn("hisi");
        BaseCamera cam = join(192, 168, 1, 254, false);
        assertTrue(row(cam, "2007") instanceof SwitchPreference);
        assertTrue(row(cam, "2008") instanceof ListPreference);
        assertEquals(3, ((ListPreference) row(cam, "2008")).getEntries().length);
    }

    /** The value of a list row of the settings page, as loaded from the camera. */
    private static String listValue(BaseCamera cam, String key) throws InterruptedException {
        return ((ListPreference) row(cam, key)).getValue();
    }

    /** A row of the settings page, as loaded from the camera. */
    private static Preference row(BaseCamera cam, String key) throws InterruptedException {
        ApiResult<List<Preference>> r = Suspend.run(c -> cam.loadMenu(CaseMode.CASE_MODE_SETTING_IN, RuntimeEnvironment.getApplication(), c));
        for (Preference p : r.getData()) if (p.getKey().equals(key)) return p;
        throw new AssertionError(key + " not listed");
    }

    private static Map<String, String> menu(BaseCamera cam) throws InterruptedException {
        ApiResult<Map<String, String>> r = Suspend.run(cam::getMenuValues);
        return r.getData();
    }

    /** Firmware goes up to HiSi (upload command), GK (blocks) and YiZhi (one post), its progress reported to the end. */
    @Test
    public void firmwareUploadOfEachFamily() throws Exception {
        Object[][] families = {
            {"hisi", new int[] {192, 168, 1, 254}},
            {"gk", new int[] {192, 168, 0, 1}},
            {"yizhi", new int[] {192, 168, 169, 1}},
        };
        byte[] image = new byte[150_000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        File fw = Files.createTempFile("phone-fw", ".bin").toFile();
        Files.write(fw.toPath(), image);
        for (Object[] f : families) {
            startStandIn((String) f[0]);
            int[] ip = (int[]) f[1];
            BaseCamera cam = join(ip[0], ip[1], ip[2], ip[3], false);
            long[] last = new long[2];
            Pair<Boolean, String> r = Suspend.run(c -> cam.uploadFirmware(fw, (written, total, done) -> {
                last[0] = written;
                last[1] = total;
            }, c));
            assertTrue(f[0] + " " + r.getSecond(), r.getFirst());
            assertEquals(f[0] + " progress", image.length, last[0]);
            Assert.assertArrayEquals((String) f[0], image, Files.readAllBytes(new File(root, "upload/firmware.bin").toPath()));
            next();
        }
    }

    /** A camera that answers a JSON request with a busy page: the call ends as a failure instead of leaving it waiting. */
    @Test
    public void aBusyPageForJsonEndsTheCall() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, java.net.InetAddress.getByName(HOST))) {
            Thread t = new Thread(() -> {
                try (Socket s = camera.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 17\r\n\r\n<html>busy</html>".getBytes(StandardCharsets.US_ASCII));
                    s.getOutputStream().flush();
                } catch (Exception ignored) {
                }
            });
            t.start();
            Deferred<ApiResult<JSONObject>> call = new HttpClient(false).getAsync(
                    "http://" + HOST + ":" + camera.getLocalPort() + "/deviceinfo", null, new JsonParser());
            long end = System.currentTimeMillis() + 10_000;
            while (!call.isCompleted() && System.currentTimeMillis() < end) Thread.sleep(50);
            assertTrue("the call never ended", call.isCompleted());
            assertEquals(-1, call.getCompleted().getResultCode());
        }
    }

    /** A firmware image whose upload body is written a second time (OkHttp's retry or 307 follow-up) reaches the second sink whole. */
    @Test
    public void anUploadBodyWrittenAgainReachesTheNewSink() throws Exception {
        byte[] image = new byte[20_000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create(image, null), (written, total) -> { });
        body.writeTo(new Buffer());
        Buffer second = new Buffer();
        body.writeTo(second);
        Assert.assertArrayEquals(image, second.readByteArray());
    }
}
