/*
 * Connects to the broker, sends camera commands and waits for the cameras' answers.
 * prepareCloudService builds the client once, and startCloudService connects it and subscribes to
 * every camera's status and command-result topics. Messages arriving on the client's callback
 * thread go through onMessage into three stores: the status map, the results map, and mqttPlayUrl.
 * Callers block on those stores: sendAndWait waits on the results map's monitor, and
 * requestPlayUrl waits on this object's monitor. Commands need startCloudService to have connected
 * first, because publish refuses to send while the client is disconnected.
 */
package com.bririrex.app.sdk.bz.vod.service;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.config.ApiKeys;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remote (4G) view and control of cameras through the cloud's MQTT broker: a camera publishes
 * its status on device/status/<id> and its stream address on device/zhibo/playUrl/<id>; commands
 * go to device/cmd/<id> as {"action":..,"from":..} and are answered on device/cmdRst/<id>;
 * device/awaken/<id> wakes a sleeping camera. The broker is the API server's host, TLS port 8883
 * (through the server-host setting).
 * Daily remote-view quota: maxPreviewCount sessions and maxPreviewMinutes minutes.
 */
public class DeviceControlService extends MessageDispatcher {
    private static final String TAG = "DeviceControlService";
    /** A camera's remote status changed (data: the device id). */
    public static final int MSG_STATUS = 1114120;
    /**
     * Sent when a stream address arrives; the data is the device id.
     */
    public static final int MSG_PLAY_URL = 1114121;

    public static int maxPreviewCount = 20;
    public static int maxPreviewMinutes = 40;
    /**
     * Computed once when the class loads, so 40 × 60 × 1000 = 2,400,000 ms; changing
     * maxPreviewMinutes later does not update it.
     */
    public static int maxPreviewTime = maxPreviewMinutes * 60 * 1000;
    public static int previewCount;
    public static int previewMinutes;
    public static int todayPreviewCount;
    public static int todayPreviewTime;
    /**
     * Five minutes in milliseconds (300,000).
     */
    public static int showDialogDelay = 5 * 60 * 1000;
    public static String carNumber = "";

    /**
     * Built once by prepareCloudService and stays null if building it failed.
     */
    public MqttClient mqttClient;
    /**
     * The last stream address accepted by onMessage; requestPlayUrl and resetConnectState clear
     * it.
     */
    public volatile String mqttPlayUrl;
    public volatile boolean online;
    /**
     * While true, resume does not restart the preview.
     */
    public volatile boolean cancelPreview;
    public volatile boolean connectCanceled;
    public volatile boolean shareStarted;
    /**
     * Set by connectDevice and startPreview and cleared by resetConnectState.
     */
    private volatile boolean running;
    /**
     * While true, checkUserAuth accepts a signed-in user without checking the broker.
     */
    private volatile boolean authCached;
    /**
     * The camera being previewed; onMessage forwards the ready event to the connection manager
     * only for this id.
     */
    private String playKey;
    /**
     * The device requestPlayUrl is waiting for; null lets a stream address from any device
     * through.
     */
    private String playUrlFor;
    /**
     * The broker user name, sent as "from" in commands and reused when startPreview reconnects.
     */
    private String clientUser = "";
    /**
     * Device id to last status, guarded by its own monitor.
     */
    private final Map<String, Integer> status = new HashMap<String, Integer>();
    /**
     * Device id to the latest command answer not yet taken; sendAndWait waits on this map as its
     * monitor.
     */
    private final Map<String, String> results = new HashMap<String, String>();

    /** ssl://<API server host>:8883. */
    public String brokerUri() {
        String host = "127.0.0.1";
        try {
            String api = Hosts.server(ApiKeys.apiServer());
            // A server URL with a scheme yields its host; a bare host name parses as a path with a
            // null host, so the loopback fallback stays.
            if (!StringUtils.isEmpty(api) && new URI(api).getHost() != null) host = new URI(api).getHost();
        } catch (Exception ignored) {
        }
        // The system properties dashcam.mqtt.host and dashcam.mqtt.port override the host and port
        // when set.
        return "ssl://" + System.getProperty("dashcam.mqtt.host", host) + ":" + Integer.getInteger("dashcam.mqtt.port", 8883);
    }

    public synchronized void prepareCloudService() {
        // Later calls do nothing once a client exists; after a failed build the next call tries
        // again.
        if (mqttClient != null) return;
        try {
            // The nanoTime suffix gives each client its own id, and memory persistence keeps
            // in-flight messages only in memory.
            mqttClient = new MqttClient(brokerUri(), "app_" + System.nanoTime(), new MemoryPersistence());
            mqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    // Nothing reconnects here; the next startCloudService call connects again.
                    online = false;
                    VLog.w(TAG, "broker lost: " + cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // The payload bytes are decoded with the platform's default charset.
                    onMessage(topic, new String(message.getPayload()));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
        } catch (MqttException e) {
            VLog.e(TAG, "mqtt client", e);
        }
    }

    /** Connects to the broker as the user's cloud account and listens for the cameras' answers. */
    public int startCloudService(String name, String password) {
        prepareCloudService();
        if (mqttClient == null) return -1;
        try {
            // Connects only when the client is not already connected; with a clean session the
            // broker drops earlier subscriptions, so they are made on every call.
            if (!mqttClient.isConnected()) {
                MqttConnectOptions o = new MqttConnectOptions();
                o.setCleanSession(true);
                o.setConnectionTimeout(5);
                if (!StringUtils.isEmpty(name)) o.setUserName(name);
                if (password != null) o.setPassword(password.toCharArray());
                mqttClient.connect(o);
            }
            // The user name is stored even when an existing connection was reused.
            clientUser = name == null ? "" : name;
            // The single-level wildcard "+" matches every device id.
            mqttClient.subscribe("device/status/+");
            mqttClient.subscribe("device/cmdRst/+");
            online = true;
            return 0;
        } catch (MqttException e) {
            VLog.e(TAG, "broker " + brokerUri(), e);
            online = false;
            return -1;
        }
    }

    /**
     * Asks the client itself rather than reading the online flag.
     */
    public boolean isCloudServiceStarted() { return mqttClient != null && mqttClient.isConnected(); }

    public boolean isConnected() { return isCloudServiceStarted(); }

    public boolean isRunning() { return running; }

    void onMessage(String topic, String payload) {
        // The id is the text after the last slash: "device/status/AB12" gives "AB12".
        String id = topic.substring(topic.lastIndexOf('/') + 1);
        if (topic.startsWith("device/zhibo/playUrl/")) {
            synchronized (this) {
                // A stream address is kept only when no device is awaited or it comes from the
                // awaited one; notifyAll wakes requestPlayUrl.
                if (playUrlFor == null || playUrlFor.equals(id)) {
                    mqttPlayUrl = payload;
                    notifyAll();
                }
            }
            // Listeners hear of every stream address, even one the filter above dropped.
            notifyMessage(MSG_PLAY_URL, id);
            // the preview is ready: the home opens the remote player on 2162690
            if (id.equals(playKey)) SdkManager.getInstance().connectionManager.notifyMessage(2162690, id);
        } else if (topic.startsWith("device/status/")) {
            int s;
            try {
                // {"status":2} gives 2, and a JSON object without the key gives 0.
                s = new JSONObject(payload).optInt("status", 0);
            } catch (Exception e) {
                // For non-JSON text, each non-digit becomes '0': "2a" gives 20, "-1" gives 1, and
                // blank text gives 0.
                s = payload.trim().isEmpty() ? 0 : Integer.parseInt(payload.trim().replaceAll("\\D", "0"));
            }
            synchronized (status) {
                // Only the latest status per device is kept.
                status.put(id, s);
            }
            notifyMessage(MSG_STATUS, id);
        } else if (topic.startsWith("device/cmdRst/")) {
            synchronized (results) {
                results.put(id, payload);
                // Wakes every waiting sendAndWait; each one rechecks for its own device id.
                results.notifyAll();
            }
        }
    }

    private boolean publish(String topic, String payload) {
        // Nothing is queued while disconnected; the caller just gets false.
        if (!isCloudServiceStarted()) return false;
        try {
            // QoS 1 (delivered at least once) and not retained on the broker.
            mqttClient.publish(topic, payload.getBytes(), 1, false);
            return true;
        } catch (MqttException e) {
            VLog.e(TAG, "publish " + topic, e);
            return false;
        }
    }

    private static String idOf(VodDevice d) { return d == null ? null : d.devUuid; }

    /** Sends an action and waits up to timeoutMs for the camera's answer; null when none came. */
    public String sendAndWait(String deviceId, String action, long timeoutMs) {
        // A null device from idOf ends here with no answer.
        if (deviceId == null) return null;
        synchronized (results) {
            // Drops any earlier unclaimed answer so that it is not taken as the answer to this
            // command.
            results.remove(deviceId);
        }
        JSONObject o = new JSONObject();
        try {
            // The payload looks like {"action":"switchCam","from":"<user>"}.
            o.put("action", action).put("from", clientUser);
        } catch (Exception ignored) {
        }
        if (!publish("device/cmd/" + deviceId, o.toString())) return null;
        // The deadline is absolute, so wake-ups for other devices shorten the wait: with 10000 ms
        // and a wake-up at 3000 ms, the loop waits about 7000 ms more.
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (results) {
            while (!results.containsKey(deviceId)) {
                long left = end - System.currentTimeMillis();
                // An answer that comes after the deadline stays in the map until the next command
                // to that device removes it.
                if (left <= 0) return null;
                try {
                    results.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            // Removing the answer means each answer is taken once.
            return results.remove(deviceId);
        }
    }

    private void sendAsync(final String deviceId, final String action, final RemoteCommandCallback cb, final long timeoutMs) {
        // Each command gets its own thread, so the callback runs on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isCloudServiceStarted()) {
                    // onError means the broker was down; onTimeOut covers both no answer and a
                    // failed publish.
                    if (cb != null) cb.onError();
                    return;
                }
                String r = sendAndWait(deviceId, action, timeoutMs);
                if (cb == null) return;
                if (r == null) cb.onTimeOut();
                else cb.onResponse(r);
            }
        }, "remote_cmd").start();
    }

    /** 0 when the camera answered "ok". */
    public int sendRemoteCmd(VodDevice device, String action) {
        String r = sendAndWait(idOf(device), action, 10000);
        // The answer is checked as a substring, not parsed.
        return r != null && r.contains("ok") ? 0 : -1;
    }

    public void switchRemoteCam(VodDevice device, RemoteCommandCallback cb) { sendAsync(idOf(device), "switchCam", cb, 10000); }

    public void switchRemoteCam(VodDevice device, RemoteCommandCallback cb, long timeoutMs) { sendAsync(idOf(device), "switchCam", cb, timeoutMs); }

    public int startRemoteStandby(VodDevice device, RemoteCommandCallback cb, long timeoutMs) {
        // Returns -1 without calling the callback; 0 means only that the command thread started.
        if (!isCloudServiceStarted()) return -1;
        sendAsync(idOf(device), "startStandBy", cb, timeoutMs);
        return 0;
    }

    public int stopRemoteVideo(VodDevice device) { return sendRemoteCmd(device, "stopLive"); }

    public int releaseShare(VodDevice device) {
        // Only local state changes; nothing is sent to the camera, and shareStarted is cleared
        // even for a null device.
        shareStarted = false;
        if (device != null) device.isShared = false;
        return device == null ? -1 : 0;
    }

    public int releaseShare(CameraDevice device) {
        shareStarted = false;
        return device == null ? -1 : 0;
    }

    /** The camera's last status (0 offline, 1 online, 2 standby, 3 parking / living); -1 unknown. */
    public int queryDeviceStatus(VodDevice device, String deviceId) {
        // An explicit deviceId takes precedence over the device's uuid.
        String id = deviceId != null ? deviceId : idOf(device);
        synchronized (status) {
            Integer s = status.get(id);
            return s == null ? -1 : s;
        }
    }

    /** The camera's status into its device (mqttStatus, isOnline); 0 when known (the remote view goes on only then), -1 when not. */
    public int queryDeviceState(VodDevice device, boolean refresh) {
        // The command's answer is discarded; the status is read only from the map, which
        // device/status messages fill.
        if (refresh) sendAndWait(idOf(device), "querryStatus", 5000);
        int s = queryDeviceStatus(device, null);
        if (s < 0 || device == null) return -1;
        device.mqttStatus = s;
        // Any known status above 0 counts as online, so standby (2) gives isOnline true.
        device.isOnline = s > 0;
        return 0;
    }

    public int queryShareState(VodDevice device) { return device != null && device.isShared ? 0 : -1; }

    /** Switches the camera to a mode (101 normal, 102 standby, 103 parking); 0 when it answered ok. */
    public int switchDeviceMode(String simCcid, String deviceId, int mode) {
        // For example, mode 102 sends the action "mode:102".
        String r = sendAndWait(deviceId, "mode:" + mode, 10000);
        return r != null && r.contains("ok") ? 0 : -1;
    }

    public void setAuthCached(boolean cached) { authCached = cached; }

    /** 0 when the user may control the camera: signed in and the cloud service up. */
    public int checkUserAuth(User user, String deviceId) {
        // The sign-in check comes first; -2 means signed in but the broker is down.
        if (user == null || !user.isLogon) return -1;
        if (authCached) return 0;
        return isCloudServiceStarted() ? 0 : -2;
    }

    public int connectDevice(CameraDevice device, int mode) {
        // Set even when the broker is down; the wake-up is published only while connected.
        running = true;
        int r = isCloudServiceStarted() ? 0 : -1;
        if (device != null) publish("device/awaken/" + device.uuid, "1");
        return r;
    }

    public int connectRemotePreview() { return isCloudServiceStarted() ? 0 : -1; }

    public void setPlayKey(String key) { playKey = key; }

    /** The camera's 4G device (vodDevice, also mqttDevice): on the broker it goes by the camera's key. */
    public VodDevice attach(CameraDevice d) {
        // Builds the 4G device once and assigns the same object to both fields.
        if (d.vodDevice == null) d.vodDevice = d.mqttDevice = new VodDevice(d.getDeviceKey());
        d.vodDevice.deviceCId = d.deviceId = d.getDeviceKey();
        return d.vodDevice;
    }

    /**
     * Subscribes to the bound camera's stream address and asks it to go live; 0 when sent. From the home's
     * remote button the cloud service starts here, with the bound camera (its 4G device attached) as the key.
     */
    public int startPreview() {
        // Reconnects with the stored user name and no password.
        if (!isCloudServiceStarted()) startCloudService(clientUser, null);
        List<CameraDevice> bound = SdkManager.getInstance().devMgr.getDevices();
        // Picks the first bound camera only when no key has been set.
        if (playKey == null && !bound.isEmpty()) playKey = attach(bound.get(0)).devUuid;
        if (!isCloudServiceStarted() || playKey == null) return -1;
        try {
            mqttClient.subscribe("device/zhibo/playUrl/" + playKey);
        } catch (MqttException e) {
            return -1;
        }
        running = true;
        // Unlike sendAndWait, this payload carries no "from".
        return publish("device/cmd/" + playKey, "{\"action\":\"startLive\"}") ? 0 : -1;
    }

    public void resume() {
        if (!cancelPreview) startPreview();
    }

    /** Asks for the stream address and waits up to 10 s for it. */
    public String requestPlayUrl(String deviceId) {
        // Cleared before any check, so an old address is never returned.
        mqttPlayUrl = null;
        if (!isCloudServiceStarted()) return null;
        playUrlFor = deviceId;
        try {
            mqttClient.subscribe("device/zhibo/playUrl/" + deviceId);
        } catch (MqttException e) {
            playUrlFor = null;
            return null;
        }
        // A failed publish is not checked here; the wait below then times out after 10 s.
        publish("device/cmd/" + deviceId, "{\"action\":\"startLive\"}");
        long end = System.currentTimeMillis() + 10000;
        String url;
        synchronized (this) {
            while (mqttPlayUrl == null && System.currentTimeMillis() < end) {
                try {
                    // The minimum of 1 ms keeps wait(0) from waiting forever.
                    wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
            url = mqttPlayUrl;
            // Cleared under the lock so that stream addresses from any device are accepted again.
            playUrlFor = null;
        }
        return url;
    }

    public void resetConnectState() {
        // cancelPreview and playKey keep their values.
        connectCanceled = false;
        running = false;
        mqttPlayUrl = null;
    }
}
