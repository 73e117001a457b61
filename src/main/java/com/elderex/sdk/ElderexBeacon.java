/*
 * A read-only, parcelable view of a detected beacon: its identifiers, transmit power and signal
 * strength, proximity and distance estimates, last sighting, Bluetooth device and battery level.
 */
package com.elderex.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcelable;

import java.util.Date;

public interface ElderexBeacon extends Parcelable {

    /**
     * Proximity levels run from 1 for immediate to 6 for unknown; ElderexRule.Antecedant repeats
     * these numbers and adds 7.
     */
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;
    public static final int PROXIMITY_MEDIUM_FAR = 4;
    public static final int PROXIMITY_HIGH_FAR = 5;
    public static final int PROXIMITY_UNKNOWN = 6;

    public String getProximityUuid();

    public int getMajor();

    public int getMinor();

    public int getTxPower();

    public double getRssi();

    public int getProximity();

    public double getDistance();

    public Date getLastSeen();

    public BluetoothDevice getBluetoothDevice();

    public int getBatteryLevel();

}
