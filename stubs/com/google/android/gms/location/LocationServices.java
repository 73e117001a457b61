/*
 * Stand-in for Google Play services' LocationServices, FusedLocationProviderApi and GeofencingApi
 * (play-services-location). Instead of the Play services app, an engine inside the app listens to
 * the platform LocationManager: its fixes go to the fused listeners, and each fix decides for every
 * registered circle whether the device is inside (distance to the centre <= radius), so that ENTER
 * and EXIT transitions are sent through the geofences' PendingIntent.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class LocationServices {

    private static final Services SERVICES = new Services();

    public static final Api<Api.ApiOptions.NoOptions> API = SERVICES;
    public static final FusedLocationProviderApi FusedLocationApi = SERVICES;
    public static final GeofencingApi GeofencingApi = SERVICES;

    private LocationServices() {
    }

    public interface FusedLocationProviderApi {

        Location getLastLocation(GoogleApiClient client);

        PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener);

        PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
    }

    public interface GeofencingApi {

        PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent);

        PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent);
    }

    /** The API token and both APIs: calls go to the engine of the client's application. */
    private static final class Services extends Api<Api.ApiOptions.NoOptions>
        implements FusedLocationProviderApi, GeofencingApi {

        private final Map<GoogleApiClient, Context> clients =
            Collections.synchronizedMap(new WeakHashMap<GoogleApiClient, Context>());

        @Override
        protected void connected(GoogleApiClient client, Context context) {
            clients.put(client, context);
        }

        @Override
        protected void disconnected(GoogleApiClient client) {
            Context context = clients.remove(client);
            if (context != null) {
                Engine.get(context).removeClient(client);
            }
        }

        private Engine engine(GoogleApiClient client, boolean needsLocationPermission) {
            Context context = clients.get(client);
            if (context == null) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            // Only fine location passes here; the fused provider also accepts coarse location,
            // though geofencing needs fine.
            if (needsLocationPermission && context.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Location access needs " + Manifest.permission.ACCESS_FINE_LOCATION);
            }
            return Engine.get(context);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return engine(client, true).lastLocation();
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
            engine(client, true).requestUpdates(client, request, listener);
            return result(0);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            engine(client, false).removeUpdates(client, listener);
            return result(0);
        }

        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
            // Always status 0 here, while Play services fails with GEOFENCE_TOO_MANY_GEOFENCES
            // past 100 geofences per app, GEOFENCE_TOO_MANY_PENDING_INTENTS past 5 PendingIntents,
            // or GEOFENCE_NOT_AVAILABLE when location is off.
            engine(client, true).addGeofences(request, pendingIntent);
            return result(0);
        }

        @Override
        public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            engine(client, false).removeGeofences(pendingIntent);
            return result(0);
        }
    }

    /** A geofence as built, and while registered, where the device was last seen against it. */
    static final class Fence implements Geofence {

        static final int UNKNOWN = 0;
        static final int INSIDE = 1;
        static final int OUTSIDE = 2;

        final String requestId;
        final double latitude;
        final double longitude;
        final float radius;
        final int transitionTypes;
        final long duration;
        long expiresAt;
        boolean enterIfInside;
        int state;

        Fence(String requestId, double latitude, double longitude, float radius, int transitionTypes,
            long duration) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.transitionTypes = transitionTypes;
            this.duration = duration;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }

    /**
     * One per application. Listens to every LocationManager provider while a fused listener or a
     * geofence is registered. minTime and minDistance are 0: the fused request's displacement is
     * applied here.
     */
    static final class Engine implements android.location.LocationListener {

        private static Engine instance;

        private final Context app;
        private final LocationManager locationManager;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Map<GoogleApiClient, Map<LocationListener, Updates>> listeners =
            new HashMap<GoogleApiClient, Map<LocationListener, Updates>>();
        /**
         * Held only in this process, so geofences are lost when the process dies; Play services
         * keeps them and starts the app through the PendingIntent.
         */
        private final Map<PendingIntent, Map<String, Fence>> geofences =
            new LinkedHashMap<PendingIntent, Map<String, Fence>>();
        private Location lastFix;
        private boolean listening;

        private Engine(Context app) {
            this.app = app;
            locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        }

        static synchronized Engine get(Context context) {
            Context app = context.getApplicationContext();
            if (instance == null || instance.app != app) {
                instance = new Engine(app);
            }
            return instance;
        }

        synchronized Location lastLocation() {
            if (lastFix != null) {
                return new Location(lastFix);
            }
            Location newest = null;
            for (String provider : locationManager.getAllProviders()) {
                try {
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                        newest = known;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // a provider this app may not read
                }
            }
            return newest;
        }

        synchronized void requestUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            Map<LocationListener, Updates> own = listeners.get(client);
            if (own == null) {
                listeners.put(client, own = new HashMap<LocationListener, Updates>());
            }
            own.put(listener, new Updates(request.smallestDisplacement));
            listen();
        }

        synchronized void removeUpdates(GoogleApiClient client, LocationListener listener) {
            Map<LocationListener, Updates> own = listeners.get(client);
            if (own != null && own.remove(listener) != null && own.isEmpty()) {
                listeners.remove(client);
            }
            listen();
        }

        synchronized void removeClient(GoogleApiClient client) {
            listeners.remove(client);
            listen();
        }

        synchronized void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            Map<String, Fence> registered = geofences.get(pendingIntent);
            if (registered == null) {
                geofences.put(pendingIntent, registered = new LinkedHashMap<String, Fence>());
            }
            long now = SystemClock.elapsedRealtime();
            for (Geofence geofence : request.geofences) {
                Fence fence = (Fence) geofence;
                for (Map<String, Fence> other : geofences.values()) {
                    other.remove(fence.requestId);
                }
                fence.expiresAt = fence.duration < 0 ? -1 : now + fence.duration;
                fence.enterIfInside = (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
                fence.state = Fence.UNKNOWN;
                registered.put(fence.requestId, fence);
            }
            geofences.values().removeIf(Map::isEmpty);
            listen();
            // The initial trigger: the newest known fix is tried against the new circles.
            main.post(() -> {
                Location known = lastLocation();
                if (known != null) {
                    deliver(evaluate(known));
                }
            });
        }

        synchronized void removeGeofences(PendingIntent pendingIntent) {
            geofences.remove(pendingIntent);
            listen();
        }

        /** Starts or stops listening to LocationManager as listeners and geofences come and go. */
        private void listen() {
            boolean wanted = !listeners.isEmpty() || !geofences.isEmpty();
            if (wanted == listening) {
                return;
            }
            listening = wanted;
            if (!wanted) {
                locationManager.removeUpdates(this);
                return;
            }
            for (String provider : locationManager.getAllProviders()) {
                try {
                    locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // a provider this app may not use
                }
            }
        }

        @Override
        public void onLocationChanged(Location fix) {
            List<Runnable> deliveries = new ArrayList<Runnable>();
            synchronized (this) {
                // The passive provider hands on the same fix again.
                if (lastFix != null && lastFix.getTime() == fix.getTime()
                    && lastFix.getElapsedRealtimeNanos() == fix.getElapsedRealtimeNanos()
                    && lastFix.getLatitude() == fix.getLatitude() && lastFix.getLongitude() == fix.getLongitude()) {
                    return;
                }
                final Location location = new Location(fix);
                lastFix = location;
                for (Map<LocationListener, Updates> own : listeners.values()) {
                    for (Map.Entry<LocationListener, Updates> entry : own.entrySet()) {
                        Updates updates = entry.getValue();
                        if (updates.delivered == null
                            || updates.delivered.distanceTo(location) >= updates.smallestDisplacement) {
                            updates.delivered = location;
                            final LocationListener listener = entry.getKey();
                            // Always on the main looper; Play services calls back on the looper of
                            // the thread that made the request.
                            deliveries.add(() -> listener.onLocationChanged(new Location(location)));
                        }
                    }
                }
                deliveries.addAll(evaluate(location));
            }
            deliver(deliveries);
        }

        /** Updates every circle's inside/outside for the fix; gives the transitions to send. */
        private synchronized List<Runnable> evaluate(Location fix) {
            List<Runnable> sends = new ArrayList<Runnable>();
            long now = SystemClock.elapsedRealtime();
            float[] distance = new float[1];
            for (Map.Entry<PendingIntent, Map<String, Fence>> registration : geofences.entrySet()) {
                ArrayList<String> entered = new ArrayList<String>();
                ArrayList<String> exited = new ArrayList<String>();
                for (Iterator<Fence> it = registration.getValue().values().iterator(); it.hasNext();) {
                    Fence fence = it.next();
                    if (fence.expiresAt >= 0 && now >= fence.expiresAt) {
                        it.remove();
                        continue;
                    }
                    Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), fence.latitude, fence.longitude,
                        distance);
                    int was = fence.state;
                    fence.state = distance[0] <= fence.radius ? Fence.INSIDE : Fence.OUTSIDE;
                    if (fence.state == Fence.INSIDE && was != Fence.INSIDE && (was == Fence.OUTSIDE || fence.enterIfInside)
                        && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                        entered.add(fence.requestId);
                    } else if (fence.state == Fence.OUTSIDE && was == Fence.INSIDE
                        && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                        exited.add(fence.requestId);
                    }
                }
                PendingIntent pendingIntent = registration.getKey();
                if (!entered.isEmpty()) {
                    sends.add(() -> send(pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, entered));
                }
                if (!exited.isEmpty()) {
                    sends.add(() -> send(pendingIntent, Geofence.GEOFENCE_TRANSITION_EXIT, exited));
                }
            }
            geofences.values().removeIf(Map::isEmpty);
            listen();
            return sends;
        }

        private void send(PendingIntent pendingIntent, int transition, ArrayList<String> requestIds) {
            Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds);
            try {
                pendingIntent.send(app, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                removeGeofences(pendingIntent);
            }
        }

        /** A fused listener's request: the last fix it got, and how far the next must be from it. */
        private static final class Updates {

            final float smallestDisplacement;
            Location delivered;

            Updates(float smallestDisplacement) {
                this.smallestDisplacement = smallestDisplacement;
            }
        }

        /** Runs the listener calls and intents outside the lock, on the main looper. */
        private static void deliver(List<Runnable> deliveries) {
            for (Runnable delivery : deliveries) {
                delivery.run();
            }
        }
    }
}
