/* Stand-in for FastBle's BleDevice (no registry serves FastBle): one remote device. */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * Wraps a BluetoothDevice; getName turns a SecurityException into null, unlike FastBle's.
 */
public class BleDevice {
    private final BluetoothDevice device;
    private int rssi;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() { return device; }

    public String getName() {
        try {
            return device == null ? null : device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getMac() { return device == null ? null : device.getAddress(); }

    public int getRssi() { return rssi; }

    public void setRssi(int rssi) { this.rssi = rssi; }
}
