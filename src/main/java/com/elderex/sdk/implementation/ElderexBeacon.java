package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.beacon.UBeacon;

/**
 * This class wraps a native beacon object detected by the device.
 * Please note that it is not a model object for a ElderexRegion but for a beacon that
 * the device can detect.
 * This class implements the companion ElderexBeacon API interface and extends the UBeacon class
 * of the beacon module.
 */
public class ElderexBeacon extends UBeacon implements Parcelable, com.elderex.sdk.ElderexBeacon {
    // Android boilerplates
    protected ElderexBeacon(Parcel in) {
        // The superclass state is read first, so this order must mirror writeToParcel exactly.
        super(in);
        rawProximity = in.readInt();
        distance = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the superclass fields first, then rawProximity and distance. The Parcel constructor
     * reads them back in the same order.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.rawProximity);
        dest.writeDouble(this.distance);
    }

    public static final Creator<ElderexBeacon> CREATOR = new Creator<ElderexBeacon>() {
        @Override
        public ElderexBeacon createFromParcel(Parcel in) {
            return new ElderexBeacon(in);
        }

        @Override
        public ElderexBeacon[] newArray(int size) {
            return new ElderexBeacon[size];
        }
    };

    /**
     * The raw proximity, -1 while it is not known.
     */
    public int rawProximity = -1;
    /**
     * Cache the last measured distance to the beacon.
     */
    public double distance = -1.0;

    /**
     * Wraps a detected beacon. rawProximity starts at -1 (unknown) and distance is taken from the
     * beacon as it is now.
     */
    public ElderexBeacon(UBeacon uBeacon) {
        super(uBeacon);
        // The raw proximity starts unknown; the distance is taken from the detected beacon.
        this.rawProximity = -1;
        this.distance = uBeacon.getDistance();
    }

}
