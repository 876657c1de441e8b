// Stand-in for a 4G camera of program B's camera module on the cloud's MQTT broker (Moquette in the tests): a
// plain replacement of the device that listens on device/cmd/<id> and answers from its own state. startLive
// sets it live and publishes its status (3, living) on device/status/<id> and its stream address on
// device/zhibo/playUrl/<id>; stopLive ends it; every command's result goes to device/cmdRst/<id>.
//
//   new FourGCameraStandIn("tcp://127.0.0.1:1883", "<camera key>", "rtmp://127.0.0.1/live/<camera key>").start()
package standin.camera193;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FourGCameraStandIn implements MqttCallback {
    final String id;
    final String streamUrl;
    final MqttClient client;
    /** Streaming since a startLive (until stopLive). */
    public volatile boolean live;

    public FourGCameraStandIn(String broker, String id, String streamUrl) throws MqttException {
        this.id = id;
        this.streamUrl = streamUrl;
        client = new MqttClient(broker, "cam_" + id, new MemoryPersistence());
        client.setCallback(this);
    }

    public FourGCameraStandIn start() throws MqttException {
        client.connect();
        client.subscribe("device/cmd/" + id);
        publish("device/status/" + id, "{\"status\":1}");
        return this;
    }

    public void stop() throws MqttException {
        // Bounded: a plain disconnect waits for ever when the broker drops the connection meanwhile.
        if (client.isConnected()) client.disconnectForcibly(1000, 1000);
        client.close();
    }

    void publish(String topic, String payload) throws MqttException {
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        String action = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)).optString("action");
        if ("startLive".equals(action)) live = true;
        else if ("stopLive".equals(action)) live = false;
        publish("device/status/" + id, "{\"status\":" + (live ? 3 : 1) + "}");
        if (live && "startLive".equals(action)) publish("device/zhibo/playUrl/" + id, streamUrl);
        publish("device/cmdRst/" + id, new JSONObject().put("action", action).put("result", 0).toString());
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
