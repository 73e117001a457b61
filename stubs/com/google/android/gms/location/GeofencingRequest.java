/*
 * Stand-in for Google Play services' GeofencingRequest (play-services-location): the geofences of
 * one addGeofences call and whether a device already inside gets ENTER.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> geofences;
    final int initialTrigger;

    private GeofencingRequest(Builder builder) {
        geofences = new ArrayList<Geofence>(builder.geofences);
        initialTrigger = builder.initialTrigger;
    }

    public static final class Builder {

        private final List<Geofence> geofences = new ArrayList<Geofence>();
        private int initialTrigger = INITIAL_TRIGGER_ENTER;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        /**
         * An empty request builds here; Play services throws IllegalArgumentException.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(this);
        }
    }
}
