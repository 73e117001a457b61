/*
 * Stand-in for Google Play services' GeofencingEvent (play-services-location): reads back the
 * transition that LocationServices put into the extras of the geofences' PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.transition";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.request_ids";
    static final String EXTRA_ERROR = "com.google.android.gms.location.error";

    private final int transition;
    private final int errorCode;
    private final List<Geofence> triggering = new ArrayList<Geofence>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        errorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        List<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                triggering.add(new LocationServices.Fence(id, 0, 0, 0, 0, Geofence.NEVER_EXPIRE));
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
