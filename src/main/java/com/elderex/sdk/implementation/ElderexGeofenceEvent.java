/*
 * An event fired for a geofence, keeping the geofence both in its own field and in the inherited
 * area field. Of its two constructors, the one without a rule leaves the rule null. Parceling
 * writes geofence, kind, area, notification, rule and timestamp in that order, and the Parcel
 * constructor reads them back in the same order.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.sdk.ElderexNotification;

import java.util.Date;

/**
 * An event fired for a Geofence.
 */
public class ElderexGeofenceEvent extends ElderexEvent implements Parcelable, com.elderex.sdk.ElderexGeofenceEvent {
    @Override
    public ElderexGeofence geofence() { return geofence; };
    private ElderexGeofence geofence;

    /**
     * Parcelable stuff.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in the same order as the reads in the Parcel constructor.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.geofence, flags);
        dest.writeInt(this.kind);
        dest.writeParcelable(this.area, flags);
        dest.writeParcelable(this.notification, flags);
        dest.writeParcelable(this.rule, flags);
        dest.writeSerializable(this.timestamp);
    }

    /**
     * Leaves rule null, so rule() returns null and eventCount asks the area to count with a null
     * rule.
     */
    public ElderexGeofenceEvent(int kind, ElderexGeofence region, ElderexNotification notification) {
        this.kind = kind;
        this.area = region;
        this.geofence = region;
        this.notification = notification;
        this.timestamp = new Date();
    }
    /**
     * Same as the constructor above, but also records the rule that produced the event.
     */
    public ElderexGeofenceEvent(int kind, ElderexGeofence region, ElderexRule rule, ElderexNotification notification) {
        this.kind = kind;
        this.area = region;
        this.rule = rule;
        this.geofence = region;
        this.notification = notification;
        this.timestamp = new Date();
    }

    protected ElderexGeofenceEvent(Parcel in) {
        // Each readParcelable creates a new object, so geofence and area no longer share identity
        // after the round trip.
        this.geofence = in.readParcelable(ElderexGeofence.class.getClassLoader());
        this.kind = in.readInt();
        this.area = in.readParcelable(ElderexArea.class.getClassLoader());
        this.notification = in.readParcelable(ElderexNotification.class.getClassLoader());
        this.rule = in.readParcelable(ElderexRule.class.getClassLoader());
        this.timestamp = (Date)in.readSerializable();
    }

    public static final Creator<ElderexGeofenceEvent> CREATOR = new Creator<ElderexGeofenceEvent>() {
        @Override
        public ElderexGeofenceEvent createFromParcel(Parcel in) {
            return new ElderexGeofenceEvent(in);
        }

        @Override
        public ElderexGeofenceEvent[] newArray(int size) {
            return new ElderexGeofenceEvent[size];
        }
    };
}
