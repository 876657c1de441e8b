/*
 * Stand-in for FastBle (com.clj.fastble), which no registry serves: the Bluetooth LE link to a
 * device. Only the members the project calls. No radio of its own: connect() links to the
 * powered-on device stand-in of that address (standin.edog.EDogStandIn), hands on the GATT
 * connection that Android gives for it with its services discovered, and fails when no such
 * device is in range; notify() subscribes to the device's notifications, write() hands the bytes
 * to the device, and MTU requests succeed.
 */
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.edog.EDogStandIn;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BleDevice> connected = new LinkedHashMap<>();
    private final Map<String, BleGattCallback> gattCallbacks = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.enable();
    }

    public List<BleDevice> getAllConnectedDevice() {
        return new ArrayList<>(connected.values());
    }

    public boolean isConnected(BleDevice device) {
        return device != null && connected.containsKey(device.getMac());
    }

    public void connect(final String mac, final BleGattCallback callback) {
        callback.onStartConnect();
        handler.post(new Runnable() {
            @Override public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac) || EDogStandIn.inRange(mac) == null) {
                    callback.onConnectFail(new BleDevice(null), new BleException(BleException.ERROR_CODE_OTHER, "no such device: " + mac));
                    return;
                }
                final BleDevice device = new BleDevice(adapter.getRemoteDevice(mac));
                final BluetoothGatt[] link = new BluetoothGatt[1];
                link[0] = device.getDevice().connectGatt(null, false, new BluetoothGattCallback() {
                    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        connected.put(mac, device);
                        gattCallbacks.put(mac, callback);
                        callback.onConnectSuccess(device, gatt, status);
                    }
                });
                if (link[0] == null || !link[0].discoverServices()) {
                    callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_GATT, "no services discovered: " + mac));
                }
            }
        });
    }

    public void disconnect(BleDevice device) {
        if (device == null) return;
        String mac = device.getMac();
        connected.remove(mac);
        EDogStandIn peer = EDogStandIn.inRange(mac);
        if (peer != null) peer.disconnected();
        BleGattCallback callback = gattCallbacks.remove(mac);
        if (callback != null) callback.onDisConnected(true, device, null, 0);
    }

    public void notify(final BleDevice device, String serviceUuid, String characteristicUuid, final BleNotifyCallback callback) {
        handler.post(new Runnable() {
            @Override public void run() {
                EDogStandIn peer = isConnected(device) ? EDogStandIn.inRange(device.getMac()) : null;
                if (peer == null) {
                    callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "not connected"));
                    return;
                }
                peer.subscribe(data -> handler.post(() -> callback.onCharacteristicChanged(data)));
                callback.onNotifySuccess();
            }
        });
    }

    public void setMtu(final BleDevice device, final int mtu, final BleMtuChangedCallback callback) {
        handler.post(new Runnable() {
            @Override public void run() {
                // Echoes the requested size without asking the device, whereas FastBle reports the
                // MTU that the link actually agreed.
                if (isConnected(device)) callback.onMtuChanged(mtu);
                else callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_OTHER, "not connected"));
            }
        });
    }

    public void write(final BleDevice device, String serviceUuid, String characteristicUuid, final byte[] data,
                      boolean split, final BleWriteCallback callback) {
        handler.post(new Runnable() {
            @Override public void run() {
                EDogStandIn peer = isConnected(device) ? EDogStandIn.inRange(device.getMac()) : null;
                if (peer == null) {
                    callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "not connected"));
                    return;
                }
                // Success is reported as one packet of one before the bytes reach the device,
                // whatever split says, unlike FastBle, which splits the data into packets and
                // reports each one.
                callback.onWriteSuccess(1, 1, data);
                peer.write(data);
            }
        });
    }
}
