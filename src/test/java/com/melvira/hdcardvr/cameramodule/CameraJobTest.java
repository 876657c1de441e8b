/*
 * Talks to a camera served at a loopback address through the module's own transport. The tests
 * cover UDP discovery through static flags, a raw UDP transport, and login with its lens list.
 * They also cover settings and storage commands, event paging and deletion, and playback of a
 * recording through the local video proxy. Each test keeps its camera in a field so tearDown can
 * stop it and the UDP transport whatever the outcome.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.alarm.model.JacAlarm;
import com.bririrex.app.sdk.bz.device.model.CameraCommand;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.player.proxy.ProxyDownload;
import com.bririrex.app.sdk.transport.constant.RequestMethod;
import com.bririrex.app.sdk.transport.model.ConnInfo;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.iovudp.IOVUdpTransport;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.proxy.LocalVideoProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.camera193.CameraStandIn;

/** The module finds its camera (HTTP probe, UDP discovery), logs in and works on its card. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {
    /** This part's loopback address for the camera. */
    static final String CAM = "127.0.0.101";
    private CameraStandIn camera;

    @After
    public void tearDown() {
        IOVWifiUtils.stopUDPTransport();
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void theCameraAnswersTheProbeAndTheDiscoveryWithItsAddress() throws Exception {
        ModuleRig.startSdk();
        camera = ModuleRig.startCamera(ModuleRig.tempDir(), CAM);
        // Both static flags are cleared first, so the condition reads values this broadcast set
        // rather than ones left by an earlier test.
        IOVWifiUtils.isReceiveIp = false;
        IOVWifiUtils.isSendUdpBroadcast = false;

        IOVWifiUtils.sendUDPBroadcast(new CameraDevice());
        // (the reply sets the "sent" flag a moment before the "received" one)
        ModuleRig.await(() -> IOVWifiUtils.isSendUdpBroadcast && IOVWifiUtils.isReceiveIp);

        assertTrue(IOVWifiUtils.isReceiveIp);
        // The address discovered is the one the camera was started on.
        assertEquals(CAM, IOVWifiUtils.ipAddress);
    }

    /** The camera's answer reaching the discovery transport is what its recv hands back. */
    @Test
    public void theDiscoveryTransportHandsBackTheCamerasAnswer() throws Exception {
        IOVUdpTransport udp = new IOVUdpTransport();
        ConnInfo c = new ConnInfo();
        // The test relies on c.port holding the bound port after init, as the camera's socket
        // sends to it next.
        udp.init(c); // port 0: the one the system picks
        udp.start();
        try (DatagramSocket cam = new DatagramSocket()) {
            // The answer is the payload text, a colon and the camera's address, which recv must
            // give back unchanged.
            byte[] answer = (RequestMethod.udpPayload + ":" + CAM).getBytes("UTF-8");
            cam.send(new DatagramPacket(answer, answer.length, InetAddress.getLoopbackAddress(), c.port));
            assertEquals(RequestMethod.udpPayload + ":" + CAM, String.valueOf(udp.recv(5000)));
        } finally {
            // Stopped in finally so a failed assert does not leave the socket bound.
            udp.stop();
        }
    }

    @Test
    public void aLoggedInCameraListsItsRecordingsAndFormatsItsCard() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        File dir = ModuleRig.tempDir();
        Files.write(new File(dir, "20240101120000_1.mp4").toPath(), new byte[1000]);
        camera = ModuleRig.startCamera(dir, CAM);
        CameraDevice d = ModuleRig.bound(sdk);

        // 0 is the success code; the login fills the connection state and the lens list.
        assertEquals(0, sdk.deviceService.login(d, 0, false));
        assertTrue(d.isConnected());
        assertEquals("its rear lens", 1, d.slaveDevices.size());
        // Setting the lenses to only front removes the rear one on the camera; the next login has
        // to drop the slave device it no longer reports.
        CommandSender.send(d, CommandType.DEV_SET_SETTINGS, "{\"lenses\":[\"front\"]}"); // the rear lens taken out
        assertEquals(0, sdk.deviceService.login(d, 0, false));
        assertEquals("the lens the camera no longer names goes", 0, d.slaveDevices.size());
        // The one file written to dir gives one playback file; after the format the queried list
        // is empty.
        assertEquals(1, sdk.playbackService.getPlaybackFiles(d).size());
        assertEquals(0, sdk.deviceService.formatSdcard(d).faultNo);
        assertEquals(0, sdk.playbackService.queryPlaybackList(d).size());
    }

    /** Settings go out as the command's JSON and come back; card usage, the event pages and deleting an event follow the card. */
    @Test
    public void settingsCardUsageAndEventsFollowTheCamera() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        File dir = ModuleRig.tempDir();
        // 3072 and 1024 bytes give 3 and 1 in the storage stats below, so the sizes are counted in
        // units of 1024 bytes.
        Files.write(new File(dir, "20240101120000_event.mp4").toPath(), new byte[3072]);
        Files.write(new File(dir, "20240101120100_event.jpg").toPath(), new byte[1024]);
        camera = ModuleRig.startCamera(dir, CAM);
        CameraDevice d = ModuleRig.bound(sdk);
        assertEquals(0, sdk.deviceService.login(d, 0, false));

        CameraCommand h265 = new CameraCommand();
        h265.params.put("video_codec", "h265");
        assertEquals(0, sdk.deviceService.sendCommand(d, h265).faultNo);
        sdk.deviceService.queryParams(d, false);
        // 1 is the codec value the query gives back for h265.
        assertEquals(1, d.param.videoCodec);
        assertEquals(3L, sdk.deviceService.queryStorageStat(d).videoSize);
        assertEquals(1L, d.storageStat.picSize);

        // Page 1 of size 20 holds both event files; page 2 of size 1 holds the second alone, which
        // is then deleted.
        assertEquals(2, sdk.alarmMgr.queryAlarms(d, 1, 20).size());
        List<JacAlarm> second = sdk.alarmMgr.queryAlarms(d, 2, 1);
        assertEquals(1, second.size());
        assertEquals(0, sdk.alarmService.deleteAlarms(Collections.singletonList(second.get(0).getId())));
        assertEquals(1, sdk.alarmMgr.queryAlarms(d, 1, 20).size());
        // Deleting the same id a second time returns a nonzero code.
        assertTrue("an event already gone is refused", sdk.alarmService.deleteAlarms(Collections.singletonList(second.get(0).getId())) != 0);
    }

    /** A recording plays through the local proxy at 127.0.0.1 as it downloads; a missing file or a silent camera fails. */
    @Test
    public void aRecordingPlaysThroughTheLocalProxyAndFailuresAreReported() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        File dir = ModuleRig.tempDir();
        byte[] video = new byte[700 * 1024];
        // 700 * 1024 = 716800 bytes, filled from seed 7 so the content repeats from run to run.
        new Random(7).nextBytes(video);
        // nanoTime in the name keeps the URL, and the cache file named from it, new on each run.
        String name = "proxy_" + System.nanoTime() + ".mp4";
        Files.write(new File(dir, name).toPath(), video);
        camera = ModuleRig.startCamera(dir, CAM);
        CameraDevice d = ModuleRig.bound(sdk);

        String url = d.buildDownloadUrl(name);
        LocalVideoProxy proxy = new LocalVideoProxy(url, new ProxyDownload.ProxyCallback() { });
        byte[] played;
        // The proxy takes the camera's download URL as the path after its own port on 127.0.0.1.
        try (InputStream in = new URL(String.format("http://127.0.0.1:%s/%s", proxy.getPort(), url)).openStream()) {
            played = in.readAllBytes();
        } finally {
            // Released in finally so its port is freed even when the read fails.
            proxy.release();
        }
        assertArrayEquals(video, played);
        // The cached copy is named by the MD5 hash of the download URL under the cache folder, and
        // must match the served bytes.
        assertArrayEquals("the copy the network player plays next time", video, Files.readAllBytes(new File(PathUtils.CACHE_DIR + StringUtils.md5hash(url)).toPath()));

        AtomicBoolean failed = new AtomicBoolean();
        ProxyDownload missing = new ProxyDownload(d.buildDownloadUrl("none_" + System.nanoTime() + ".mp4"), new ProxyDownload.ProxyCallback() {
            @Override
            public void onError() { failed.set(true); }
        });
        // The file does not exist on the camera, so the download reports through onError.
        ModuleRig.await(failed::get);
        missing.release();
        assertTrue(failed.get());

        camera.stop();
        // With the camera stopped, a settings request gets -1.
        assertEquals(-1, CommandSender.send(d, CommandType.DEV_GET_SETTINGS, null).faultNo);
    }
}
