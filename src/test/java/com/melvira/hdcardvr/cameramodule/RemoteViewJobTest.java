/*
 * Tests for the app's remote 4G viewing, run against a Moquette MQTT broker that each test starts
 * in process on ModuleRig.HOST. One test checks that a status published by a plain MQTT client
 * reaches the SDK's cloud service. One checks that the service starts with a user name and
 * password. One walks from the home screen's remote button to the live player saving a snapshot,
 * and the last checks that the player closes for an unknown device. startBroker has to run before
 * the cloud service or the camera connect, because it starts the listeners and sets the
 * dashcam.mqtt and javax.net.ssl system properties. tearDown clears those properties and stops
 * everything, so the next test starts from nothing.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.bz.vod.service.DeviceControlService;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.RemoteLiveQiniuPlayerActivity;
import com.cam.cre_app.R;
import com.melvira.hdcardvr.OpenPages;
import com.pili.pldroid.player.widget.PLVideoView;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Properties;

import standin.camera193.FourGCameraStandIn;

/** Remote 4G view over the MQTT broker: the cloud service hears a camera's status; the home's remote button opens a 4G camera's view. */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewJobTest {
    /**
     * Activities opened through pages.open are ended together by endAll in tearDown.
     */
    private final OpenPages pages = new OpenPages();

    /**
     * JUnit builds a new instance of the class for each test, so each test gets its own Server,
     * and tearDown calls stopServer on it after every test.
     */
    private final Server broker = new Server();
    /**
     * Only the remote-button test sets this; the other tests leave it null, so tearDown checks it
     * before stopping it.
     */
    private FourGCameraStandIn camera;

    @After
    public void tearDown() throws Exception {
        pages.endAll();
        if (camera != null) camera.stop();
        broker.stopServer();
        // The properties from startBroker are cleared so that a later test in the same JVM does
        // not read a broker host, port or trust store that no longer runs.
        System.clearProperty("dashcam.mqtt.host");
        System.clearProperty("dashcam.mqtt.port");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        ModuleRig.stopCamera(null);
    }

    @Test
    public void aStatusTheCameraPublishesReachesTheCloudService() throws Exception {
        ModuleRig.startSdk();
        startBroker();
        DeviceControlService vod = SdkManager.getInstance().vodService;

        // The user is an empty string and the password is null; the test expects 0 for a
        // successful start, and startBroker allows anonymous clients.
        assertEquals(0, vod.startCloudService("", null));
        assertTrue(vod.isCloudServiceStarted());
        // The camera side connects on the plain port 18830, while startBroker points the app at
        // the TLS port 18831.
        MqttClient cam = new MqttClient("tcp://" + ModuleRig.HOST + ":18830", "cam1", new MemoryPersistence());
        cam.connect();
        // The message is QoS 1 and not retained, so only clients already subscribed receive it;
        // that is why startCloudService runs first.
        cam.publish("device/status/dev1", "{\"status\":2}".getBytes(), 1, false);
        // The status for dev1 (the last part of the topic) is polled until it shows the 2 carried
        // in the JSON payload.
        ModuleRig.await(() -> vod.queryDeviceStatus(null, "dev1") == 2);
        cam.disconnect();

        // The status is checked again after the client disconnects, so it must outlast the
        // publisher's session.
        assertEquals(2, vod.queryDeviceStatus(null, "dev1"));
    }

    /** The user's cloud account signs in to the broker on its TLS port. */
    @Test
    public void theCloudAccountSignsInToTheBrokerOverTls() throws Exception {
        ModuleRig.startSdk();
        startBroker();
        DeviceControlService vod = SdkManager.getInstance().vodService;

        // startBroker sets no password file, so this test covers the TLS connect and the trust
        // store more than any check of these credentials.
        assertEquals(0, vod.startCloudService("driver7", "Pw-4471"));
        assertTrue(vod.isCloudServiceStarted());
    }

    /** From the home, the remote button asks the bound 4G camera to go live over the broker and opens its view; a snapshot is saved. */
    @Test
    public void theRemoteButtonOpensTheBoundCamerasRemoteViewWhichSavesASnapshot() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        sdk.connectionManager.stopAll(); // the home screens of earlier tests (never destroyed) would hear 2162690 too
        startBroker();
        // The bound device's key gives both the camera's MQTT identity and the last part of its
        // RTMP stream path.
        CameraDevice d = ModuleRig.bound(sdk);
        // start() returns the camera object, so it is kept in the field in the same step and
        // tearDown can stop it.
        camera = new FourGCameraStandIn("tcp://" + ModuleRig.HOST + ":18830", d.getDeviceKey(), "rtmp://" + ModuleRig.HOST + "/live/" + d.getDeviceKey()).start();
        // The phone is marked online before the home screen opens; the test then waits for the
        // remote label instead of expecting it at creation.
        ScreenRig.online();
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class)).get();
        TextView remote = main.findViewById(R.id.tv_jac_device_connect);
        // contentEquals compares the String resource with the CharSequence that getText returns,
        // which need not be a String.
        ModuleRig.await(() -> main.getString(R.string.jac_into_remote_device).contentEquals(remote.getText()));

        remote.performClick();
        // The start happens after the click returns, so peek (which leaves the intent in place) is
        // polled, and getNextStartedActivity then takes it.
        ModuleRig.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RemoteLiveQiniuPlayerActivity.class.getName(), open.getComponent().getClassName());
        // camera.live must already be true when the intent is out, so the go-live request over the
        // broker comes before the view opens.
        assertTrue("the camera went live", camera.live);

        // Robolectric records started activities but does not launch them, so the player is built
        // by hand from the captured intent.
        ActivityController<RemoteLiveQiniuPlayerActivity> c = Robolectric.buildActivity(RemoteLiveQiniuPlayerActivity.class, open).setup();
        PLVideoView video = c.get().findViewById(R.id.video_player_view);
        ModuleRig.await(video::isPlaying);
        // The snapshot is tapped only once the video plays and the waiting text is hidden.
        ModuleRig.await(() -> !c.get().findViewById(R.id.waitting_text).isShown());
        c.get().findViewById(R.id.menu_snapshot).performClick();
        View thumb = c.get().findViewById(R.id.capture_img_id);
        // The thumbnail's tag holds the saved path as a String; the test waits until it is set and
        // names an existing file.
        ModuleRig.await(() -> thumb.getTag() != null && new File((String) thumb.getTag()).isFile());
        File saved = new File((String) thumb.getTag());
        // The snapshot must land directly in PathUtils.getDirPath(d, 0) for this device.
        assertEquals(new File(PathUtils.getDirPath(d, 0)), saved.getParentFile());
        assertTrue(saved.length() > 0);
        // This controller was not opened through pages, so it is ended here by hand.
        c.pause().stop().destroy();
    }

    /** The remote view of a camera the phone no longer knows closes. */
    @Test
    public void theRemoteViewOfAnUnknownCameraCloses() {
        ModuleRig.startSdk();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RemoteLiveQiniuPlayerActivity.class)
                .putExtra("extra_uuid", "gone").putExtra("extra_bssid", "02:00:00:00:00:09");
        // Only create() runs: the check is that the screen finishes during creation when the uuid
        // "gone" matches no known device.
        ActivityController<RemoteLiveQiniuPlayerActivity> c = Robolectric.buildActivity(RemoteLiveQiniuPlayerActivity.class, i).create();
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    /**
     * Starts two listeners: plain 18830 for cameras, and TLS 18831 with a new self-signed RSA key
     * made by the JDK's keytool in a temporary JKS. The same file serves as the broker's keystore
     * and as the JVM-wide trust store, so clients in this JVM accept the broker's certificate.
     */
    private void startBroker() throws Exception {
        Properties p = new Properties();
        p.setProperty("port", "18830");
        p.setProperty("host", ModuleRig.HOST);
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false"); // the broker reports nothing off this machine
        // The app reaches the broker on its TLS port (18831), trusting the broker's key; the cameras on the plain one.
        File jks = File.createTempFile("broker", ".jks");
        // keytool reports an error for an existing empty keystore file, so the empty temp file is
        // deleted and only its unique name is kept.
        jks.delete();
        // The SAN ip entry lets a TLS client that checks the host against the certificate accept
        // the ModuleRig.HOST address; waitFor blocks until the keystore is written.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=" + ModuleRig.HOST,
                "-ext", "SAN=ip:" + ModuleRig.HOST, "-storetype", "JKS", "-keystore", jks.getPath(), "-storepass", "changeit", "-keypass", "changeit").start().waitFor();
        // deleteOnExit is called only after keytool has created the file again.
        jks.deleteOnExit();
        p.setProperty("ssl_port", "18831");
        p.setProperty("jks_path", jks.getPath());
        p.setProperty("key_store_password", "changeit");
        p.setProperty("key_manager_password", "changeit");
        // This trust store is the broker's own keystore file, so its self-signed key is trusted.
        System.setProperty("javax.net.ssl.trustStore", jks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        broker.startServer(new MemoryConfig(p));
        // The app's host and port are published only after startServer returns, so the app is
        // pointed at a broker that is already running.
        System.setProperty("dashcam.mqtt.host", ModuleRig.HOST);
        System.setProperty("dashcam.mqtt.port", "18831");
    }
}
