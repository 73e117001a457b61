/*
 * An event for a beacon region that also carries the beacon detected with it, which may be null.
 * The region is kept twice, in its own field and in the inherited area field, and the public
 * constructor points both at the same object. Parceling writes region, beacon, kind, area,
 * notification, rule and timestamp in that order, and the Parcel constructor reads them back in
 * the same order.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.sdk.ElderexNotification;

import java.util.Date;

/**
 * An event fired for a BeaconRegion, carrying the detected beacon when there is one.
 */
public class ElderexBeaconRegionEvent extends ElderexEvent implements Parcelable, com.elderex.sdk.ElderexBeaconRegionEvent {

    /**
     * Parceled on its own, separately from area, so after a Parcel round trip region and area are
     * two distinct objects with equal contents.
     */
    ElderexBeaconRegion region;

    @Override
    public com.elderex.sdk.ElderexBeaconRegion beaconRegion() { return this.region; }

    /**
     * The ElderexBeacon object that has been detected in the same time
     * that the ElderexBeaconRegionEvent object was fired.
     */
    ElderexBeacon beacon;

    /**
     * May return null when the event was fired without a beacon; callers must handle that case.
     */
    @Override
    public com.elderex.sdk.ElderexBeacon beacon() { return this.beacon; }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here must match the reads in the Parcel constructor, or every later
     * field is read from the wrong slot.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.region, flags);
        dest.writeParcelable(this.beacon, flags);
        dest.writeInt(this.kind);
        dest.writeParcelable(this.area, flags);
        dest.writeParcelable(this.notification, flags);
        dest.writeParcelable(this.rule, flags);
        // Date is Serializable, so the timestamp goes through writeSerializable rather than a
        // Parcelable write.
        dest.writeSerializable(timestamp);
    }

    protected ElderexBeaconRegionEvent(Parcel in) {
        this.region = in.readParcelable(ElderexBeaconRegion.class.getClassLoader());
        this.beacon = in.readParcelable(ElderexBeacon.class.getClassLoader());
        this.kind = in.readInt();
        this.area = in.readParcelable(ElderexArea.class.getClassLoader());
        this.notification = in.readParcelable(ElderexNotification.class.getClassLoader());
        this.rule = in.readParcelable(ElderexRule.class.getClassLoader());
        this.timestamp = (Date)in.readSerializable();
    }

    public static final Creator<ElderexBeaconRegionEvent> CREATOR = new Creator<ElderexBeaconRegionEvent>() {
        @Override
        public ElderexBeaconRegionEvent createFromParcel(Parcel in) {
            return new ElderexBeaconRegionEvent(in);
        }

        @Override
        public ElderexBeaconRegionEvent[] newArray(int size) {
            return new ElderexBeaconRegionEvent[size];
        }
    };

    /**
     * Sets both area and region to the same region, and stamps the event with the current time.
     */
    public ElderexBeaconRegionEvent(int kind, ElderexBeaconRegion region, ElderexRule rule, ElderexBeacon beacon, ElderexNotification notification) {
        this.kind = kind;
        this.area = region;
        this.rule = rule;
        this.region = region;
        this.beacon = beacon;
        this.notification = notification;
        this.timestamp = new Date();
    }
}
