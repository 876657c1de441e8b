package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.vod.service.DeviceControlService;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/** Remote 4G view: the module's cloud service hears a camera's status over the MQTT broker. */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewJobTest {
    private final Server broker = new Server();

    @After
    public void tearDown() {
        broker.stopServer();
        System.clearProperty("dashcam.mqtt.host");
        System.clearProperty("dashcam.mqtt.port");
        ModuleRig.stopCamera(null);
    }

    @Test
    public void aStatusTheCameraPublishesReachesTheCloudService() throws Exception {
        ModuleRig.startSdk();
        Properties p = new Properties();
        p.setProperty("port", "18830");
        p.setProperty("host", ModuleRig.HOST);
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false"); // the broker reports nothing off this machine
        broker.startServer(new MemoryConfig(p));
        System.setProperty("dashcam.mqtt.host", ModuleRig.HOST);
        System.setProperty("dashcam.mqtt.port", "18830");
        DeviceControlService vod = SdkManager.getInstance().vodService;

        assertEquals(0, vod.startCloudService("", null));
        assertTrue(vod.isCloudServiceStarted());
        MqttClient cam = new MqttClient("tcp://" + ModuleRig.HOST + ":18830", "cam1", new MemoryPersistence());
        cam.connect();
        cam.publish("device/status/dev1", "{\"status\":2}".getBytes(), 1, false);
        ModuleRig.await(() -> vod.queryDeviceStatus(null, "dev1") == 2);
        cam.disconnect();

        assertEquals(2, vod.queryDeviceStatus(null, "dev1"));
    }
}
