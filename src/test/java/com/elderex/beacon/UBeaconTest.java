package com.elderex.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UBeaconTest {
    /** The lobby beacon's UUID in the example data. */
    public static final String UUID = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";

    /**
     * An advertisement: the flags, then an iBeacon frame.
     */
    public static byte[] frame(String uuid, int major, int minor, int txPower) {
        // The UUID bytes go at offsets 9 to 24, then major and minor big-endian, then the signed
        // tx power as the last byte.
        byte[] record = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, (byte) txPower};
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Two hex digits per byte; an upper-case UUID parses the same, as parsesBeaconFrame
            // relies on.
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return record;
    }

    @Test
    public void parsesBeaconFrame() {
        // The UUID comes back lower-case whatever case was advertised.
        UBeacon beacon = UBeacon.fromScanData(frame(UUID.toUpperCase(), 0x1234, 0xABCD, -59), -70, null);
        assertEquals(UUID, beacon.getProximityUuid());
        assertEquals(0x1234, beacon.getMajor());
        assertEquals(0xABCD, beacon.getMinor());
        assertEquals(-59, beacon.getTxPower());
        assertEquals(-70, beacon.getMeasuredRssi());
        assertEquals(0x34AB, beacon.getCrc16());
        // same beacon whatever the signal
        assertEquals(beacon, UBeacon.fromScanData(frame(UUID, 0x1234, 0xABCD, -59), -90, null));
        assertEquals(beacon.hashCode(), UBeacon.fromScanData(frame(UUID, 0x1234, 0xABCD, -59), -90, null).hashCode());

        byte[] otherCompany = frame(UUID, 1, 2, -59);
        // Changing byte 5 alone makes the frame unrecognized, so fromScanData returns null; a
        // truncated record does too.
        otherCompany[5] = 0x06;
        assertNull(UBeacon.fromScanData(otherCompany, -70, null));
        assertNull(UBeacon.fromScanData(new byte[] {2, 1, 6, 0, 0}, -70, null));
    }

    @Test
    public void distanceAndProximityFollowTheSmoothedRssi() {
        UBeacon beacon = UBeacon.fromScanData(frame(UUID, 1, 2, -59), -59, null);
        // With the RSSI equal to the tx power the distance is about 1.011 and the proximity 2; the
        // lines below pin -50 and -75.
        assertEquals(1.011, beacon.getDistance(), 0.001);
        assertEquals(2, beacon.getProximity());
        beacon.rssi = -50.0;
        assertEquals(0.19, beacon.getDistance(), 0.01);
        assertEquals(1, beacon.getProximity());
        beacon.rssi = -75.0;
        assertEquals(3, beacon.getProximity());

        // An RSSI of 0 counts as no reading: distance -1 and proximity 6.
        UBeacon silent = UBeacon.fromScanData(frame(UUID, 1, 2, -59), 0, null);
        assertEquals(-1.0, silent.getDistance(), 0.0);
        assertEquals(6, silent.getProximity());
    }

    @Test
    public void regionMatchesByUuidMajorMinor() {
        UBeacon beacon = UBeacon.fromScanData(frame(UUID, 1, 2, -59), -59, null);
        // The UUID match ignores case, and a null major or minor matches any value.
        assertTrue(new Region("a", UUID.toUpperCase(), null, null).matchesBeacon(beacon));
        assertTrue(new Region("b", UUID, 1, 2).matchesBeacon(beacon));
        assertFalse(new Region("c", UUID, 1, 3).matchesBeacon(beacon));
        assertFalse(new Region("d", "1" + UUID.substring(1), null, null).matchesBeacon(beacon));
        // Regions with the same unique id are equal whatever else differs.
        assertEquals(new Region("a", null, 5, null), new Region("a", UUID, null, null));
    }

    @Test
    public void parcelReadsWhatWasWritten() {
        UBeacon beacon = UBeacon.fromScanData(frame(UUID, 1, 2, -59), -70, null);
        beacon.rssi = -66.5;
        Parcel parcel = Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        UBeacon copy = new UBeacon(parcel);
        // Nothing is left unread: the constructor reads exactly what writeToParcel wrote, the
        // smoothed RSSI included.
        assertEquals(0, parcel.dataAvail());
        assertEquals(beacon, copy);
        assertEquals(-66.5, copy.getRssi(), 0.0);
        assertEquals(beacon.getLastSeen(), copy.getLastSeen());
        assertEquals(-59, copy.getTxPower());
    }
}
