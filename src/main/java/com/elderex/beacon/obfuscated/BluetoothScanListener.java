package com.elderex.beacon.obfuscated;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.MainThread;

/**
 * Callbacks of this interface are meant to run on the main thread.
 */
@MainThread
public interface BluetoothScanListener {

    /**
     * Called when a device is found, with its scan record
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Called when scanning stops
     */
    void onScanStopped();
}
