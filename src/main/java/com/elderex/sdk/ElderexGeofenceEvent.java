/*
 * An area event raised for a geofence, exposing the geofence involved.
 */
package com.elderex.sdk;

import android.os.Parcelable;

public interface ElderexGeofenceEvent extends Parcelable, ElderexEvent {

    public ElderexGeofence geofence();

}
