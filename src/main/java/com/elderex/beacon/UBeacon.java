package com.elderex.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * A beacon seen in one advertisement. Beacons are equal when their uuid (ignoring case), major
 * and minor are.
 */
public class UBeacon implements Parcelable {
    private String proximityUuid;
    private int major;
    private int minor;
    private int txPower;
    private int measuredRssi;
    /**
     * The smoothed RSSI written back by the RssiSmoother, 0.0 while no average exists.
     */
    public double rssi = 0.0;
    private long lastSeen;
    private BluetoothDevice device;
    /**
     * fromScanData leaves these public fields at their defaults. Only the copy and Parcel
     * constructors fill them.
     */
    public int batteryLevel;
    public boolean meshEnabled;
    public boolean connectable;
    public int messageFormat;
    public byte[] scanData;

    private UBeacon() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected UBeacon(Parcel in) {
        proximityUuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        txPower = in.readInt();
        measuredRssi = in.readInt();
        rssi = in.readDouble();
        lastSeen = in.readLong();
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        batteryLevel = in.readInt();
        meshEnabled = in.readInt() != 0;
        connectable = in.readInt() != 0;
        messageFormat = in.readInt();
        scanData = in.createByteArray();
    }

    /**
     * The device and the scanData array are shared with the other beacon, not copied.
     */
    public UBeacon(UBeacon other) {
        proximityUuid = other.proximityUuid;
        major = other.major;
        minor = other.minor;
        txPower = other.txPower;
        measuredRssi = other.measuredRssi;
        rssi = other.rssi;
        lastSeen = other.lastSeen;
        device = other.device;
        batteryLevel = other.batteryLevel;
        meshEnabled = other.meshEnabled;
        connectable = other.connectable;
        messageFormat = other.messageFormat;
        scanData = other.scanData;
    }

    /**
     * Reads the iBeacon frame of an advertisement: the manufacturer data of Apple (0x004C) with
     * type 0x02 and length 0x15, then a 16 byte uuid, major and minor (big-endian) and the signed
     * tx power. Returns null when the record holds no such frame.
     */
    public static UBeacon fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device) {
        int i = 0;
        // Walks the advertising structures. Each is a length byte followed by that many bytes, and
        // a zero length ends the record.
        while (i < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            // A length of at least 26 covers the type, company id, subtype, length, uuid, major,
            // minor and tx bytes. The bounds check keeps index i + 26 inside the array.
            if (length >= 26 && i + length < scanRecord.length && (scanRecord[i + 1] & 0xFF) == 0xFF
                    && scanRecord[i + 2] == 0x4C && scanRecord[i + 3] == 0x00
                    && scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int j = 0; j < 16; j++) {
                    // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 form in lower-case
                    // hex.
                    if (j == 4 || j == 6 || j == 8 || j == 10) {
                        uuid.append('-');
                    }
                    uuid.append(String.format(Locale.US, "%02x", scanRecord[i + 6 + j] & 0xFF));
                }
                UBeacon beacon = new UBeacon();
                beacon.proximityUuid = uuid.toString();
                // Unsigned big-endian. For example, bytes 0x01 0x2C give 300.
                beacon.major = ((scanRecord[i + 22] & 0xFF) << 8) | (scanRecord[i + 23] & 0xFF);
                beacon.minor = ((scanRecord[i + 24] & 0xFF) << 8) | (scanRecord[i + 25] & 0xFF);
                // Kept signed. For example, byte 0xC5 gives -59.
                beacon.txPower = scanRecord[i + 26];
                beacon.measuredRssi = rssi;
                beacon.lastSeen = System.currentTimeMillis();
                beacon.device = device;
                // The whole record is stored, not just the iBeacon frame.
                beacon.scanData = scanRecord;
                return beacon;
            }
            // Skips the length byte and its data.
            i += length + 1;
        }
        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public double getRssi() {
        return rssi;
    }

    /**
     * Never null. It boxes the same value as getRssi.
     */
    public Double getAveragedRssi() {
        return Double.valueOf(rssi);
    }

    public int getMeasuredRssi() {
        return measuredRssi;
    }

    /**
     * Distance in metres from the smoothed RSSI (the raw one while there is no average) and the tx
     * power measured at 1 m; -1.0 when unknown.
     */
    public double getDistance() {
        // An rssi of 0.0 means no average exists yet, so the raw reading is used.
        double value = rssi == 0.0 ? measuredRssi : rssi;
        if (value == 0.0 || txPower == 0) {
            return -1.0;
        }
        // Both values are negative, so the ratio is positive. At -59 over -59 the ratio is 1.0,
        // giving about 1.01 m. At -50 over -59 the ratio is 0.847, giving about 0.19 m.
        double ratio = value / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    /**
     * 1 immediate (under 0.5 m), 2 near (up to 4 m), 3 far, 6 unknown.
     */
    public int getProximity() {
        double distance = getDistance();
        if (distance < 0) {
            return 6;
        }
        if (distance < 0.5) {
            return 1;
        }
        // Exactly 4.0 m still counts as near.
        return distance <= 4.0 ? 2 : 3;
    }

    public Date getLastSeen() {
        // Built anew on each call from wall-clock millis taken when the advertisement was parsed.
        return new Date(lastSeen);
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /**
     * The rotating part of a rotating advertisement: the low byte of the major, then the high
     * byte of the minor.
     */
    public int getCrc16() {
        // For major 0x1234 and minor 0x5678 this returns 0x3456.
        return ((major & 0xFF) << 8) | (minor >> 8);
    }

    public byte[] getScanData() {
        return scanData;
    }

    /**
     * No extended scan response layout is known, so there is none.
     */
    public boolean isScanResponseExtended() {
        return false;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean getMeshEnabled() {
        return meshEnabled;
    }

    public boolean getConnectable() {
        return connectable;
    }

    public int getMessageFormat() {
        return messageFormat;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UBeacon)) {
            return false;
        }
        UBeacon that = (UBeacon) other;
        // Advertisements from the same beacon are equal, so they share one smoother key in a
        // ranged region.
        return proximityUuid.equalsIgnoreCase(that.proximityUuid) && major == that.major && minor == that.minor;
    }

    @Override
    public int hashCode() {
        // Lower-casing with Locale.US keeps the hash consistent with the case-blind uuid
        // comparison in equals.
        return proximityUuid.toLowerCase(Locale.US).hashCode() * 31 * 31 + major * 31 + minor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor. Booleans are written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(proximityUuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(txPower);
        dest.writeInt(measuredRssi);
        dest.writeDouble(rssi);
        dest.writeLong(lastSeen);
        dest.writeParcelable(device, flags);
        dest.writeInt(batteryLevel);
        dest.writeInt(meshEnabled ? 1 : 0);
        dest.writeInt(connectable ? 1 : 0);
        dest.writeInt(messageFormat);
        dest.writeByteArray(scanData);
    }
}
