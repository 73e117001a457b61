/*
 * Runs geofence monitoring on Google Play services. A singleton manager connects a GoogleApiClient
 * and registers the geofences stored in the local database, plus an exit-only zone "0" of 100000 m
 * around the last location. Transition intents sent to ElderexService become area enter and exit
 * notifications and one event per rule. The inner response handler parses server query results
 * into geofences and metadata, stores them, and calls refresh() to register them again. The shared
 * requestInProgress flag serializes connect, add and remove requests; onConnected and onResult
 * clear it. registerPending holds a registration back until the client has connected.
 */
package com.elderex.sdk.obfuscated;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.dto.GeofencesResponse;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.implementation.ElderexGeofenceEvent;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTriggerEventEnum;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.service.ElderexService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own connection, failure, result and location listener, so every GoogleApiClient
 * request it issues reports back to the callback methods below.
 */
public class GeofenceManager extends AreaManager implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, ResultCallback, LocationListener {
    
/**
 * Byte table that unscrambleString walks to build the class name that log() resolves.
 */
private static final byte[] obfuscatedBytes = { 69, -62, 50, 30, -12, 2, 63, -71, 19, -19, 17,
                                               -17, 71, -69, 15, -7, 61, -65, 13, -4, -15, 2, 16,
                                               2, -19, 15, 1, 54, -22, };
private static int obfuscatedKey = 132;

private static final String TAG = "elderex.ElderexGeofenceManager";

// Parameter types of the logging methods called by name
private static final Class<?>[] TEXT_ARGS = { String.class, String.class };
private static final Class<?>[] THROWABLE_ARGS = { String.class, String.class, Throwable.class };
/**
 * FORMAT_ARGS passes the format arguments as a single Object[], so callers wrap them in an
 * explicit array.
 */
private static final Class<?>[] FORMAT_ARGS = { String.class, String.class, Object[].class };


    /**
     * Builds a string of 26 - size*4 bytes. The first byte is 99 - start*2, and each later byte
     * subtracts the next table entry, starting at index 4 - offset*4. new String(bytes, 0) maps
     * each byte to a char with a zero high byte.
     */
    private static String unscrambleString(byte start, byte size, byte offset) {
        int value = 99 - start * 2;
        byte[] scrambled = GeofenceManager.obfuscatedBytes;
        int index = 3 - offset * 4;
        int length = 26 - size * 4;
        byte[] unscrambled = new byte[length];
        int last = length - 1;
        int position;
        if (scrambled == null) {
            position = 0;
            value += -index;
        } else {
            position = 0;
        }
        while (true) {
            index++;
            unscrambled[position] = (byte) value;
            if (position == last) {
                return new String(unscrambled, 0);
            }
            position++;
            value += -scrambled[index];
        }
    }

    /**
     * Calls a static logging method on a class resolved at runtime and rethrows the cause of any failure.
     */
    private static void log(String method, Class<?>[] parameterTypes, Object... args) {
        // invoke is called with a null receiver and its result is unboxed, so the target must be a
        // static method returning an Integer. Reflection wraps anything the logger throws in an
        // InvocationTargetException.
        try {
            // unscrambleString takes its arguments from table entry 26, so the resolved class name
            // depends on that entry.
            byte first = (byte) (obfuscatedBytes[26] - 1);
            byte second = first;
            ((Integer) ReflectiveBootstrap.loadClass(unscrambleString(first, second, second))
                .getMethod(method, parameterTypes).invoke(null, args)).intValue();
        } catch (Throwable e) {
            // Rethrows the underlying cause instead of the reflection wrapper, so callers see the
            // logger's own exception.
            throw sneakyThrow(e.getCause());
        }
    }

    /**
     * Lets any Throwable escape unchecked: the cast to T is erased at runtime, so the original
     * exception propagates unchanged. The RuntimeException return type exists only so callers can
     * write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


/**
 * Singleton, created lazily by getInstance.
 */
private static GeofenceManager instance;
/**
 * Null until connectClient builds it; disconnectClient sets it back to null so the next connect
 * builds a fresh client.
 */
private GoogleApiClient googleApiClient;
/**
 * Cached by createFetcher so only one fetcher and response handler exist.
 */
private AreaFetcherImpl fetcher;
/**
 * True while the client should stay connected. disconnectClient schedules a reconnect only while
 * it is set, so stopMonitoring clears it first.
 */
private boolean clientStarted = false;

/**
 * Set while a connection or geofence request is pending.
 */
private boolean requestInProgress = false;
/**
 * Asks for registerRegions to run in onConnected, because registration needs a connected client.
 */
private boolean registerPending = false;
/**
 * Makes activate a one-shot: while set, activate returns false. stopMonitoring resets it.
 */
private boolean started = false;

/**
 * Location update request, created once connected.
  */
private LocationRequest locationRequest = null;
/**
 * Expiry of the fetched geofence set. The epoch start counts as already expired, so
 * shouldFetchAreas fetches until real metadata is loaded.
 */
private Date validUntil = new Date(0);
/**
 * Radius of the last fetched area in meters. isNearLastLocation treats the device as near within
 * half of it, e.g. 50 km for the 100000 default.
 */
private double radiusMeters = 100000;
/**
 * Initialized while googleApiClient is still null, so getLastKnownLocation returns null or the
 * superclass location. registerRegions replaces it with the stored fetch center.
 */
private Location fallbackLocation = getLastKnownLocation();


/**
 * Ids of the currently registered geofences.
 */
private HashSet<String> registeredIds = new HashSet<String>();
/**
 * Last Google Play services availability status.
 */
private int playServicesStatus = 0;

/**
 * The method-level lock already serializes callers, so the inner block only repeats the null
 * check. Later calls ignore their arguments and return the first instance.
 */
public static synchronized GeofenceManager getInstance(Context context, ElderexSDK sdk) {
    if (instance == null) {
        synchronized (GeofenceManager.class) {
            if (instance == null) {
                instance = new GeofenceManager(context, sdk);
            }
        }
    }
    return instance;
}

  private GeofenceManager(Context context, ElderexSDK sdk) {
    super(context, sdk);
	}

@Override
public String getQueryPath() {
     return "/u_geofences/query.json?";
}

@Override
public String getPreferencePrefix() {
    // The same prefix keys the Metadata that the response handler builds and that registerRegions
    // reads back.
    return "G";
}

@Override
protected String getManagerName() {
    return "uGeofence";
}

/**
 * When already started, or when Play services are missing, returns false without calling the
 * superclass. started takes the superclass result, so a failed activation can be tried again.
 */
@Override
public boolean activate() {
    boolean activated;
    if (!started) {
        if (checkPlayServices()) {
            activated = super.activate();
        } else {
            String message = "uGeofence monitoring not started for error "
                + new Error(GooglePlayServicesUtil.getErrorString(playServicesStatus));
            // Concatenating an Error object puts its toString, the class name plus the Play
            // services error text, into the message.
            log("d", TEXT_ARGS, TAG, message);
            activated = false;
        }
        started = activated;
    } else {
        activated = false;
    }
    return activated;
}

/**
 * Only ElderexGeofence areas are accepted; other area types return false without touching
 * superclass state. Entry is notified and logged after the superclass marks the area active.
 */
@Override
protected boolean activateArea(com.elderex.sdk.implementation.ElderexArea area) {
    if (!(area instanceof ElderexGeofence)) {
        return false;
    }
    super.activateArea(area);
    onAreaEntered((ElderexGeofence) area);
    return true;
}

/**
 * Mirrors activateArea: the superclass marks the area inactive, then exit is notified and logged.
 */
@Override
protected boolean deactivateArea(com.elderex.sdk.implementation.ElderexArea area) {
    if (!(area instanceof ElderexGeofence)) {
        return false;
    }
    super.deactivateArea(area);
    onAreaExited((ElderexGeofence) area);
    return true;
}

/**
 * Linear scan of the stored geofences comparing ids, so a different object with an equal id counts
 * as contained. An empty database returns false.
 */
@Override
public boolean containsArea(ElderexArea area) {
    if (!(area instanceof ElderexGeofence)) {
        return false;
    }
    Iterator<ElderexGeofence> iterator = this.dbHelper.listGeofences().iterator();
    ElderexGeofence element;
    while (true) {
        if (!iterator.hasNext()) {
            return false;
        }
        element = iterator.next();
        if (element.id().equals(area.id())) {
            break;
        }
    }
    return true;
}

@Override
public ArrayList getAreas() {
    // Wraps the stored geofences in a new ArrayList, so callers can change the returned list
    // without affecting the list dbHelper returned.
    return new ArrayList(this.dbHelper.listGeofences());
}

@Override
public boolean isAreaActive(ElderexArea area) {
    if (!(area instanceof ElderexGeofence)) {
        return false;
    }
    return super.isAreaActive(area);
}

/**
 * Each location update rechecks the fetched zone. Moving beyond half the fetched radius asks the
 * monitor for a new fetch.
 */
@Override
protected void updateLocation(Location location) {
    super.updateLocation(location);

    // Force a fetch if we're not close to the last known Geofence zone
    if (!isNearLastLocation()) {
        getMonitor().requestFetch();
    }
}

/**
 * Exceptions thrown by the delegate are logged and reported as false, so a failing delegate cannot
 * interrupt the connect or stop paths that call this.
 */
@Override
public boolean notifyStatusChanged(int status) {
  try {
    return super.notifyStatusChanged(status);
  } catch (Exception e) {
    log("d", THROWABLE_ARGS, TAG,
      String.format("Caught exception in %s.statusChanged(%s)", delegate, status), e);
  }
  return false;
  }

@Override
public void notifyPositionChanged(Location location) {

  try {
    super.notifyPositionChanged(location);
  } catch (Exception e) {
    log("d", THROWABLE_ARGS, TAG, String.format("Caught an exception in %s.positionChanged(%s)", delegate,
      location), e);
  }
}

/**
 * Records a notify_server action log with the area and rule ids before the superclass call. Any
 * exception, including one from logging or from a null rule, makes it return false.
 */
@Override
public boolean notifyServer(URL url, com.elderex.sdk.implementation.ElderexArea area, ElderexRule rule) {

  try {
    LogItem logItem = new LogItem(LogTypeEnum.action, LogActionTypeEnum.notify_server, sdk.getDeviceId());
    logItem.getData().setForTypeAction(LogActionTypeEnum.notify_server, LogAreaTypeEnum.geofence, area.id());
    logItem.getData().setRuleId(rule.id());
    CollectLogData.addLog(context, logItem);
    super.notifyServer(url, area, rule);
  } catch (Exception e) {
    log("d", THROWABLE_ARGS, TAG, String.format("Caught an exception in %s.notifyServer(%s)", delegate, url),
      e);
    return false;
  }
  return true;
}

@Override
public int getAreaCount() {
    // The area count is the number of stored geofences.
    return new ArrayList(this.dbHelper.listGeofences()).size();
}

@Override
public boolean isAutoRestartEnabled() {
    // Stored in the SDK preferences; false when it was never set.
    return this.sdk.preferences.getBoolean("com.elderex.sdk.PREF_GEOFENCES_AUTO_RESTART_ENABLED", false);
}

@Override
public void setAutoRestartEnabled(boolean enabled) {
  SharedPreferences.Editor editor = this.sdk.preferences.edit();
  editor.putBoolean("com.elderex.sdk.PREF_GEOFENCES_AUTO_RESTART_ENABLED", enabled);
  // commit writes synchronously, so the flag is stored before the method returns.
  editor.commit();
}

/**
 * Notifies through the superclass first and then logs an on_entry event. If the notification
 * throws, the log entry is skipped and only the exception is logged.
 */
private void onAreaEntered(ElderexGeofence geofence) {
 try {
    super.notifyAreaEntered(geofence);
    LogItem logItem = 
    new LogItem(LogTypeEnum.action, LogTriggerEventEnum.on_entry, LogAreaTypeEnum.geofence, geofence.id(), this.sdk.getDeviceId());
    CollectLogData.addLog(this.context, logItem);
  }
  catch (Exception e) {
    log("d", THROWABLE_ARGS, TAG, String.format("Caught an exception in %s.areaEntered(%s)", this.delegate, geofence), e);
  }
}

/**
 * Same order as onAreaEntered, with an on_exit log entry.
 */
private void onAreaExited(ElderexGeofence geofence) {
  try {
    super.notifyAreaExited(geofence);
    LogItem logItem = new LogItem(LogTypeEnum.action, LogTriggerEventEnum.on_exit, LogAreaTypeEnum.geofence, geofence.id(), this.sdk.getDeviceId());
    CollectLogData.addLog(this.context, logItem);
  } catch (Exception e) {
    log("d", THROWABLE_ARGS, TAG, String.format("Caught an exception in %s.areaExited(%s)", this.delegate, geofence), e);
  }
}

@Override
protected String getStartAction() {
    return "com.elderex.sdk.service.ElderexService.action.START_MONITORING_GEOFENCES";
}

@Override
protected String getStopAction() {
    return "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_GEOFENCES";
}

/**
 * Keeps the status code so activate can report its error string. Any code other than SUCCESS is
 * logged and returns false.
 */
private boolean checkPlayServices() {
  playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
  if (playServicesStatus == ConnectionResult.SUCCESS) {
    return true;
  }
  else {
		log("c", FORMAT_ARGS, TAG, "GooglePlayServices are not available: %s", new Object[] { playServicesStatus,
			GooglePlayServicesUtil.getErrorString(playServicesStatus) });
		return false;
	}
}

/**
 * Returns the last known location, or null when the fine location permission is missing.
 * @return Location object, last location known
 */
@Override
public Location getLastKnownLocation() {
	// Runtime permission checks apply only from API 23; on earlier versions this check is skipped.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		try {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}
		} catch (NoSuchMethodError x) {
			// Reached when the support library in use lacks checkSelfPermission; handled the same
			// way as a missing permission.
			log("d", TEXT_ARGS, TAG, "Cannot check ACCESS_FINE_LOCATION permission");
			return null;
		}
	}
	// Only a connected client can answer from the fused provider; otherwise the superclass
	// supplies the location.
	if (googleApiClient != null && googleApiClient.isConnected()) {
		return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
	}
	// outsource to super class
	return super.getLastKnownLocation();
}

/**
 * Close the Google Play Services Client and reconnect it later if it is still started.
 */
private void disconnectClient() {
  // Location updates are removed only while the client is connected. The client is then dropped,
  // and requestInProgress is freed so the next connect is not blocked.
  if (googleApiClient != null) {
    synchronized (this) {
      if (googleApiClient.isConnected()) {
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
      }
      requestInProgress = false;
      googleApiClient = null;
    }
    // new Handler() binds to the calling thread's Looper, so this must run on a thread that has
    // one. No reconnect is scheduled once stopMonitoring has cleared clientStarted.
    if (clientStarted) {
      // restart after 5 seconds
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          connectClient();
        }
      }, 5000);
    }
  }
}

/**
 * Marks the client as wanted and builds it if absent; a freshly built client also resets
 * requestInProgress. The client connects only when no other request holds the flag, and the flag
 * stays set until onConnected or onResult clears it.
 */
private void connectClient() {
  synchronized (this) {
		clientStarted = true;
		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

			requestInProgress = false;
		}
	}
  if (this.checkPlayServices()) {
    boolean requestConnection = false;
    synchronized (this) {
      if (!requestInProgress) {
        requestConnection = true;
        requestInProgress = true;
      }
    }
    if (requestConnection) {
      // Cleared so the set reflects only geofences registered after this connection.
      registeredIds.clear();
      googleApiClient.connect();

      SharedPreferences sharedPreferences = sdk.preferences;
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putBoolean("com.elderex.sdk.PREF_GEOFENCE_MANAGER_WAS_RUNNING", true);
      editor.commit();

      log("b", TEXT_ARGS, TAG, "uGeofence service activated -- Connection to Location Client started.");
      // SERVICE_STARTED is reported when the connection is requested, before onConnected confirms
      // it.
      notifyStatusChanged(ElderexAreaDelegate.SERVICE_STARTED);
    } else {
      log("b", TEXT_ARGS, TAG, "Connection to Location Client already in progress.");
    }

  } else {
    log("e", TEXT_ARGS, TAG, "uGeofence service is not available -- Could not connect to GooglePlayServices.");
    notifyStatusChanged(ElderexAreaDelegate.SERVICE_UNAVAILABLE);
  }


}

@Override
public void startMonitoring() {
  // When the monitor advises a fetch, registration waits for refresh() after the response arrives.
  // Otherwise stored geofences are registered now, and registerPending makes onConnected register
  // them too.
  if (getMonitor().checkFetchAdvice()) {
    super.startMonitoring();
  } else {
    registerPending = true;
    registerRegions();
    super.startMonitoring();
  }
  // Connecting last ensures onConnected already sees registerPending set.
  connectClient();
}

/**
 * While connected, removes the geofences added with this manager's PendingIntent, then disconnects
 * without scheduling a reconnect. In every case it tells ElderexService the manager stopped and
 * resets started, so activate can run again.
 */
@Override
public boolean stopMonitoring() {
if (googleApiClient != null && googleApiClient.isConnected()) {
  // The labeled block lets a busy request skip the removal with break while still disconnecting
  // below.
  unregister:
  {
    if (!checkPlayServices()) {
      log("e", TEXT_ARGS, TAG, "(unregisterAllRegions google service is not available)");
    } else if (googleApiClient != null && googleApiClient.isConnected()) {
      synchronized (this) {
        if (requestInProgress) {
          log("e", TEXT_ARGS, TAG, "(unregisterAllRegions request in progress)");
          break unregister;
        }
        requestInProgress = true;
      }
      final List<ElderexGeofence> geofences = dbHelper.listGeofences();
      List<String> removedIds = new ArrayList<>();
      for (ElderexGeofence geofence : geofences) {
        removedIds.add(geofence.id());
      }
      removedIds.add("0");

      if (!removedIds.isEmpty()) {
        // Removal is keyed by PendingIntent, so it covers every geofence added through
        // getPendingIntent, including zone "0".
        LocationServices.GeofencingApi
          .removeGeofences(googleApiClient, getPendingIntent())
          .setResultCallback(this);
      }
      registeredIds.clear();
    } else {
      log("d", TEXT_ARGS, TAG, "(unregisterAllRegions location client is not connected.)");
    }
  }
  // clientStarted is cleared before disconnectClient, so no delayed reconnect is posted.
  googleApiClient.disconnect();
  clientStarted = false;
  disconnectClient();

  log("b", TEXT_ARGS, TAG, "uGeofence service shut down.");
  notifyStatusChanged(ElderexAreaDelegate.SERVICE_STOPPED);
}

  // Runs whether or not the client was connected.
  Intent serviceIntent = new Intent(context, ElderexService.class);
  serviceIntent.setAction("com.elderex.sdk.service.ElderexService.action.GEOFENCE_MANAGER_STOPPED");
  context.startService(serviceIntent);
  started = false;
  return super.stopMonitoring();
}

/**
 * Maps geofence status codes to text for logs. Codes 0 and 1 are matched as literal numbers; any
 * other unmatched code gives "Unknown geofence status code" followed by the number.
 */
private static String getStatusMessage(int status) {
	String errorMessage;
	switch (status) {
		case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
			errorMessage = "Geofence service is not available now.";
			break;
		case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
			errorMessage = "The application has registered more than 100 geofences.";
			break;
		case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
			errorMessage = "The application has provided more than 5 different PendingIntents to the " +
			"addGeofences(List, PendingIntent, OnAddGeofencesResultListener) call.";
			break;
		case 0:
			errorMessage = "The operation was successful.";
			break;
		case 1:
			errorMessage = "An unspecified error occurred; no more specific information is available.";
			break;
		default:
			errorMessage = String.format("Unknown geofence status code %d", status);
			break;
	}

	return errorMessage;
}

  /**
   * This creates the list of Geofence objects that are registered (on entry) and registers those with the
   * Google API client.
   */
  private void registerRegions() {
    // Needs a connected client and a free requestInProgress slot; otherwise it logs and returns. A
    // pending registration then runs again from onConnected.
    if (!checkPlayServices()) {
      log("e", TEXT_ARGS, TAG, "(registerRegions google service is not available)");
    } else if (googleApiClient != null && googleApiClient.isConnected()) {
        synchronized (this) {
          if (requestInProgress) {
            log("e", TEXT_ARGS, TAG, "(registerRegions request in progress)");
            return;
          }
          requestInProgress = true;
        }
        List<ElderexGeofence> geofences = dbHelper.listGeofences();

        final List<String> removedIds = new ArrayList<String>();
        removedIds.add("0");
        if (!removedIds.isEmpty()) {
          // Removing by PendingIntent first drops every geofence added earlier, so the add below
          // replaces the set instead of merging into it. The remove and the add both report to
          // onResult, which clears requestInProgress on whichever result arrives first.
          LocationServices.GeofencingApi
            .removeGeofences(googleApiClient, getPendingIntent())
            .setResultCallback(this);
        }
        registeredIds.clear();
        // The capacity leaves room for zone "0". Geofences whose nativeGeofence() is null stay in
        // registeredIds but are not sent.
        List<Geofence> uGeofences = new ArrayList<Geofence>(geofences.size() + 1);
        for (ElderexGeofence geofence : geofences) {
          registeredIds.add(geofence.id());
          Geofence nativeGeofence = geofence.nativeGeofence();
          if (nativeGeofence != null) {
            uGeofences.add(nativeGeofence);
          }
        }
        // Add the zone "0" around the last known location
        Location lastKnownLocation = lastLocation;

        // Zone "0" is a 100000 m circle around lastLocation that fires only on exit, so leaving
        // the area produces an exit transition. It is skipped when lastLocation is null.
        if (lastKnownLocation != null) uGeofences.add(new Geofence.Builder()
          .setRequestId("0")
          .setCircularRegion(lastKnownLocation.getLatitude(),
            lastKnownLocation.getLongitude(),
            100000)
          .setExpirationDuration(Geofence.NEVER_EXPIRE)
          .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
          .build());
        if (!uGeofences.isEmpty()) {
          // Adding requires fine location permission; without it nothing is added, while the
          // removal above still runs.
          if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {
            // INITIAL_TRIGGER_ENTER makes Location Services report an enter at once for geofences
            // the device is already inside.
            PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(
              googleApiClient,
              new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(uGeofences).build(),
              getPendingIntent());
            result.setResultCallback(this);
          }
        }
        // Reloads the center, radius and expiry that the response handler saved under the "G" key,
        // so isNearLastLocation and shouldFetchAreas compare against the latest fetch.
        Metadata metadata = dbHelper.getMetadataForAreaKey(getPreferencePrefix());
        validUntil = metadata.getValidUntilDatetime();
        radiusMeters = metadata.getRadius();
        fallbackLocation = new Location("fused");
        fallbackLocation.setLatitude(metadata.getCenterLatitude());
        fallbackLocation.setLongitude(metadata.getCenterLongitude());

    } else {
      log("d", TEXT_ARGS, TAG, "(unregisterAllRegions location client is not connected.)");
    }
  }

  /**
   * Get a PendingIntent to send with the request to add Geofences. Location Services issues
   * the Intent inside this PendingIntent whenever a geofence transition occurs for the current
   * list of geofences.
   */
  private PendingIntent getPendingIntent() {
    // The fixed request code 0 and FLAG_UPDATE_CURRENT give an equal PendingIntent on every call,
    // which lets removeGeofences match the one passed to addGeofences.
    Intent intent = new Intent(context, ElderexService.class);
    intent.setAction("com.elderex.sdk.service.ElderexService.action.GEOFENCE_TRANSITION");
    return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

	/**
	 * This is called when we receive Geofence transitions.
	 * Enter and exit transitions are dispatched to the matching geofences stored in the database.
	 *
	 * @param intent
 	 */
	public void processGeofenceTransition(Intent intent) {
		log("a", FORMAT_ARGS, TAG, "(processGeofenceTransition (intent %s))", new Object[] { intent });
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		if (event.hasError()) {
			String errorMessage = GeofenceManager.getStatusMessage(event.getErrorCode());
			log("d", FORMAT_ARGS, TAG, "Location Services error: %s ", new Object[] { errorMessage });
		} else {
			int transition = event.getGeofenceTransition();
			switch (transition) {
				case Geofence.GEOFENCE_TRANSITION_EXIT:
				case Geofence.GEOFENCE_TRANSITION_ENTER:
					// One event can carry several geofences; all their request ids are collected
					// for a single database lookup.
					List<Geofence> triggeredZones = event.getTriggeringGeofences();
					List<String> triggeredIds = new ArrayList<String>(triggeredZones.size());
					for (Geofence triggered : triggeredZones) {
						triggeredIds.add(triggered.getRequestId());
					}

					// Find all of those triggered in the database
					List<ElderexGeofence> geofences = dbHelper.findGeofencesByIds(triggeredIds);

					// Dispatch our information to execution of relevant Rules
					dispatchTransition(transition, geofences);

					if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
						triggeredIds.contains("0");
					}
					break;
				default:
					log("d", FORMAT_ARGS, TAG, "Geofence transition error: got unexpected transition type %d", new Object[] { transition });
					break;
			}
		}
	}

	/**
	 * Updates the position, then notifies the entered or exited geofences and passes
	 * an event for each of their rules.
	 *
	 * @param transition
 	 * @param geofences
 	 */
	private void dispatchTransition(int transition, List<ElderexGeofence> geofences) {

		// The position is refreshed before dispatching, so a transition that carried the device
		// out of the fetched zone also requests a fetch.
		Location currentLocation = getLastKnownLocation();
		super.updateLocation(currentLocation);

		// Force a fetch if we're too far from the latest location
		if (!isNearLastLocation()) {
			getMonitor().requestFetch();
		}

		// We have a list of geofences for which we need dispatch an event
		for (ElderexGeofence geofence : geofences) {

			// We now handle the Enter and Exit area events in-app
			switch (transition) {
				case Geofence.GEOFENCE_TRANSITION_ENTER:
					// Enter activates the area and notifies entry; exit deactivates it and
					// notifies exit. Other transition values only dispatch the rule events.
					activateArea(geofence);
					break;
				case Geofence.GEOFENCE_TRANSITION_EXIT:
					deactivateArea(geofence);
					break;
				default:
					break;
			}

			// And we dispatch the area events
			ArrayList<ElderexRule> rules = new ArrayList<ElderexRule>(geofence.mRules);

			// Iterates a copy of geofence.mRules, so a handler that changes that list during
			// handleEvent cannot break this loop.
			for (ElderexRule rule : rules) {
				ElderexRule.Action action = rule.getAction();
				// Each rule's action templates become a notification, bundled with the transition
				// into one event per rule.
				ElderexNotification notif =
					new ElderexNotification(action.getPayloadJson(),
						action.webPageUrlTemplate(),
						action.passbookUrlTemplate(),
						action.serverNotificationUrlTemplate(),
						action.getDeepLinkUrlTemplate(),
						this.context);
				ElderexGeofenceEvent event = new ElderexGeofenceEvent(transition, geofence, rule, notif);
				geofence.handleEvent(event);
			}
		}
	}

/**
 * Handles a successful or failed call to addGeofences() or removeGeofences().
 */
@Override
public void onResult(Result result) {

	// A non-zero status clears registeredIds and logs the reason with a stack dump. Every result,
	// success or not, frees requestInProgress.
	Status status = result.getStatus();
	int statusCode = status.getStatusCode();

	if (statusCode != 0) {
		registeredIds.clear();

		// Handle errors
		String errorDescription = GeofenceManager.getStatusMessage(statusCode);

		log("d", FORMAT_ARGS, TAG, "While %s: %s", new Object[] { "adding geofences", errorDescription });
		Thread.dumpStack();
	}

	requestInProgress = false;
 }

/**
	* Updates the position and requests periodic location updates from the fused location provider.
  */
@Override
public void onConnected(Bundle connectionHint) {

	// Clears the flag set by connectClient, so registerRegions can take it at the end of this
	// method.
	requestInProgress = false;

  try {
		super.updateLocation(getLastKnownLocation());

		// Request a new fetch if we're too far from the latest location
		if (!isNearLastLocation()) {
			getMonitor().requestFetch();
		}

		// With no location at all, an empty fused Location at 0,0 is stored. isNearLastLocation
		// counts 0,0 as near once a fetch center exists.
		if (lastLocation == null) {
			super.updateLocation(new Location("fused"));

			// Request a new fetch if we're too far from the latest location
			if (!isNearLastLocation()) {
				getMonitor().requestFetch();
			}
		}

		synchronized (this) {
			// Built once and reused: high accuracy, a 15000 ms interval, and updates only after a
			// move of at least 10 m.
			if (locationRequest == null) {
				locationRequest = LocationRequest.create();
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				locationRequest.setSmallestDisplacement(10);
				locationRequest.setInterval(15000);

			}
		}

		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
  } catch (SecurityException ex) {

	  // Report the missing permission to the app through a broadcast, and to the delegate
	  Intent intent = new Intent();
	  // A SecurityException means location permission is missing. It is broadcast with the
	  // exception as the "error" extra, and the delegate is told the service is unavailable.
	  intent.setAction("com.elderex.sdk.error");
	  intent.putExtra("error", ex);

	  this.context.sendBroadcast(intent);
	  notifyStatusChanged(ElderexAreaDelegate.SERVICE_UNAVAILABLE);
  }
  // Placed after the try, so a deferred registration still runs when location updates could not be
  // requested.
  if (registerPending) {
    registerPending = false;
    registerRegions();
  }
}

@Override
public void onConnectionSuspended(int cause) {
  // Drops the callbacks and the client. disconnectClient schedules a reconnect after five seconds
  // while clientStarted is set.
  googleApiClient.unregisterConnectionCallbacks(this);
  googleApiClient.disconnect();
  disconnectClient();
}

@Override
 public void onLocationChanged(Location location) {
	// Fused location updates follow the same path as updateLocation: store the position, then
	// fetch if outside the zone.
	super.updateLocation(location);

	// Force a fetch if we're not close to the last known Geofence zone
	if (!isNearLastLocation()) {
	 getMonitor().requestFetch();
	}
 }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	  // Same recovery as a suspended connection: the client is dropped and a reconnect is
	  // scheduled while clientStarted is set.
	  googleApiClient.unregisterConnectionFailedListener(this);
	  disconnectClient();
	  log("d", FORMAT_ARGS, TAG, "Failed to connect to Location Manager %s", new Object[] { result });
	}

/**
 * Handles geofence query responses from the server.
 */
final class GeofenceResponseHandler implements ResponseListener {

	/**
	 * Byte table walked by this handler's own unscrambleString.
	 */
	private static final byte[] obfuscatedBytes = { 26, 103, 71, -65, 12, -2, -63, 71, -19, 19, -17,
	                                               17, -71, 69, -15, 7, -61, 65, -13, 4, 15, -2,
	                                               -16, -2, 19, -15, -1, -54, 22, };
	private static int obfuscatedKey = 115;

   
   /**
    * Builds a string of size*3 + 26 bytes. The first byte is 99 - start*4, and each later byte
    * adds the next table entry, starting at index offset + 5.
    */
   private static String unscrambleString(int offset, byte size, short start) {
       int length = size * 3 + 26;
       int index = offset + 4;
       int value = 99 - start * 4;
       byte[] scrambled = GeofenceResponseHandler.obfuscatedBytes;
       byte[] unscrambled = new byte[length];
       int position;
       if (scrambled == null) {
           value += index;
           position = 0;
       } else {
           position = 0;
       }
       while (true) {
           int next = position + 1;
           unscrambled[position] = (byte) value;
           index++;
           if (next == length) {
               return new String(unscrambled, 0);
           }
           value += scrambled[index];
           position = next;
       }
   }

   /**
    * Calls a static logging method on a class resolved at runtime and rethrows the cause of any failure.
    */
   private void log(String method, Class<?>[] parameterTypes, Object... args) {
       try {
           // The arguments come from table entry 26, so the resolved class name depends on that
           // entry.
           byte first = (byte) obfuscatedBytes[26];
           byte second = (byte) (first + 1);
           ((Integer) ReflectiveBootstrap.loadClass(unscrambleString(first, second, second))
               .getMethod(method, parameterTypes).invoke(null, args)).intValue();
       } catch (Throwable e) {
           throw sneakyThrow(e.getCause());
       }
   }

   /**
    * manager is the instance passed in and outer is the enclosing instance; createFetcher passes
    * this, so both refer to the same object there.
    */
   private GeofenceManager manager;
   private GeofencesResponseParser jsonParser = new GeofencesResponseParser();
   private GeofenceManager outer = GeofenceManager.this;

	public GeofenceResponseHandler(GeofenceManager manager) {
		this.manager = manager;
	}

	/**
	 * Only logs the error; nothing is stored, so the previously saved geofences and metadata stay
	 * in use.
	 */
	@Override
	public void onError(VolleyError error, String url) {
		log("d", FORMAT_ARGS, TAG, "Got error while requesting geofences (url %s) (exception %s)", new Object[] { url, error });
	}

	/**
	 * Parses the response, then saves or updates the geofences and their metadata.
 	 */
	@Override
	public void onResponse(JSONObject json) throws Exception {

    // Parse failures are logged and rethrown before anything is stored. A missing valid_until
    // becomes noon on 1 January 3000, so only movement makes shouldFetchAreas fetch again.
    GeofencesResponse gfr = null;

    Metadata metadata = null;
		List<ElderexGeofence> elderexGeofences = null;

		try {

      gfr = (GeofencesResponse) this.jsonParser.parse(json.toString());

      metadata = new Metadata(getPreferencePrefix());

      // If no valid until was returned, use a fixed future date
      if (gfr.valid_until == null) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, 3000);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 12);
        metadata.setValidUntilDatetime(c.getTime());
      } else {
        metadata.setValidUntilDatetime(gfr.valid_until);
      }

      // Get the location of the center (we trust the query first)
      if (gfr.query_params.lat == null || gfr.query_params.lng == null) {
        if (manager.lastLocation == null) {
          manager.updateLocation(new Location("fused"));
        }
        Location loc = manager.lastLocation;
        metadata.setCenterLatitude(loc.getLatitude());
        metadata.setCenterLongitude(loc.getLongitude());
      } else {
        metadata.setCenterLatitude(gfr.query_params.lat);
        metadata.setCenterLongitude(gfr.query_params.lng);
      }

      // The query radius is multiplied by 1000 to get meters, e.g. 50 becomes 50000. A missing
      // radius becomes 100000 m.
      if (gfr.query_params.radius == null) {
        metadata.setRadius(100000);
      } else {
        metadata.setRadius(gfr.query_params.radius * 1000.0d);
      }

      // When u_geofences is absent, elderexGeofences stays null for the database call.
      if (gfr.u_geofences != null) {
        elderexGeofences = new ArrayList<ElderexGeofence>(gfr.u_geofences.size());
        for (com.elderex.sdk.dto.Geofence geofence : gfr.u_geofences) {
          elderexGeofences.add(new ElderexGeofence(geofence));
        }
      }
    } catch (ConversionException e) {
      log("d", THROWABLE_ARGS, TAG, String.format("Error when parsing geofences, we don't save any geofence (response %s)", gfr), e);
      throw e;
		}

		// Copies remove_ids into a new list, empty when the response has none.
		final List<String> remove_ids = new ArrayList<String>( gfr.remove_ids == null ? 0 : gfr.remove_ids.size() );
    if (gfr.remove_ids != null) {
		  for (String id : gfr.remove_ids) {
        remove_ids.add(id);
      }
    }

		// After an earlier recorded update, the response is applied as a change set through
		// updateGeofences; otherwise the whole set is saved. A database failure returns before
		// refresh and before the update time is recorded.
		if (manager.getLatestUpdate() != null) {
			try {
				dbHelper.updateGeofences(remove_ids, elderexGeofences, metadata);
			} catch (Exception e) {
				log("d", THROWABLE_ARGS, TAG, "Got error while updating becon regions", e);
				return;
			}
		} else {
			try {
				dbHelper.saveGeofences(elderexGeofences, metadata);
			} catch (Exception e) {
				log("d", THROWABLE_ARGS, TAG, "Got error while saving geofences", e);
				return;
			}
		}

		// Registers the stored geofences again, with the new metadata loaded by registerRegions.
		outer.refresh();

		SharedPreferences sharedPreferences = ElderexSDK.requireInstance().preferences;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("DATABASE_NOT_EMPTY", true);
		editor.commit();

		// The update time is recorded only for responses flagged success, so until one succeeds
		// later responses still go through saveGeofences.
		if (gfr.success) {
			manager.setLatestUpdate(new Date());
		}
	}
}

@Override
public AreaFetcherImpl createFetcher() {
  // Built once and cached. Its loader gets a GeofenceResponseHandler bound to this manager, so
  // fetched data flows back through refresh().
  if (fetcher == null) {
    fetcher = new AreaFetcherImpl(
      this,
      new AreaLoader(context, this, new GeofenceResponseHandler(this)),
      "Geofence");
  }
  return fetcher;
}

  /**
   * Return true if we're still in the same zone we were before fetching.
   */
private boolean isNearLastLocation() {

  // False without a fetch center or a lastLocation. True when lastLocation is exactly 0,0 or lies
  // within half the radius: with 100000 m, 40 km from the center is near and 60 km is not.
  return (fallbackLocation != null
    && ((lastLocation != null && lastLocation.getLatitude() == 0
    && lastLocation.getLongitude() == 0) || (lastLocation != null && fallbackLocation
    .distanceTo(lastLocation) < radiusMeters / 2.0)));
}

@Override
public boolean shouldFetchAreas(boolean cyclic) {
  // Cyclic checks always fetch. Otherwise it fetches when the data has expired or the device left
  // the zone; a null validUntil is reset to the epoch, which counts as expired.
  if (!cyclic) {

    if (validUntil == null) {
      validUntil = new Date(0); // in the past
    }
    Date now = new Date();
    return (now.after(validUntil) || !isNearLastLocation());
  }

  return true;
}

public void refresh() {
  // Set before registering so that, if the client is not connected yet, onConnected performs the
  // registration.
  registerPending = true;
  registerRegions();
}
}
