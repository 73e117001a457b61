/*
 * A circular area stored in a database table as a center latitude, longitude and radius. It is
 * built from a DTO, from a Parcel, or empty for the ORM. Through nativeGeofence it becomes a Play
 * Services Geofence: it combines the trigger flags of all its rules, converts the radius to meters
 * and derives an expiration from the end date. getManager hands the area to the SDK's geofence
 * manager.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.obfuscated.AreaManager;

import java.util.ArrayList;

/**
 * A circular geographic area defined by a center and a radius.
 */
@DatabaseTable(tableName = "ElderexGeofence")
public class ElderexGeofence extends ElderexArea implements Parcelable, com.elderex.sdk.ElderexGeofence {
    private static final long serialVersionUID = 1L;

    @Override
    public final AreaManager getManager() throws Exception {
        return ElderexSDK.requireInstance().getGeofenceManager();
    }

    /**
     * Parceling stuff.
     */
    protected ElderexGeofence(Parcel in) {
        // Only group id, address, id, name and the three geometry values cross the Parcel, read in
        // the same order writeToParcel writes them.
        mGroupId = in.readString();
        mAddress = in.readString();
        mId = in.readString();
        mName = in.readString();
        mCenterLatitude = in.readDouble();
        mCenterLongitude = in.readDouble();
        mRadius = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mGroupId);
        dest.writeString(this.mAddress);
        dest.writeString(this.mId);
        dest.writeString(this.mName);
        dest.writeDouble(this.mCenterLatitude);
        dest.writeDouble(this.mCenterLongitude);
        dest.writeDouble(this.mRadius);
    }

    public static final Creator<ElderexGeofence> CREATOR = new Creator<ElderexGeofence>() {
        @Override
        public ElderexGeofence createFromParcel(Parcel in) {
            return new ElderexGeofence(in);
        }

        @Override
        public ElderexGeofence[] newArray(int size) {
            return new ElderexGeofence[size];
        }
    };

    /**
     * Geofence model specific interface.
     */

    //Classical dao fields
    @DatabaseField(columnName = "lat")
    private double mCenterLatitude;
    @DatabaseField(columnName = "lng")
    private double mCenterLongitude;
    @DatabaseField(columnName = "radius")
    private double mRadius;

    @Override
    public double centerLatitude() {return this.mCenterLatitude;}
    @Override
    public double centerLongitude() {return this.mCenterLongitude;}
    @Override
    public double radius() {return this.mRadius;}

    public ElderexGeofence() {super();}

    public ElderexGeofence(com.elderex.sdk.dto.Geofence data) {
        super(data);
        // A missing latitude or longitude becomes 0.0, and a missing radius becomes 0.01, which
        // nativeGeofence turns into a 10 meter circle (0.01 * 1000).
        this.mCenterLatitude = data.lat==null ? 0.0 : data.lat;
        this.mCenterLongitude = data.lng==null ? 0.0 : data.lng;
        this.mRadius = data.radius==null ? 0.01 : data.radius;
    }

    @Override
    public final String getAreaType() { return "G"; }

    @Override
    public String toString() {
        return String.format("(%s (id \"%s\") (name \"%s\") (address \"%s\") (group-id \"%s\") (timezone %s) (start %s) (end %s) (updated-at %s) (schedule %s) (rules %s) (latitude %s) (longitude %s) (radius %s))",
                this.getClass().getName(),
                id(),
                name(),
                address(),
                groupId(),
                getTimezone(),
                mStartDatetime,
                mEndDatetime,
                mLastUpdatedDatetime,
                getOpenInterval(),
                mRules != null ? new ArrayList(mRules).toString() : new ArrayList().toString(),
                centerLatitude(),
                centerLongitude(),
                radius());
    }

    /**
     * Create and return a native Geofence version of this Area.
     * @return
     */
    @Override
    public final Geofence nativeGeofence() {
        // Collect the transition types required by all the rules; without any,
        // no native Geofence is built.
        int type = 0;
        // Iterates over a copy of mRules, so mRules must be non-null here.
        for(ElderexRule rule:new ArrayList<ElderexRule>(this.mRules)) {
            // The flags of all rules are OR-ed together, so for example a rule giving 1 and
            // another giving 2 produce 3, and the native geofence then reports both kinds of
            // transition.
            type |= rule.getAntecedant().getTriggerFlags();
        }
        if(type == 0x0)
            return null; // no type was found, then ignore the Geofence.
        Geofence.Builder builder = new Geofence.Builder();
        // The area id becomes the request id, which is the key the platform returns with each
        // transition.
        builder.setRequestId(this.id());
        // The stored radius is in kilometers, so a stored 0.5 is registered as a 500 meter circle.
        builder.setCircularRegion(this.mCenterLatitude, this.mCenterLongitude,
                /* The radius is in meters, but we store it in kilometers */(float)(this.mRadius * 1000.f));
        // With no end date the geofence never expires. Otherwise it lives for the time left until
        // the end date, for example 60000 ms when the end is a minute away, and the value is
        // clamped to 0 once the end has passed.
        builder.setExpirationDuration(this.mEndDatetime == null ? Geofence.NEVER_EXPIRE : Math.max(0, this.mEndDatetime.getTime() - System.currentTimeMillis()));
        builder.setTransitionTypes(type);
        return builder.build();
    }
}
