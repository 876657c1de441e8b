/*
 * Stand-in for a Bluetooth LE e-dog (a speed-camera detector advertised as "BLE_DOG"), the device
 * that DeviceUpgradeEntryFragment upgrades (see README, "Stand-ins"). No radio: it is reached
 * through the FastBle stand-in (com.clj.fastble.BleManager) once powered on. Its GATT table is one
 * vendor service with a notify and a write characteristic. It speaks the framed protocol that the
 * fragment writes (0x7E, message id, 2-byte length, body, 2-byte sum of id, length and body, 0x7E)
 * and answers from its own state: its firmware and data versions and the data file it receives.
 *   0x01 bind (phone MAC + the app's key)  -> 0x81 MAC, firmware version, data version
 *   0x02 query (bound)                     -> 0x82 the same
 *   0x04 upgrade from, to, size, sum       -> 0x84 result (0 ready, 1 version mismatch, 2 no space,
 *                                             3 not ready), then 0x85 from, to, offset, length
 *   0x05 from, to, size, offset, length, data -> 0x85 for the next piece, or once whole 0x86
 *                                             from, to, result (0 ok: the file becomes its data
 *                                             and "to" its data version; 1 checksum failed)
 * Under Robolectric the phone's radio is the test's: it hands the scanner the device (named
 * getName()) and lists services() on the GATT connection that BleManager opens.
 */
package standin.edog;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class EDogStandIn {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final byte[] BIND_KEY = {0x54, 0x67, 0x42, 0x74, 0x44, 0x6F, 0x67, 0x30, 0x30, 0x32};
    private static final int CAPACITY = 1 << 20;
    private static final int PIECE = 128;
    private static final Map<String, EDogStandIn> IN_RANGE = new ConcurrentHashMap<>();

    private final String mac;
    private final int firmwareVersion;
    private int dataVersion;
    private byte[] data = new byte[0];
    private boolean bound;
    private int[] upgrade; // from, to, size, sum while a file comes in
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private Consumer<byte[]> notifications;

    public EDogStandIn(String mac, int firmwareVersion, int dataVersion) {
        this.mac = mac;
        this.firmwareVersion = firmwareVersion;
        this.dataVersion = dataVersion;
    }

    /** The powered-on device at that address, or null. */
    public static EDogStandIn inRange(String mac) {
        return mac == null ? null : IN_RANGE.get(mac);
    }

    public void powerOn() {
        IN_RANGE.put(mac, this);
    }

    public void powerOff() {
        IN_RANGE.remove(mac);
        disconnected();
    }

    public String getName() {
        return "BLE_DOG";
    }

    public List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return Collections.singletonList(service);
    }

    public synchronized int dataVersion() {
        return dataVersion;
    }

    public synchronized byte[] data() {
        return data.clone();
    }

    /** Notifications on, for the connected phone (null: off). */
    public synchronized void subscribe(Consumer<byte[]> sink) {
        notifications = sink;
    }

    /** The link dropped: the binding and a file half received are gone. */
    public synchronized void disconnected() {
        notifications = null;
        bound = false;
        upgrade = null;
        incoming.reset();
    }

    /** What the phone writes to the write characteristic: frames, whole or in parts. */
    public synchronized void write(byte[] bytes) {
        incoming.write(bytes, 0, bytes.length);
        byte[] buffer = incoming.toByteArray();
        int index = 0;
        while (true) {
            while (index < buffer.length && buffer[index] != 0x7E) index++;
            if (buffer.length - index < 7) break;
            int length = u16(buffer, index + 2);
            int end = index + 7 + length;
            if (end > buffer.length) break;
            if (buffer[end - 1] != 0x7E || sum(buffer, index + 1, index + 4 + length) != u16(buffer, index + 4 + length)) {
                index++;
                continue;
            }
            handle(buffer[index + 1] & 0xFF, Arrays.copyOfRange(buffer, index + 4, index + 4 + length));
            index = end;
        }
        incoming.reset();
        incoming.write(buffer, index, buffer.length - index);
    }

    private void handle(int id, byte[] body) {
        if (id == 0x01 && body.length == 16 && Arrays.equals(Arrays.copyOfRange(body, 6, 16), BIND_KEY)) {
            bound = true;
            send(0x81, versions());
        } else if (id == 0x02 && bound) {
            send(0x82, versions());
        } else if (id == 0x04 && body.length >= 10) {
            int from = u16(body, 0), to = u16(body, 2), size = u32(body, 4), sum = u16(body, 8);
            int result = !bound ? 3 : from != dataVersion ? 1 : size <= 0 || size > CAPACITY ? 2 : 0;
            byte[] answer = new byte[3];
            answer[0] = (byte) result;
            put16(answer, 1, dataVersion);
            send(0x84, answer);
            if (result != 0) return;
            upgrade = new int[] {from, to, size, sum};
            received.reset();
            askForPiece();
        } else if (id == 0x05 && upgrade != null && body.length >= 14) {
            int offset = u32(body, 8), length = u16(body, 12);
            if (offset == received.size() && body.length >= 14 + length) received.write(body, 14, length);
            if (received.size() < upgrade[2]) {
                askForPiece();
                return;
            }
            byte[] file = received.toByteArray();
            boolean good = sum(file, 0, file.length) == upgrade[3];
            byte[] answer = new byte[5];
            put16(answer, 0, upgrade[0]);
            put16(answer, 2, upgrade[1]);
            answer[4] = (byte) (good ? 0 : 1);
            if (good) {
                data = file;
                dataVersion = upgrade[1];
            }
            upgrade = null;
            send(0x86, answer);
        }
    }

    private void askForPiece() {
        byte[] body = new byte[10];
        put16(body, 0, upgrade[0]);
        put16(body, 2, upgrade[1]);
        put32(body, 4, received.size());
        put16(body, 8, Math.min(PIECE, upgrade[2] - received.size()));
        send(0x85, body);
    }

    private byte[] versions() {
        byte[] body = new byte[10];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6 && i < parts.length; i++) body[i] = (byte) Integer.parseInt(parts[i], 16);
        put16(body, 6, firmwareVersion);
        put16(body, 8, dataVersion);
        return body;
    }

    private void send(int id, byte[] body) {
        byte[] frame = new byte[body.length + 7];
        frame[0] = 0x7E;
        frame[1] = (byte) id;
        put16(frame, 2, body.length);
        System.arraycopy(body, 0, frame, 4, body.length);
        put16(frame, 4 + body.length, sum(frame, 1, 4 + body.length));
        frame[frame.length - 1] = 0x7E;
        if (notifications != null) notifications.accept(frame);
    }

    private static int sum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) sum = (sum + (bytes[i] & 0xFF)) & 0xFFFF;
        return sum;
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    private static int u32(byte[] b, int i) {
        return (u16(b, i) << 16) | u16(b, i + 2);
    }

    private static void put16(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 8);
        b[i + 1] = (byte) v;
    }

    private static void put32(byte[] b, int i, int v) {
        put16(b, i, v >>> 16);
        put16(b, i + 2, v);
    }
}
