package com.renvofen.shhcdvcam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.drameria.acase.bean.Media;
import com.drameria.common.net.wifi.WifiTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.api.ApiResult;
import app.camera.CameraHost;
import app.camera.core.BaseCamera;
import app.camera.core.CaseMode;
import app.camera.core.ChipType;
import casemanager.DeviceHolder;
import standin.camera.GkCameraStandIn;
import standin.camera.HiSiCameraStandIn;
import standin.camera.JieLiCameraStandIn;
import standin.camera.YiZhiCameraStandIn;

/**
 * Each camera family as the program reaches it: the Wi-Fi gateway tells DeviceHolder which strategy
 * to make, the strategy connects to the family's stand-in, lists the recorded files, deletes one
 * (gone from the camera and from the next list) and starts recording.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFamiliesJobTest {
    static final String HOST = "127.0.0.23";

    private File root;
    private AutoCloseable standIn;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("family").toFile();
        System.setProperty(CameraHost.PROPERTY, HOST);
    }

    @After
    public void tearDown() throws Exception {
        DeviceHolder.INSTANCE.reset();
        DeviceHolder.INSTANCE.markSharedChip(ChipType.MStar);
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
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
        if (sharedSwitch) assertTrue(DeviceHolder.INSTANCE.trySwitchSharedIpProtocol());
        else assertTrue(DeviceHolder.INSTANCE.onConnectionChanged(app, true));
        BaseCamera cam = DeviceHolder.INSTANCE.getCaseInstance();
        long end = System.currentTimeMillis() + 15_000;
        while (!cam.isConnected() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("not connected to the stand-in", cam.isConnected());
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

    @Test
    public void hiSi() throws Exception {
        HiSiCameraStandIn cam = new HiSiCameraStandIn(root, HOST);
        cam.start(80, 3333);
        standIn = cam::stop;
        File a = file("SD/Normal/F/2024_0701_120000_001.MP4");
        File b = file("SD/Normal/F/2024_0701_120100_002.MP4");
        BaseCamera strategy = join(192, 168, 1, 254, false);
        assertEquals(ChipType.HiSi, strategy.getCaseType());
        listAndDelete(strategy, 2, a, b);
        ApiResult<Boolean> rec = Suspend.run(c -> strategy.setModeAsync(CaseMode.CASE_MODE_VIDEO, true, c));
        assertTrue(rec.getData());
        assertTrue(cam.isRecording());
    }

    @Test
    public void gk() throws Exception {
        GkCameraStandIn cam = new GkCameraStandIn(root, HOST);
        cam.start(80);
        standIn = cam::stop;
        File a = file("sd/norm/20240701_120000_f.MP4");
        File b = file("sd/norm/20240701_120100_f.MP4");
        BaseCamera strategy = join(192, 168, 0, 1, false);
        assertEquals(ChipType.GK, strategy.getType());
        listAndDelete(strategy, 0, a, b);
        ApiResult<Boolean> rec = Suspend.run(c -> strategy.setModeAsync(CaseMode.CASE_MODE_VIDEO, true, c));
        assertTrue(rec.getData());
        assertTrue(cam.isRecording());
    }

    @Test
    public void yiZhi() throws Exception {
        YiZhiCameraStandIn cam = new YiZhiCameraStandIn(root, HOST);
        cam.start(80, 5000);
        standIn = cam::stop;
        File a = file("loop/20240701120000_F.MP4");
        File b = file("loop/20240701120100_F.MP4");
        BaseCamera strategy = join(192, 168, 169, 1, false);
        assertEquals(ChipType.YiZhi, strategy.getType());
        listAndDelete(strategy, 0, a, b);
        ApiResult<Boolean> rec = Suspend.run(c -> strategy.record(CaseMode.CASE_MODE_VIDEO, true, c));
        assertTrue(rec.getData());
        assertTrue(cam.isRecording());
    }

    @Test
    public void jieLi() throws Exception {
        JieLiCameraStandIn cam = new JieLiCameraStandIn(root, HOST);
        cam.start(3333, 80);
        standIn = cam::stop;
        File a = file("DCIM/VID_0001.MOV");
        File b = file("DCIM/VID_0002.MOV");
        BaseCamera strategy = join(192, 168, 1, 1, true);
        assertEquals(ChipType.JL, strategy.getType());
        listAndDelete(strategy, 0, a, b);
        ApiResult<Boolean> rec = Suspend.run(c -> strategy.setModeAsync(CaseMode.CASE_MODE_VIDEO, true, c));
        assertTrue(rec.getData());
        assertTrue(cam.isRecording());
    }

    /** A file the camera no longer has is reported as not deleted, the other one as deleted. */
    @Test
    public void hiSiDeleteOfAMissingFileFails() throws Exception {
        HiSiCameraStandIn cam = new HiSiCameraStandIn(root, HOST);
        cam.start(80, 3333);
        standIn = cam::stop;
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

    /** BaseCamera's recording flag (its getter shares the name of CameraCore's getRecording()). */
    private static boolean recording(BaseCamera cam) throws Exception {
        for (java.lang.reflect.Method m : BaseCamera.class.getMethods()) {
            if (m.getName().equals("getRecording") && m.getReturnType() == boolean.class) return (boolean) m.invoke(cam);
        }
        throw new AssertionError("no recording flag");
    }

    /** Recording started and stopped at the camera itself reaches the YiZhi strategy through the push channel. */
    @Test
    public void yiZhiFollowsTheCamerasRecordingPush() throws Exception {
        YiZhiCameraStandIn cam = new YiZhiCameraStandIn(root, HOST);
        cam.start(80, 5000);
        standIn = cam::stop;
        BaseCamera strategy = join(192, 168, 169, 1, false);
        for (int value : new int[] {1, 0}) {
            try (java.io.InputStream in = new java.net.URL("http://" + HOST + "/app/setparamvalue?param=rec&value=" + value).openStream()) {
                in.readAllBytes();
            }
            long end = System.currentTimeMillis() + 5_000;
            while (recording(strategy) != (value == 1) && System.currentTimeMillis() < end) Thread.sleep(50);
            assertEquals("rec=" + value, value == 1, recording(strategy));
        }
    }
}
