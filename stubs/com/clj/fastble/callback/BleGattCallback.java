/* Stand-in for FastBle's BleGattCallback (no registry serves FastBle). */
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * Connection events to implement: start, failure, success, disconnect.
 */
public abstract class BleGattCallback extends BleBaseCallback {
    public abstract void onStartConnect();
    public abstract void onConnectFail(BleDevice device, BleException exception);
    public abstract void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status);
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
