/*
 * A circular area given by a center latitude, longitude and radius, also available as a Play
 * services Geofence.
 */
package com.elderex.sdk;

import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

public interface ElderexGeofence extends Parcelable, ElderexArea {

    public double centerLatitude();

    public double centerLongitude();

    public double radius();

    public Geofence nativeGeofence();
}
