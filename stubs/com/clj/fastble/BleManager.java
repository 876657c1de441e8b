/*
 * Stand-in for FastBle (com.clj.fastble), which no registry serves: the Bluetooth LE link to a
 * device. Only the members the project calls. No radio is used: connect() opens a link to the
 * device of that address at once, notifications and MTU requests succeed, each write is
 * acknowledged, and the device answers nothing by itself (see BleManager#deliver for a test or a
 * device stand-in to answer through the notify callback).
 */
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BleDevice> connected = new LinkedHashMap<>();
    private final Map<String, BleGattCallback> gattCallbacks = new LinkedHashMap<>();
    private final Map<String, BleNotifyCallback> notifyCallbacks = new LinkedHashMap<>();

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
                if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
                    callback.onConnectFail(new BleDevice(null), new BleException(BleException.ERROR_CODE_OTHER, "no such device: " + mac));
                    return;
                }
                BluetoothDevice remote = adapter.getRemoteDevice(mac);
                BleDevice device = new BleDevice(remote);
                connected.put(mac, device);
                gattCallbacks.put(mac, callback);
                callback.onConnectSuccess(device, null, 0);
            }
        });
    }

    public void disconnect(BleDevice device) {
        if (device == null) return;
        String mac = device.getMac();
        connected.remove(mac);
        notifyCallbacks.remove(mac);
        BleGattCallback callback = gattCallbacks.remove(mac);
        if (callback != null) callback.onDisConnected(true, device, null, 0);
    }

    public void notify(final BleDevice device, String serviceUuid, String characteristicUuid, final BleNotifyCallback callback) {
        handler.post(new Runnable() {
            @Override public void run() {
                if (!isConnected(device)) {
                    callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "not connected"));
                    return;
                }
                notifyCallbacks.put(device.getMac(), callback);
                callback.onNotifySuccess();
            }
        });
    }

    public void setMtu(final BleDevice device, final int mtu, final BleMtuChangedCallback callback) {
        handler.post(new Runnable() {
            @Override public void run() {
                if (isConnected(device)) callback.onMtuChanged(mtu);
                else callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_OTHER, "not connected"));
            }
        });
    }

    public void write(final BleDevice device, String serviceUuid, String characteristicUuid, final byte[] data,
                      boolean split, final BleWriteCallback callback) {
        handler.post(new Runnable() {
            @Override public void run() {
                if (isConnected(device)) callback.onWriteSuccess(1, 1, data);
                else callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "not connected"));
            }
        });
    }

    /** What the device at mac sends: handed to the notify callback registered for it. */
    public void deliver(String mac, byte[] data) {
        BleNotifyCallback callback = notifyCallbacks.get(mac);
        if (callback != null) callback.onCharacteristicChanged(data);
    }
}
