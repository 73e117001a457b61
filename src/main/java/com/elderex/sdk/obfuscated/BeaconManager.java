/*
 * Tracks beacons reported by the beacon monitor against beacon regions loaded from a server
 * response or the local database, and fires each region's rules as beacons appear, stay in range
 * and disappear. startMonitoring launches StartServiceTask, which prepares the monitor, starts the
 * wipe-out thread and either fetches regions or registers the known ones; registration then runs
 * through startRunnable and StartMonitoringTask, which registers one monitored region per
 * proximity UUID. Each ranging callback becomes a RangingTask on the serial executor that feeds
 * processRangedBeacons, while WipeOutRunnable calls wipeBeaconsOut about every 1157 ms to drop
 * beacons unseen for beaconTimeoutMs and fire their exits. stopMonitoring runs StopMonitoringTask
 * directly or, while a start is in flight, through StopWaitRunnable. The flags starting, stopping,
 * monitoringStarting, monitoringActive and ready are shared by the main thread, task threads and
 * callbacks, and keep starts and stops from overlapping.
 */
package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.android.volley.VolleyError;
import com.elderex.beacon.Region;
import com.elderex.beacon.ScanningStrategy;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.monitor.EventListener;
import com.elderex.beacon.monitor.UBeaconMonitor;
import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexBeaconRegionEvent;
import com.elderex.sdk.ElderexEvent;
import com.elderex.sdk.ElderexGeofence;
import com.elderex.sdk.ElderexGeofenceEvent;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.ElderexRangedBeaconsNotifier;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dto.BeaconRegion;
import com.elderex.sdk.dto.BeaconsResponse;
import com.elderex.sdk.implementation.ElderexBeacon;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTriggerEventEnum;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.service.ElderexService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows features based on beacons to be activated/deactivated
 */
public class BeaconManager extends AreaManager implements EventListener {
    /**
     * Byte table read only by this class's decodeString; each call site passes entry 26 plus one,
     * cast to byte, as all three keys.
     */
    private static final byte[] encodedStrings = new byte[]{110, 16, 73, 120, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7,
            -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
    private static int stringKey = 236;
    /**
     * Single shared instance, created on the first getInstance call and never cleared in this
     * class.
     */
    private static BeaconManager instance;
    /**
     * When non-null, StartMonitoringTask registers only regions whose proximity UUID equals this
     * value ignoring case; null registers every region.
     */
    public String proximityFilter;
    /**
     * Beacons currently in range, keyed by buildBeaconKey as uuid/major/minor. StartServiceTask
     * and StopMonitoringTask swap in a fresh empty map rather than clearing this one, so code must
     * read the field each time instead of holding on to the map.
     */
    public ConcurrentHashMap<String, ElderexBeacon> beaconsByKey;
    /**
     * Known beacon regions, null until loaded from a server response or the database.
     * receivedNewAreas replaces the whole list, and the copy-on-write list lets the ranging and
     * wipe-out threads iterate while it is being swapped.
     */
    public CopyOnWriteArrayList<ElderexBeaconRegion> regions;
    /**
     * Receivers of sorted ranging results, cast to ElderexRangedBeaconsNotifier on the main
     * thread; when this is null or empty, RangingTask skips merging, sorting and notifying.
     */
    public ArrayList rangedNotifiers;
    /**
     * Age limit for a beacon's last sighting: with the default 30000 ms, a beacon unseen for more
     * than 30 seconds is dropped by wipeBeaconsOut and its exit rules fire.
     */
    public long beaconTimeoutMs = 30000L;
    /**
     * Proximity UUIDs treated as entered as a whole. An entry is added on the first ranged beacon
     * of that UUID and removed by removeStaleBeacons once no beacon of the UUID is left in
     * beaconsByKey, or by stopMonitoringRegions.
     */
    private ConcurrentHashMap<String, RegionEntry> activeRegionEntries = new ConcurrentHashMap<>();
    /**
     * At most one pending delayed-exit timer per proximity UUID; processRangedBeacons cancels and
     * removes it if the UUID is seen again before it fires.
     */
    private ConcurrentHashMap<String, Timer> exitTimers = new ConcurrentHashMap<>();
    /**
     * Beacons handed to the ranged notifiers, merged across ranging rounds and pruned to those
     * seen in the last 5000 ms.
     */
    private List<ElderexBeacon> recentBeacons;
    /**
     * Created lazily by createFetcher and reused afterwards.
     */
    private AreaFetcherImpl fetcher;
    /**
     * Background thread running WipeOutRunnable; null when not running, and startWipeOutThread
     * creates one only while it is null.
     */
    private Thread wipeOutThread;
    /**
     * Loop condition for WipeOutRunnable: once set true, the loop ends after its current wipe and
     * sleep.
     */
    boolean wipeOutStopped = false;
    private volatile boolean areasLoaded = false;
    /**
     * True while StartServiceTask or StopMonitoringTask is in flight; startMonitoring and
     * stopMonitoring read it to keep start and stop work from overlapping.
     */
    volatile boolean starting = false;
    /**
     * True while a StopWaitRunnable waits for a start to finish; a second stopMonitoring call then
     * returns false.
     */
    volatile boolean stopping = false;
    /**
     * Set by startFetchIfNeeded when a fetch is started, and cleared on stop and on a beacons
     * request error; startMonitoring launches nothing while it is true.
     */
    private volatile boolean ready = false;
    /**
     * True from the moment startRunnable launches StartMonitoringTask until that task's
     * onPostExecute, so only one region registration runs at a time.
     */
    volatile boolean monitoringStarting = false;
    /**
     * Set in StartMonitoringTask.onPreExecute and cleared when StopMonitoringTask finishes; it
     * blocks a fresh start in between.
     */
    private volatile boolean monitoringActive = false;
    private UBeaconMonitor beaconMonitor;
    /**
     * Regions registered with the monitor, one per distinct proximity UUID with no major or minor;
     * ranging, entry and exit callbacks are ignored unless their unique id is listed here.
     */
    private CopyOnWriteArrayList<Region> monitoredRegions = new CopyOnWriteArrayList<>();
    /**
     * Regions the monitor reported as entered; stopMonitoringRegions stops monitoring each of them
     * too and then empties the set.
     */
    private HashSet<Region> rangingRegions = new HashSet<>();
    /**
     * Server-provided settings, restored by loadPreferences and replaced by
     * applyApplicationSettings. Of these, only antiHackingProtocol is read in this class, where
     * the value rotating_advertisement switches region matching and adds a CRC check in fireRules.
     */
    private String antiHackingProtocol = "none";
    private String serviceProximityUuid = "";
    private String secureProximityUuid = "";
    private String normalProximityUuid = "";
    private String verificationKey = "";
    private String maxDistanceMediumFar = "10.0";
    /**
     * Main-thread handler used to post and cancel startRunnable.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Launches StartMonitoringTask on the main thread, or retries every 1000 ms while an earlier
     * one is still running, so a second request waits instead of overlapping.
     * StartMonitoringTask.onPreExecute removes any further queued copies.
     */
    Runnable startRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!BeaconManager.this.monitoringStarting) {
                BeaconManager.this.monitoringStarting = true;
                BeaconManager.this.new StartMonitoringTask().execute(new Void[0]);
            } else {
                BeaconManager.this.handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Handles one ranging round on the serial executor thread. The first pass raises UUID-level
     * entries. The second registers each beacon and queues a stay transition for every region it
     * matches. The queued transitions are then sorted by rule priority and fired in that order.
     * Beacons arrive as a raw list and are cast to UBeacon.
     */
    private void processRangedBeacons(ArrayList beacons) {
        // The location is refreshed before any transition is queued, so the rules fired below see
        // it.
        this.updateLocation(this.getLastKnownLocation());
        List transitions = new ArrayList<>();
        for (UBeacon beacon : (ArrayList<UBeacon>) beacons) {
            String proximityUuid = beacon.getProximityUuid();
            // A UUID already in activeRegionEntries is skipped, so several beacons of one UUID in
            // the same round enter it only once: the first beacon puts the entry.
            if (!this.activeRegionEntries.containsKey(proximityUuid)) {
                if (this.activeRegionEntries.get(proximityUuid) == null) {
                    // Cancelling the pending timer stops the delayed kind 2 exit from firing when
                    // the UUID comes back before the region-exit delay runs out.
                    Timer timer = this.exitTimers.get(proximityUuid);
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        this.exitTimers.remove(proximityUuid);
                    }
                    RegionEntry entry = new RegionEntry(proximityUuid);
                    this.activeRegionEntries.put(proximityUuid, entry);
                }
                this.logRegionEvent(proximityUuid, LogTriggerEventEnum.on_entry);
                for (ElderexBeaconRegion region : (ArrayList<ElderexBeaconRegion>) this.getRegionsForUuid(proximityUuid)) {
                    // Kind 1 marks the UUID-level entry and carries no beacon; it is queued once
                    // for each region sharing this UUID.
                    transitions.add(new TransitionEntry(1, region, null));
                }
            }
        }
        for (UBeacon beacon : (ArrayList<UBeacon>) beacons) {
            // Only a beacon whose uuid/major/minor key is not yet in beaconsByKey raises an
            // area-entered notification; later rounds for the same beacon only refresh its entry.
            if (!this.hasBeacon(beacon)) {
                // Enter the first known region of this beacon, or a region built from the beacon itself
                boolean regionFound = false;
                for (ElderexBeaconRegion region : this.regions) {
                    // UUIDs are compared case-sensitively here. A region with a null major or
                    // minor never matches, because Integer.equals(null) is false, so such beacons
                    // fall through to the region built below.
                    if (region.proximityUUID().equals(beacon.getProximityUuid())
                            && Integer.valueOf(beacon.getMinor()).equals(region.minor())
                            && Integer.valueOf(beacon.getMajor()).equals(region.major())) {
                        this.onAreaEntered(region);
                        regionFound = true;
                        break;
                    }
                }
                if (!regionFound) {
                    // A region built from the beacon's own ids still raises the entry notification
                    // for a beacon that has no configured region.
                    this.onAreaEntered(new ElderexBeaconRegion(beacon.getProximityUuid(), Integer.valueOf(beacon.getMajor()),
                            Integer.valueOf(beacon.getMinor())));
                }
            }
            // Same key format as hasBeacon and removeStaleBeacons, so a beacon maps to one entry
            // across all three.
            String key = buildBeaconKey(beacon.getProximityUuid(), Integer.valueOf(beacon.getMajor()),
                    Integer.valueOf(beacon.getMinor()));
            ElderexBeacon knownBeacon = this.beaconsByKey.get(key);
            ElderexBeacon currentBeacon;
            if (knownBeacon == null) {
                currentBeacon = new ElderexBeacon(beacon);
                this.beaconsByKey.put(key, currentBeacon);
            } else {
                // The fresh object takes the latest scan data, but the proximity and distance held
                // by the previous entry are copied onto it.
                int proximity = knownBeacon.getProximity();
                double distance = knownBeacon.getDistance();
                // The two-argument remove drops the key only if it still maps to this exact
                // object.
                this.beaconsByKey.remove(key, knownBeacon);
                currentBeacon = new ElderexBeacon(beacon);
                currentBeacon.rawProximity = proximity;
                currentBeacon.distance = distance;
                this.beaconsByKey.put(key, currentBeacon);
            }
            // Each matching region is activated if needed and gets one kind 3 transition per round
            // while its beacon stays in range, so its rules are evaluated every round.
            for (ElderexBeaconRegion region : (ArrayList<ElderexBeaconRegion>) this.getRegionsFor(currentBeacon)) {
                if (!this.isAreaActive(region)) {
                    this.activateArea(region);
                }
                transitions.add(new TransitionEntry(3, region, currentBeacon));
            }
        }
        // Sorts ascending by the priority of each region's first rule. The sort is stable, so
        // equal priorities keep queue order, with kind 1 entries ahead of kind 3. Every queued
        // region needs at least one rule with a numeric priority, or compareTo throws and
        // RangingTask only prints the exception.
        Collections.sort(transitions);
        for (TransitionEntry transition : (List<TransitionEntry>) transitions) {
            this.fireRules(transition.transitionKind, transition.region, transition.beacon);
        }
    }

    /**
     * Called by WipeOutRunnable about every 1157 ms. Example: at 100000 ms with the 30000 ms
     * timeout, beacons last seen before 70000 ms are stale. They are collected first and handed to
     * removeStaleBeacons as one batch; the list is allocated only when something is stale.
     */
    void wipeBeaconsOut() throws Throwable {
        Date threshold = new Date();
        threshold.setTime(threshold.getTime() - this.beaconTimeoutMs);
        ArrayList<ElderexBeacon> staleBeacons = null;
        for (ElderexBeacon beacon : this.beaconsByKey.values()) {
            if (beacon.getLastSeen().before(threshold)) {
                if (staleBeacons == null) {
                    staleBeacons = new ArrayList<>();
                }
                staleBeacons.add(beacon);
            }
        }
        if (staleBeacons != null) {
            this.removeStaleBeacons(staleBeacons);
        }
    }

    /**
     * Receives regions parsed on the response thread and replaces the list as a whole. While
     * monitoring, startRunnable is posted to the main thread so the monitored regions are rebuilt
     * from the new list.
     */
    private void receivedNewAreas(ArrayList areas) {
        this.regions = new CopyOnWriteArrayList(areas);
        this.areasLoaded = true;
        this.sdk.writeDebugLog("ElderexBeaconManager" + "receivedNewAreas");
        this.sdk.writeDebugLog("ElderexBeaconManager" + " registerRegions");
        if (this.monitoring) {
            this.handler.post(this.startRunnable);
        }
    }

    /**
     * Stores each setting both in memory and in preferences, under the same keys loadPreferences
     * reads, so the values survive a restart.
     */
    private void applyApplicationSettings(String antiHackingProtocol, String serviceProximityUuid,
            String secureProximityUuid, String normalProximityUuid, String verificationKey,
            String maxDistanceMediumFar) {
        this.antiHackingProtocol = antiHackingProtocol;
        this.serviceProximityUuid = serviceProximityUuid;
        this.secureProximityUuid = secureProximityUuid;
        this.normalProximityUuid = normalProximityUuid;
        this.verificationKey = verificationKey;
        this.maxDistanceMediumFar = maxDistanceMediumFar;
        this.putStringPreference("anti_hacking_protocol", this.antiHackingProtocol);
        this.putStringPreference("service_proximity_uuid", this.serviceProximityUuid);
        this.putStringPreference("secure_proximity_uuid", this.secureProximityUuid);
        this.putStringPreference("normal_proximity_uuid", this.normalProximityUuid);
        this.putStringPreference("verification_key", this.verificationKey);
        this.putStringPreference("max_distance_medium_far", this.maxDistanceMediumFar);
    }

    /**
     * Does nothing unless a monitor exists and Bluetooth LE is supported. Stops monitoring every
     * registered and every ranging region, then empties both collections. UUID-level entries are
     * dropped only when no StartMonitoringTask is in progress. When this is called from that
     * task's onPreExecute, monitoringStarting is already true, so the entries survive the
     * re-registration and no new kind 1 entry fires for UUIDs still in range.
     */
    private void stopMonitoringRegions() {
        if (this.beaconMonitor != null && this.isBluetoothLeSupported() && this.monitoredRegions != null) {
            for (Region region : this.monitoredRegions) {
                this.beaconMonitor.stopMonitoring(region);
                // Activity dump events are written only when a reporter exists and is enabled; the
                // same check guards every UpdateDumpFileTask write in this class.
                if (BatteryStateReporter.peekInstance() != null && BatteryStateReporter.peekInstance().enabled) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", "MONITORING_STOPPED");
                        object = BatteryStateReporter.addTimestamps(object);
                        object.put("uuid", region.getProximityUuid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new UpdateDumpFileTask().execute(new JSONObject[]{object});
                }
                if (!this.monitoringStarting) {
                    this.activeRegionEntries.remove(region.getProximityUuid());
                }
            }
            for (Region region : this.rangingRegions) {
                this.beaconMonitor.stopMonitoring(region);
                if (!this.monitoringStarting) {
                    this.activeRegionEntries.remove(region.getProximityUuid());
                }
            }
            this.monitoredRegions.clear();
            this.rangingRegions.clear();
        }
    }

    /**
     * When getMonitor().checkFetchAdvice() is true, marks the manager ready, starts the base
     * class's monitoring and returns true; otherwise clears ready and returns false.
     * StartServiceTask calls registerRegions itself only on false; on true, registration is left
     * to receivedNewAreas.
     */
    private boolean startFetchIfNeeded() {
        boolean started = true;
        if (this.getMonitor().checkFetchAdvice()) {
            this.ready = true;
            super.startMonitoring();
        } else {
            this.ready = false;
            started = false;
        }
        return started;
    }

    /**
     * Same posting as at the end of receivedNewAreas, used when regions are registered from what
     * is already known; without the monitoring flag nothing is posted.
     */
    private void registerRegions() {
        this.sdk.writeDebugLog("ElderexBeaconManager" + " registerRegions");
        if (this.monitoring) {
            this.handler.post(this.startRunnable);
        }
    }

    /**
     * Sets the stop flag, then joins the thread, retrying the join after an interrupt so the
     * method returns only once the thread has ended. The thread notices the flag only after its
     * current wipe and sleep, so this can block for over a second. Clearing the field lets
     * startWipeOutThread create a new thread later.
     */
    private void stopWipeOutThread() {
        this.wipeOutStopped = true;
        boolean interrupted;
        do {
            interrupted = false;
            try {
                if (this.wipeOutThread != null) {
                    this.wipeOutThread.join();
                }
            } catch (InterruptedException e) {
                interrupted = true;
            }
        } while (interrupted);
        this.wipeOutThread = null;
    }

    /**
     * Starts at most one wipe-out thread; the stop flag is reset first so the new loop does not
     * end straight away.
     */
    private void startWipeOutThread() {
        if (this.wipeOutThread == null) {
            this.wipeOutStopped = false;
            this.wipeOutThread = new Thread(new WipeOutRunnable(this), "Elderex Wipe Out Thread");
            this.wipeOutThread.start();
        }
    }

    /**
     * Returns a snapshot copy of the regions, or null rather than an empty list while none have
     * been loaded.
     */
    @Override
    public final ArrayList getAreas() {
        ArrayList ret = null;
        if (this.regions != null) {
            ret = new ArrayList(this.regions);
        }

        return ret;
    }

    /**
     * Matches by id only, so the area's id must be non-null.
     */
    @Override
    public final boolean containsArea(ElderexArea area) {
        String id = area.id();
        if (this.regions != null) {
            for (ElderexBeaconRegion region : this.regions) {
                if (id.equals(region.id())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Non-beacon areas always report inactive here; beacon regions defer to the base class.
     */
    @Override
    public final boolean isAreaActive(ElderexArea area) {
        boolean active = false;
        if (area instanceof ElderexBeaconRegion) {
            active = super.isAreaActive(area);
        }

        return active;
    }

    /**
     * Builds the key from the primitive major and minor, autoboxed, so it matches the keys stored
     * by processRangedBeacons.
     */
    private synchronized boolean hasBeacon(UBeacon beacon) {
        String key = buildBeaconKey(beacon.getProximityUuid(), beacon.getMajor(), beacon.getMinor());
        ElderexBeacon knownBeacon = this.beaconsByKey.get(key);
        return knownBeacon != null;
    }

    /**
     * Preference prefix for this manager; the same "B" is given to the Metadata built for fetched
     * beacon regions.
     */
    @Override
    public final String getPreferencePrefix() {
        return "B";
    }

    @Override
    protected final String getManagerName() {
        return "uBeacon";
    }

    /**
     * Private, so instances come only from getInstance. loadPreferences runs last so stored
     * settings replace the field defaults.
     */
    private BeaconManager(Context context, ElderexSDK sdk) {
        super(context, sdk);
        this.beaconMonitor = UBeaconMonitor.getInstance(context);
        this.beaconsByKey = new ConcurrentHashMap<>();
        this.loadPreferences();
    }

    /**
     * Only beacon regions are passed to the base class; the return value tells the caller whether
     * that happened.
     */
    @Override
    protected final boolean activateArea(com.elderex.sdk.implementation.ElderexArea area) {
        boolean activated = false;
        if (area instanceof ElderexBeaconRegion) {
            super.activateArea(area);
            activated = true;
        }

        return activated;
    }

    /**
     * Mirror of activateArea: other area kinds are left untouched and false is returned.
     */
    @Override
    protected final boolean deactivateArea(com.elderex.sdk.implementation.ElderexArea area) {
        boolean deactivated = false;
        if (area instanceof ElderexBeaconRegion) {
            super.deactivateArea(area);
            deactivated = true;
        }

        return deactivated;
    }

    /**
     * The method is synchronized, so the inner check is only a second guard. The context and SDK
     * are used only on the first call; later arguments are ignored.
     */
    public static synchronized BeaconManager getInstance(Context context, ElderexSDK sdk) {
        if (instance == null) {
            synchronized (BeaconManager.class) {
                if (instance == null) {
                    instance = new BeaconManager(context, sdk);
                }
            }
        }

        return instance;
    }

    /**
     * Relative query path; the trailing question mark lets query parameters be appended directly.
     */
    @Override
    public final String getQueryPath() {
        return "/u_beacons/query.json?";
    }

    public static String getApplicationQueryPath() {
        return "/u_applications/query.json?";
    }

    /**
     * Forwards to the base class. If the base class throws, the exception is reported through a
     * reflectively invoked method and false is returned. The outer catch hands any throwable,
     * checked or not, to rethrow so it can leave without a throws clause.
     */
    @Override
    public final boolean notifyStatusChanged(int status) {
        try {
            this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" statusChanged(%s)", Integer.valueOf(status)));
            boolean result;
            try {
                result = super.notifyStatusChanged(status);
            } catch (Exception e) {
                String message = String.format("Caught exception in %s.statusChanged(%s)", this.delegate,
                        Integer.valueOf(status));
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = e;
                    logArgs[1] = message;
                    logArgs[0] = "ElderexBeaconManager";
                    // The key is table entry 26 plus one; decodeString turns it into the name
                    // passed to ReflectiveBootstrap.loadClass, whose static method d is then
                    // invoked with the tag, message and exception.
                    byte key = (byte) (encodedStrings[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                            .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                    result = false;
                } catch (Throwable t) {
                    // Failures inside the reflective call arrive wrapped, so their cause is
                    // rethrown rather than the wrapper.
                    throw t.getCause();
                }
            }
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Same pattern as notifyStatusChanged: an exception from the base class is reported and
     * swallowed, so the caller does not see it.
     */
    @Override
    public final void notifyPositionChanged(Location location) {
        try {
            try {
                super.notifyPositionChanged(location);
            } catch (Exception e) {
                String message = String.format("Caught an exception in %s.positionChanged(%s)", this.delegate, location);
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = e;
                    logArgs[1] = message;
                    logArgs[0] = "ElderexBeaconManager";
                    byte key = (byte) (encodedStrings[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                            .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                } catch (Throwable t) {
                    throw t.getCause();
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Logs the notify_server action before the base class handles the request, and returns true
     * whatever the base class does.
     */
    @Override
    public final boolean notifyServer(URL url, com.elderex.sdk.implementation.ElderexArea area, ElderexRule rule) {
        this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" notifyServer(%s)", url) + "delegate = " + (this.delegate != null ? "true" : "false"));
        this.logActionEvent(LogActionTypeEnum.notify_server, area.id(), rule.id());
        super.notifyServer(url, area, rule);
        return true;
    }

    /**
     * Writes an ELDEREX_AREA_ENTERED dump event, then notifies the base class and logs an on_entry
     * view; the view is logged only if the notification did not throw.
     */
    private void onAreaEntered(ElderexBeaconRegion region) {
        try {
            this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" areaEntered(proximityUUID: %s)", region.proximityUUID()) + "delegate = " + (this.delegate != null ? "true" : "false"));
            if (BatteryStateReporter.peekInstance() != null) {
                BatteryStateReporter reporter = BatteryStateReporter.peekInstance();
                // The region is cast to the public beacon region type only when it is of that type
                // and not a geofence.
                if (!(region instanceof ElderexGeofence) && region instanceof com.elderex.sdk.ElderexBeaconRegion) {
                    com.elderex.sdk.ElderexBeaconRegion beaconRegion = (com.elderex.sdk.ElderexBeaconRegion) region;
                    if (reporter.enabled) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("type", "ELDEREX_AREA_ENTERED");
                            object = BatteryStateReporter.addTimestamps(object);
                            object.put("uuid", beaconRegion.proximityUUID());
                            object.put("major", beaconRegion.major());
                            object.put("minor", beaconRegion.minor());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new UpdateDumpFileTask().execute(new JSONObject[]{object});
                    }
                }
            }

            try {
                super.notifyAreaEntered(region);
                this.logViewEvent(region.proximityUUID(), LogTriggerEventEnum.on_entry, region.major(), region.minor());
            } catch (Exception e) {
                String message = String.format("Caught an exception in %s.areaEntered(%s)", this.delegate, region);
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = e;
                    logArgs[1] = message;
                    logArgs[0] = "ElderexBeaconManager";
                    byte key = (byte) (encodedStrings[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                            .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                } catch (Throwable t) {
                    throw t.getCause();
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * The event is personalized before the base class sees it, and the same personalized event
     * appears in the failure report.
     */
    @Override
    public final void notifyRuleFired(ElderexEvent event, ElderexRule rule) {
        try {
            this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" ruleFiredForEvent(%d)", Integer.valueOf(event.eventKind())) + "delegate = " + (this.delegate != null ? "true" : "false"));
            ElderexEvent personalizedEvent = this.personalizeEvent(event);

            try {
                super.notifyRuleFired(personalizedEvent, rule);
            } catch (Exception e) {
                String message = String.format("Caught an exception in %s.ruleFiredForEvent(%s)", this.delegate, personalizedEvent);
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = e;
                    logArgs[1] = message;
                    logArgs[0] = "ElderexBeaconManager";
                    byte key = (byte) (encodedStrings[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                            .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                } catch (Throwable t) {
                    throw t.getCause();
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Writes an ELDEREX_RULE_FIRED dump event, personalizes the event, then hands it to the
     * delegate if one is set, or to the base class otherwise.
     */
    @Override
    public final void notifyUserForEvent(ElderexEvent event, ElderexRule rule) {
        this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" notifyUserForEvent(%d)", Integer.valueOf(event.eventKind())) + "delegate = " + (this.delegate != null ? "true" : "false"));
        if (BatteryStateReporter.peekInstance() != null) {
            BatteryStateReporter reporter = BatteryStateReporter.peekInstance();
            if (!(event instanceof ElderexGeofenceEvent) && event instanceof ElderexBeaconRegionEvent) {
                ElderexBeaconRegionEvent regionEvent = (ElderexBeaconRegionEvent) event;
                if (reporter.enabled) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", "ELDEREX_RULE_FIRED");
                        object = BatteryStateReporter.addTimestamps(object);
                        object.put("name", regionEvent.area().name());
                        // Kind 1 and kind 2 events carry no beacon, so proximity is added only
                        // when a beacon is present.
                        if (regionEvent.beacon() != null) {
                            object.put("proximity", regionEvent.beacon().getProximity());
                        }
                        object.put("uuid", regionEvent.beaconRegion().proximityUUID());
                        object.put("major", regionEvent.beaconRegion().major());
                        object.put("minor", regionEvent.beaconRegion().minor());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new UpdateDumpFileTask().execute(new JSONObject[]{object});
                }
            }
        }

        ElderexEvent personalizedEvent = this.personalizeEvent(event);
        // The delegate is read once into a local, so a concurrent change between the null check
        // and the call cannot lead to a call on null.
        ElderexAreaDelegate currentDelegate = this.delegate;
        if (currentDelegate != null) {
            // The notify_user action is logged only on the delegate path; the base-class path adds
            // no log here.
            this.logActionEvent(LogActionTypeEnum.notify_user, personalizedEvent.area().id(), rule.id());
            currentDelegate.notifyUserForEvent(personalizedEvent);
        } else {
            super.notifyUserForEvent(personalizedEvent, rule);
        }

    }

    /**
     * Joins the UUID, major and minor with slashes and writes null parts as empty: ("A1", 3, null)
     * gives "A1/3/". The UUID is used as given, so the same UUID in different letter case gives
     * different keys.
     */
    public static String buildBeaconKey(String proximityUuid, Integer major, Integer minor) {
        Object majorStr = major == null ? "" : major;
        Object minorStr = minor == null ? "" : minor;
        return String.format("%s/%s/%s", proximityUuid, majorStr, minorStr);
    }

    /**
     * True when any beacon still in beaconsByKey matches the region by its own matchesBeacon test;
     * removeStaleBeacons uses this to keep a region active while another of its beacons is in
     * range.
     */
    public final boolean isRegionInRange(ElderexBeaconRegion region) {
        boolean inRange = false;
        Iterator iterator = this.beaconsByKey.values().iterator();

        while (iterator.hasNext()) {
            ElderexBeacon beacon = (ElderexBeacon) iterator.next();
            if (region.matchesBeacon(beacon)) {
                inRange = true;
                break;
            }
        }

        return inRange;
    }

    /**
     * Returns every known region the beacon belongs to, or an empty list before regions load. In
     * rotating_advertisement mode, the region's major must equal the low byte of the beacon's
     * minor combined with the high byte of its major. Otherwise a region without major or minor
     * matches any beacon of its UUID, and a full region needs an exact UUID, major and minor
     * match. UUIDs are compared ignoring case in both modes.
     */
    private ArrayList getRegionsFor(ElderexBeacon beacon) {
        ArrayList matchingRegions = new ArrayList();
        boolean matches;
        if (this.regions != null) {
            if (this.antiHackingProtocol.equalsIgnoreCase("rotating_advertisement")) {
                Iterator iterator = this.regions.iterator();

                while (iterator.hasNext()) {
                    ElderexBeaconRegion region = (ElderexBeaconRegion) iterator.next();
                    matches = false;
                    if (region.proximityUUID().equalsIgnoreCase(beacon.getProximityUuid())) {
                        // Example: major 0x12AB (4779) and minor 0x00CD (205) give 0xCD | 0x1200 =
                        // 0x12CD (4813). In this mode a region with this UUID must have a major,
                        // since intValue is called on it.
                        int minor = beacon.getMinor() & 0xFF;
                        int major = beacon.getMajor() & 0xFF00;
                        int regionMajor = minor | major;
                        matches = region.major().intValue() == regionMajor;
                    }

                    if (matches) {
                        matchingRegions.add(region);
                    }
                }
            } else {
                Iterator iterator = this.regions.iterator();

                while (iterator.hasNext()) {
                    ElderexBeaconRegion region = (ElderexBeaconRegion) iterator.next();
                    matches = false;
                    // A region missing either number counts as matching by UUID alone.
                    if (region.major() == null || region.minor() == null) {
                        if (region.proximityUUID().equalsIgnoreCase(beacon.getProximityUuid())) {
                            matches = true;
                        }
                    } else if (region.proximityUUID().equalsIgnoreCase(beacon.getProximityUuid()) && region.major().intValue() == beacon.getMajor() && region.minor().intValue() == beacon.getMinor()) {
                        matches = true;
                    }

                    if (matches) {
                        matchingRegions.add(region);
                    }
                }
            }
        }

        return matchingRegions;
    }

    /**
     * Returns every region with this UUID ignoring case; used for the UUID-level kind 1 entry and
     * for the delayed kind 2 exit.
     */
    ArrayList getRegionsForUuid(String proximityUUID) {
        ArrayList matchingRegions = new ArrayList();
        if (this.regions != null) {
            Iterator iterator = this.regions.iterator();

            while (iterator.hasNext()) {
                ElderexBeaconRegion region = (ElderexBeaconRegion) iterator.next();
                if (region.proximityUUID().equalsIgnoreCase(proximityUUID)) {
                    matchingRegions.add(region);
                }
            }
        }

        return matchingRegions;
    }

    /**
     * Evaluates each of the region's rules for one transition and hands any resulting event, with
     * a notification built from the rule's action, to region.handleEvent. The rules are copied
     * first so a handler that changes them does not disturb this loop. beacon is null for kinds 1
     * and 2, which also skips the CRC check.
     */
    void fireRules(int transitionKind, ElderexBeaconRegion region, ElderexBeacon beacon) {
        Collection rules = region.mRules;
        for (ElderexRule rule : new ArrayList<ElderexRule>(rules)) {
            if (this.antiHackingProtocol.equalsIgnoreCase("rotating_advertisement") && beacon != null) {
                // The beacon's CRC must match the one computed for today, tomorrow or yesterday
                int major = region.mMajor;
                String sharedSecret = region.mSharedSecret;
                String serialNumber = region.mSerialNumber;
                int beaconCrc = beacon.getCrc16();
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                boolean valid;
                // Calendar months are zero-based, hence the plus one; the first CRC is computed
                // from today's year, month and day.
                if (RequestSpec.computeCrc16(year, month, day, major, sharedSecret, serialNumber) == beaconCrc) {
                    valid = true;
                } else {
                    // The calendar is lenient, so day plus one rolls over: January 31 becomes
                    // February 1.
                    calendar.set(year, month - 1, day + 1);
                    if (RequestSpec.computeCrc16(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH), major, sharedSecret, serialNumber) == beaconCrc) {
                        valid = true;
                    } else {
                        // Decrementing the month makes it zero-based again, and decrementing the
                        // day gives yesterday; a day of 0 rolls back to the last day of the
                        // previous month, so March 1 becomes February 28 or 29.
                        month--;
                        day--;
                        calendar.set(year, month, day);
                        valid = RequestSpec.computeCrc16(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.DAY_OF_MONTH), major, sharedSecret, serialNumber) == beaconCrc;
                    }
                }

                if (!valid) {
                    // The CRC does not depend on the rule, so a failed check returns for the whole
                    // region rather than skipping one rule.
                    return;
                }
            }

            int eventKind;
            // A region with neither major nor minor maps the transition kind directly; any other
            // region lets the rule decide, with the beacon.
            if (region.major() == null && region.minor() == null) {
                eventKind = ElderexBeaconRegion.normalizeKind(transitionKind);
            } else {
                eventKind = ElderexBeaconRegion.evaluateRuleOutcome(transitionKind, rule, beacon);
            }

            // -1 means no event for this rule and transition.
            if (eventKind != -1) {
                ElderexRule.Action action = rule.getAction();
                // getPayloadJson is called before the payloadJson field is read in the fallback
                // below.
                action.getPayloadJson();
                String alertTitle;
                // The alert title is cached on the action the first time it is looked up;
                // optString with a null default leaves it null when the payload has none.
                if (action.alertTitle != null) {
                    alertTitle = action.alertTitle;
                } else {
                    action.alertTitle = action.payloadJson.optString("alertTitle", null);
                    alertTitle = action.alertTitle;
                }

                JSONObject payload = action.getPayloadJson();
                int iconResId = ElderexSDK.getAppIconResId(this.context);
                String webPageUrl = action.webPageUrlTemplate();
                String passbookUrl = action.passbookUrlTemplate();
                String serverNotificationUrl = action.serverNotificationUrlTemplate();
                String deepLinkUrl = action.getDeepLinkUrlTemplate();
                Context notificationContext = this.context;
                ElderexNotification notification = new ElderexNotification(alertTitle, payload, iconResId, webPageUrl, passbookUrl, serverNotificationUrl, deepLinkUrl, notificationContext);
                region.handleEvent(new com.elderex.sdk.implementation.ElderexBeaconRegionEvent(eventKind, region, rule, beacon, notification));
            }
        }
    }

    /**
     * Takes the monitor singleton again, so the strategy can be set before monitoring starts.
     */
    public final void setScanningStrategy(ScanningStrategy scanningStrategy) {
        this.beaconMonitor = UBeaconMonitor.getInstance(this.context);
        this.beaconMonitor.setScanningStrategy(scanningStrategy);
    }

    /**
     * Each log helper builds a LogItem for the device id, with beacon as the area type, and hands
     * it to CollectLogData.addLog.
     */
    private void logRegionEvent(String proximityUUID, LogTriggerEventEnum eventTrigger) {
        LogItem item = new LogItem(LogTypeEnum.region, eventTrigger, LogAreaTypeEnum.beacon, this.sdk.getDeviceId());
        item.getData().setProximityUUID(proximityUUID);
        CollectLogData.addLog(this.context, item);
    }

    private void logActionEvent(LogActionTypeEnum actionEvent, String areaId, String ruleId) {
        LogItem item = new LogItem(LogTypeEnum.action, actionEvent, this.sdk.getDeviceId());
        item.getData().setForTypeAction(actionEvent, LogAreaTypeEnum.beacon, areaId);
        item.getData().setRuleId(ruleId);
        CollectLogData.addLog(this.context, item);
    }

    /**
     * Major and minor are written with String.valueOf, so a missing value is stored as the text
     * null.
     */
    private void logViewEvent(String proximityUUID, LogTriggerEventEnum eventTrigger, Integer major, Integer minor) {
        LogItem item = new LogItem(LogTypeEnum.view, eventTrigger, LogAreaTypeEnum.beacon, this.sdk.getDeviceId());
        item.getData().setProximityUUID(proximityUUID);
        item.getData().setMajor(String.valueOf(major));
        item.getData().setMinor(String.valueOf(minor));
        CollectLogData.addLog(this.context, item);
    }

    /**
     * Processes one batch of stale beacons in four steps: exit rules, deactivation, UUID-level
     * exit scheduling, and area-exited notifications.
     */
    private void removeStaleBeacons(ArrayList<ElderexBeacon> staleBeacons) throws Throwable {
        this.updateLocation(this.getLastKnownLocation());
        Set<ElderexBeaconRegion> exitedRegions = new HashSet<>();
        for (ElderexBeacon beacon : staleBeacons) {
            // Each beacon is removed before anything else, so isRegionInRange and the UUID check
            // below no longer count it.
            this.beaconsByKey.remove(buildBeaconKey(beacon.getProximityUuid(), Integer.valueOf(beacon.getMajor()),
                    Integer.valueOf(beacon.getMinor())));
            List beaconRegions = this.getRegionsFor(beacon);
            // Regions are fired as kind 4 in their sort order and collected into a set, so a
            // region shared by several stale beacons is checked only once below.
            Collections.sort(beaconRegions);
            for (ElderexBeaconRegion region : (List<ElderexBeaconRegion>) beaconRegions) {
                this.fireRules(4, region, beacon);
                exitedRegions.add(region);
            }
        }

        for (ElderexBeaconRegion region : exitedRegions) {
            // A region stays active while any other of its beacons remains in range.
            if (this.isAreaActive(region) && !this.isRegionInRange(region)) {
                this.deactivateArea(region);
            }
        }

        // A UUID whose last beacon has gone loses its entry at once, but its kind 2 exit fires
        // only after the delay, so a UUID that returns in time has the timer cancelled and never
        // exits. Example: a delay of 5 minutes schedules the task 300000 ms ahead.
        for (RegionEntry entry : this.activeRegionEntries.values()) {
            String proximityUuid = entry.proximityUuid;
            boolean stillSeen = false;
            for (ElderexBeacon beacon : this.beaconsByKey.values()) {
                if (beacon.getProximityUuid().equalsIgnoreCase(proximityUuid)) {
                    stillSeen = true;
                    break;
                }
            }

            if (!stillSeen) {
                if (this.activeRegionEntries.get(proximityUuid) != null) {
                    this.activeRegionEntries.remove(proximityUuid);
                    // Each exit gets a new Timer with its own thread; the map keeps it so
                    // processRangedBeacons can cancel it.
                    Timer timer = new Timer();
                    this.exitTimers.put(proximityUuid, timer);
                    long delayMinutes = this.sdk.regionExitMinDelayMinutes;
                    timer.schedule(new ExitTimerTask(this, proximityUuid), delayMinutes * DateUtils.MINUTE_IN_MILLIS);
                }

                // on_exit is logged for every UUID entry with no beacon left in this pass.
                this.logRegionEvent(proximityUuid, LogTriggerEventEnum.on_exit);
            }
        }

        for (ElderexBeacon beacon : staleBeacons) {
            // The region starts from the beacon's own ids, which are never null here, so the
            // comparisons below cannot meet a null major or minor.
            ElderexBeaconRegion region = new ElderexBeaconRegion(beacon.getProximityUuid(),
                    Integer.valueOf(beacon.getMajor()), Integer.valueOf(beacon.getMinor()));
            // Exit the known region of this beacon, as on entry
            for (ElderexBeaconRegion known : this.regions) {
                if (known.proximityUUID().equals(region.proximityUUID()) && region.major().equals(known.major())
                        && region.minor().equals(known.minor())) {
                    region = known;
                    break;
                }
            }
            this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" areaExited(proximityUUID: %s)", region.proximityUUID()) + "delegate = " + (this.delegate != null ? "true" : "false"));
            if (BatteryStateReporter.peekInstance() != null) {
                BatteryStateReporter reporter = BatteryStateReporter.peekInstance();
                if (!(region instanceof ElderexGeofence)) {
                    com.elderex.sdk.ElderexBeaconRegion beaconRegion = (com.elderex.sdk.ElderexBeaconRegion) region;
                    if (reporter.enabled) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("type", "ELDEREX_AREA_EXITED");
                            object = BatteryStateReporter.addTimestamps(object);
                            object.put("uuid", beaconRegion.proximityUUID());
                            object.put("major", beaconRegion.major());
                            object.put("minor", beaconRegion.minor());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new UpdateDumpFileTask().execute(new JSONObject[]{object});
                    }
                }
            }

            // on_exit is logged only when the base-class exit notification did not throw.
            try {
                super.notifyAreaExited(region);
                this.logViewEvent(region.proximityUUID(), LogTriggerEventEnum.on_exit, region.major(), region.minor());
            } catch (Exception e) {
                String message = String.format("Caught an exception in %s.areaExited(%s)", this.delegate, region);
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = e;
                    logArgs[1] = message;
                    logArgs[0] = "ElderexBeaconManager";
                    byte key = (byte) (encodedStrings[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                            .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                } catch (Throwable t) {
                    throw t.getCause();
                }
            }
        }
    }

    /**
     * Intent action naming the start of beacon monitoring; getStopAction gives the matching stop
     * action.
     */
    @Override
    protected final String getStartAction() {
        return "com.elderex.sdk.service.ElderexService.action.START_MONITORING_BEACONS";
    }

    @Override
    protected final String getStopAction() {
        return "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_BEACONS";
    }

    /**
     * Registers this manager as a listener on every call, but starts a new StartServiceTask only
     * when no start, registration, ready state or active monitoring is already in place.
     */
    @Override
    public final void startMonitoring() {
        this.monitoring = true;
        this.beaconMonitor.addEventListener(this);
        if (!this.starting && !this.monitoringStarting && !this.ready && !this.monitoringActive) {
            new BeaconManager.StartServiceTask().execute(new Void[0]);
        }

    }

    /**
     * Returns false when a stop is already waiting. When it proceeds, the monitoring flag and the
     * listener are cleared at once. Without a start in progress the stop task runs on the serial
     * executor straight away; otherwise a StopWaitRunnable thread waits for the start to finish
     * and then runs it.
     */
    @Override
    public final boolean stopMonitoring() {
        boolean stopRequested = true;
        if (!this.stopping) {
            this.monitoring = false;
            this.beaconMonitor.removeEventListener(this);
            if (!this.starting && !this.monitoringStarting) {
                (new BeaconManager.StopMonitoringTask()).executeOnExecutor(android.os.AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            } else if (!this.stopping) {
                this.stopping = true;
                (new Thread(new StopWaitRunnable(this), "Waiting to stop thread")).start();
            } else {
                stopRequested = false;
            }
        } else {
            stopRequested = false;
        }

        return stopRequested;
    }

    /**
     * Defaults match the field initializers; verification_key alone is read without a default.
     */
    @Override
    protected final void loadPreferences() {
        super.loadPreferences();
        this.antiHackingProtocol = this.getStringPreferenceOrDefault("anti_hacking_protocol", "none");
        this.serviceProximityUuid = this.getStringPreferenceOrDefault("service_proximity_uuid", "");
        this.secureProximityUuid = this.getStringPreferenceOrDefault("secure_proximity_uuid", "");
        this.normalProximityUuid = this.getStringPreferenceOrDefault("normal_proximity_uuid", "");
        this.verificationKey = this.getStringPreference("verification_key");
        this.maxDistanceMediumFar = this.getStringPreferenceOrDefault("max_distance_medium_far", "10.0");
    }

    /**
     * Created once: the beacons and application listeners are wired into a RemoteFetcher, which is
     * wrapped in an AreaFetcherImpl tagged BeaconRegion; later calls return the same fetcher.
     */
    @Override
    public final AreaFetcherImpl createFetcher() {
        if (this.fetcher == null) {
            BeaconsResponseListener beaconsListener = new BeaconsResponseListener();
            ApplicationResponseListener applicationListener = new ApplicationResponseListener(this.context);
            RemoteFetcher remoteFetcher = new RemoteFetcher(this.context, this, beaconsListener, applicationListener);
            this.fetcher = new AreaFetcherImpl(this, remoteFetcher, "BeaconRegion");
            this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" getFetcher: %s", this.fetcher.getTag()));
        }

        return this.fetcher;
    }

    /**
     * Returns the hex SHA-1 of the input's ASCII bytes as 40 lower-case characters; if SHA-1 or
     * ASCII is unavailable, the error is reported and an empty string is returned.
     */
    private static String sha1Hex(String input) throws Throwable {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            try {
                Object[] logArgs = new Object[3];
                logArgs[2] = e;
                logArgs[1] = "Application request produced an error while validating verification key";
                logArgs[0] = "ElderexBeaconManager";
                byte key = (byte) (encodedStrings[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                        .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                return "";
            } catch (Throwable t) {
                throw t.getCause();
            }
        }
        try {
            digest.update(input.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            try {
                Object[] logArgs = new Object[3];
                logArgs[2] = e;
                logArgs[1] = "Couldn't get data from input to generate SHA-1 hash";
                logArgs[0] = "ElderexBeaconManager";
                byte key = (byte) (encodedStrings[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                        .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                return "";
            } catch (Throwable t) {
                throw t.getCause();
            }
        }
        byte[] hash = digest.digest();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Adding 256 always yields three hex digits starting with 1, and substring(1) keeps
            // the last two, with any leading zero: byte 0x0A gives 266, "10a", "0a"; byte -1 gives
            // 511, "1ff", "ff".
            buffer.append(Integer.toString((hash[i] & 255) + 256, 16).substring(1));
        }
        return buffer.toString();
    }

    /**
     * False below API 18 and on devices without the Bluetooth LE feature; the second case is also
     * reported.
     */
    private boolean isBluetoothLeSupported() {
        try {
            boolean result = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    try {
                        Object[] logArgs = new Object[2];
                        logArgs[1] = "Bluetooth LE not supported by this device";
                        logArgs[0] = "ElderexBeaconManager";
                        byte key = (byte) (encodedStrings[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                                .getMethod("d", String.class, String.class).invoke(null, logArgs)).intValue();
                        result = false;
                    } catch (Throwable t) {
                        throw t.getCause();
                    }
                }
            } else {
                result = false;
            }

            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * 0 before regions load.
     */
    @Override
    public final int getAreaCount() {
        int count;
        if (this.regions != null) {
            count = this.regions.size();
        } else {
            count = 0;
        }
        return count;
    }

    /**
     * Stored in the SDK preferences, default false.
     */
    @Override
    public final boolean isAutoRestartEnabled() {
        return this.sdk.preferences.getBoolean("com.elderex.sdk.PREF_BEACONS_AUTO_RESTART_ENABLED", false);
    }

    /**
     * commit writes synchronously before returning.
     */
    @Override
    public final void setAutoRestartEnabled(boolean enabled) {
        SharedPreferences.Editor editor = this.sdk.preferences.edit();

        editor.putBoolean("com.elderex.sdk.PREF_BEACONS_AUTO_RESTART_ENABLED", enabled);
        editor.commit();
    }

    @Override
    public void onMonitorReady() {

    }

    /**
     * Monitor callback for each ranging round. Rounds for regions this manager did not register
     * are ignored. The rest go to a RangingTask on the serial executor, so rounds are processed
     * one at a time in arrival order. A rejected task drops that round.
     */
    @Override
    public void rangedBeacons(Region region, List<UBeacon> beacons) {
        if (this.hasRegionWithId(region.getUniqueId())) {
            try {
                (new RangingTask()).executeOnExecutor(android.os.AsyncTask.SERIAL_EXECUTOR, new List[]{beacons});
            } catch (RejectedExecutionException e) {
                ;
            }
        }

    }

    /**
     * Exact, case-sensitive match on the unique id.
     */
    private boolean hasRegionWithId(String uniqueId) {
        boolean found = false;
        Iterator iterator = this.monitoredRegions.iterator();

        while (iterator.hasNext()) {
            Region region = (Region) iterator.next();
            if (region.getUniqueId().equals(uniqueId)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Records an entered monitored region so stopMonitoringRegions also stops it, and writes a
     * RANGING_STARTED dump event.
     */
    @Override
    public void enteredRegion(Region region) {
        if (region != null && this.hasRegionWithId(region.getUniqueId())) {
            this.rangingRegions.add(region);
            if (BatteryStateReporter.peekInstance() != null && BatteryStateReporter.peekInstance().enabled) {
                JSONObject object = new JSONObject();

                try {
                    object.put("type", "RANGING_STARTED");
                    object = BatteryStateReporter.addTimestamps(object);
                    object.put("uuid", region.getProximityUuid());
                    object.put("major", region.getMajor());
                    object.put("minor", region.getMinor());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UpdateDumpFileTask task = new UpdateDumpFileTask();
                task.execute(new JSONObject[]{object});
            }
        }

    }

    /**
     * Removes the region from the ranging set only if some ranging region shares its proximity
     * UUID, and writes a RANGING_STOPPED dump event in that case.
     */
    @Override
    public void exitedRegion(Region region) {
        if (region != null && this.hasRegionWithId(region.getUniqueId())) {
            boolean ranging = false;
            Iterator iterator = this.rangingRegions.iterator();

            while (iterator.hasNext()) {
                Region rangedRegion = (Region) iterator.next();
                if (rangedRegion.getProximityUuid() != null && rangedRegion.getProximityUuid().equals(region.getProximityUuid())) {
                    ranging = true;
                    break;
                }
            }

            if (ranging) {
                this.rangingRegions.remove(region);
                if (BatteryStateReporter.peekInstance() != null && BatteryStateReporter.peekInstance().enabled) {
                    JSONObject object = new JSONObject();

                    try {
                        object.put("type", "RANGING_STOPPED");
                        object = BatteryStateReporter.addTimestamps(object);
                        object.put("uuid", region.getProximityUuid());
                        object.put("major", region.getMajor());
                        object.put("minor", region.getMinor());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    UpdateDumpFileTask task = new UpdateDumpFileTask();
                    task.execute(new JSONObject[]{object});
                }
            }

        }
    }

    /**
     * Enabling deletes the previous dump file every time. It then starts the report runnable on
     * the main looper, but only when reporting is not already on and external storage is mounted;
     * otherwise reporting stays off. Disabling removes the pending runnable and clears enabled,
     * and does nothing if no reporter exists yet.
     */
    public final void setActivityDumpEnabled(boolean enabled) {
        if (enabled) {
            BatteryStateReporter batteryStateReporterInstance = BatteryStateReporter.getInstance(this.context);
            File activityDumpFile = BatteryStateReporter.dumpFile();
            activityDumpFile.delete();
            if (!batteryStateReporterInstance.enabled) {
                boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                if (isExternalStorageMounted) {
                    if (batteryStateReporterInstance.handler == null) {
                        batteryStateReporterInstance.handler = new Handler(Looper.getMainLooper());
                    }

                    if (batteryStateReporterInstance.runnable == null) {
                        batteryStateReporterInstance.runnable = new ReportRunnable(batteryStateReporterInstance);
                    }

                    Runnable reportRunnable = batteryStateReporterInstance.runnable;
                    batteryStateReporterInstance.handler.post(reportRunnable);
                    batteryStateReporterInstance.enabled = true;
                }
            }
        } else if (BatteryStateReporter.peekInstance() != null) {
            BatteryStateReporter reporter = BatteryStateReporter.peekInstance();
            if (reporter.handler != null) {
                reporter.handler.removeCallbacks(reporter.runnable);
            }
            reporter.enabled = false;
        }

    }

    /**
     * getInstance makes sure a reporter exists before the static interval is set.
     */
    public final void setLogInterval(long intervalMillis) {
        BatteryStateReporter.getInstance(this.context);
        BatteryStateReporter.setIntervalMillis(intervalMillis);
    }

    /**
     * Builds a string of sizeKey*4+26 bytes from the byte table. The first byte is 99 minus three
     * times valueKey, and each next byte adds the next table entry, starting at 4 minus four times
     * indexKey. new String(bytes, 0) maps each byte to one character with a zero high byte.
     */
    private static String decodeString(short sizeKey, int valueKey, byte indexKey) {
        byte[] data = encodedStrings;
        int value = 99 - valueKey * 3;
        int index = 3 - indexKey * 4;
        int size = sizeKey * 4 + 26;
        byte[] out = new byte[size];
        int pos = 0;
        if (data == null) {
            value = size + index;
        }

        while (true) {
            int next = pos + 1;
            out[pos] = (byte) value;
            index++;
            if (next == size) {
                return new String(out, 0);
            }

            value += data[index];
            pos = next;
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so any throwable, checked or not, leaves without a
     * throws clause; the RuntimeException return type lets callers write throw rethrow(x) to
     * satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Registers one monitored region per proximity UUID. onPreExecute runs on the main thread: it
     * drops queued startRunnable posts, stops the current regions and marks monitoring active.
     * doInBackground registers the regions. onPostExecute clears monitoringStarting, enables any
     * reporter and posts SERVICE_STARTED.
     */
    final class StartMonitoringTask extends AsyncTask {
        /**
         * Byte table for this class's own decodeString; each call site keys it with entry 26 plus
         * one.
         */
        private static final byte[] encodedStrings = new byte[]{90, -31, -36, 62, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7, -61, 65,
                -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
        private static int stringKey = 163;

        private StartMonitoringTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return this.monitorRegions();
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                // Cleared first so a waiting startRunnable or StopWaitRunnable can proceed.
                BeaconManager.this.monitoringStarting = false;
                try {
                    Object[] logArgs = new Object[2];
                    logArgs[1] = "uBeacon monitoring started.";
                    logArgs[0] = "ElderexBeaconManager";
                    byte key = (byte) (encodedStrings[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                            .getMethod("b", String.class, String.class).invoke(null, logArgs)).intValue();
                } catch (Throwable t) {
                    throw t.getCause();
                }
                if (BatteryStateReporter.peekInstance() != null) {
                    BatteryStateReporter reporter = BatteryStateReporter.peekInstance();
                    // Any existing reporter is marked enabled here, even if it was off.
                    reporter.enabled = true;
                    reporter.reportEvent("ELDEREX_SDK_STARTED");
                }

                new Handler(Looper.getMainLooper()).post(new MonitoringStartedNotifier(this));
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        protected final void onPreExecute() {
            BeaconManager.this.handler.removeCallbacks(BeaconManager.this.startRunnable);
            BeaconManager.this.stopMonitoringRegions();
            if (!BeaconManager.this.monitoringActive) {
                BeaconManager.this.monitoringActive = true;
            }

        }

        /**
         * Loads regions from the database if none have arrived from the server. Each distinct UUID
         * that passes proximityFilter gets one Region with null major and minor, covering all its
         * beacons. A RuntimeException for one region is printed and that region skipped, so the
         * rest still register.
         */
        private Void monitorRegions() {
            if (BeaconManager.this.regions == null) {
                DbHelper helper = BeaconManager.this.dbHelper;
                BeaconManager.this.regions = new CopyOnWriteArrayList(helper.listBeaconRegions());
            }

            String filter = BeaconManager.this.proximityFilter;
            if (BeaconManager.this.regions != null && BeaconManager.this.regions.size() > 0) {
                ArrayList startedUuids = new ArrayList();

                for (int i = 0; i < BeaconManager.this.regions.size(); ++i) {
                    ElderexBeaconRegion region = BeaconManager.this.regions.get(i);
                    if (!startedUuids.contains(region.proximityUUID()) && (filter == null || filter.equalsIgnoreCase(region.proximityUUID()))) {
                        try {
                            String regionId;
                            // The unique id is the prefix plus the region id, or plus the loop
                            // index when the id is null or the text null: the region at index 3
                            // without an id gets ContextualInteractionsRegion_3.
                            if (region.id() != null && !region.id().equals("null")) {
                                regionId = "ContextualInteractionsRegion_" + region.id();
                            } else {
                                regionId = "ContextualInteractionsRegion_" + i;
                            }

                            Region monitoredRegion = new Region(regionId, region.proximityUUID(), null, null);
                            // startedUuids compares exactly but this check ignores case, so UUIDs
                            // differing only in case still get a single registration.
                            if (!this.isUuidMonitored(region.proximityUUID())) {
                                BeaconManager.this.beaconMonitor.startMonitoring(monitoredRegion);
                                BeaconManager.this.monitoredRegions.add(monitoredRegion);
                                startedUuids.add(region.proximityUUID());
                                if (BatteryStateReporter.peekInstance() != null && BatteryStateReporter.peekInstance().enabled) {
                                    JSONObject object = new JSONObject();

                                    try {
                                        object.put("type", "MONITORING_STARTED");
                                        object = BatteryStateReporter.addTimestamps(object);
                                        object.put("uuid", monitoredRegion.getProximityUuid());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    UpdateDumpFileTask task = new UpdateDumpFileTask();
                                    task.execute(new JSONObject[]{object});
                                }
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return null;
        }

        /**
         * True when a registered region has this UUID, ignoring case.
         */
        private boolean isUuidMonitored(String proximityUuid) {
            boolean monitored = false;

            Region region;
            for (Iterator iterator = BeaconManager.this.monitoredRegions.iterator(); iterator.hasNext(); monitored = false) {
                region = (Region) iterator.next();
                if (region.getProximityUuid().equalsIgnoreCase(proximityUuid)) {
                    monitored = true;
                    break;
                }
            }

            return monitored;
        }

        /**
         * Same scheme as the manager's decodeString, with this class's table: the first byte is 99
         * minus twice valueKey, and each next byte adds the next entry, starting at four times
         * indexKey plus four.
         */
        private static String decodeString(short sizeKey, int valueKey, short indexKey) {
            byte[] data = encodedStrings;
            int value = 99 - valueKey * 2;
            int size = sizeKey * 4 + 26;
            int index = indexKey * 4 + 4;
            byte[] out = new byte[size];
            int last = size - 1;
            int pos = 0;
            if (data == null) {
                value = last + value;
                index++;
            }

            while (true) {
                out[pos] = (byte) value;
                int next = pos + 1;
                if (pos == last) {
                    return new String(out, 0);
                }

                value += data[index];
                index++;
                pos = next;
            }
        }

        /**
         * Same unchecked-cast throw as the manager's rethrow.
         */
        private <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
            throw (T) x;
        }

        /**
         * Lets the notifier classes reach the manager.
         */
        final BeaconManager outer() {
            return BeaconManager.this;
        }
    }

    /**
     * Tears down monitoring in the background: the wipe-out thread, the regions, the monitor, the
     * beacon map and the base class's monitoring. onPostExecute clears the start flags, tells
     * ElderexService the manager stopped, and posts SERVICE_STOPPED.
     */
    final class StopMonitoringTask extends AsyncTask {
        private static final byte[] encodedStrings = new byte[]{89, 102, -88, -62, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61,
                -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
        private static int stringKey = 237;
        private Handler handler;

        @Override
        protected final Object doInBackground(Object[] params) {
            if (BeaconManager.this.beaconMonitor != null) {
                // The wipe-out thread is stopped first, blocking until it ends, so no stale-beacon
                // pass runs against the map being replaced.
                BeaconManager.this.stopWipeOutThread();
                BeaconManager.this.stopMonitoringRegions();
                BeaconManager.this.beaconMonitor.deinit();
                // A fresh map, so beacons seen before the stop do not count after a restart.
                BeaconManager.this.beaconsByKey = new ConcurrentHashMap<>();
                BeaconManager.super.stopMonitoring();
                // ready is cleared last, so a later startMonitoring can start again.
                BeaconManager.this.ready = false;
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                BeaconManager.this.starting = false;
                // With starting and monitoringActive cleared, startMonitoring may launch a new
                // start.
                BeaconManager.this.monitoringActive = false;
                // BEACON_MANAGER_STOPPED is delivered to ElderexService through startService.
                Intent intent = new Intent(BeaconManager.this.context, ElderexService.class);
                intent.setAction("com.elderex.sdk.service.ElderexService.action.BEACON_MANAGER_STOPPED");
                BeaconManager.this.context.startService(intent);
                try {
                    Object[] logArgs = new Object[2];
                    logArgs[1] = "uBeacon monitoring stopped.";
                    logArgs[0] = "ElderexBeaconManager";
                    byte key = (byte) (encodedStrings[26] - 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                            .getMethod("b", String.class, String.class).invoke(null, logArgs)).intValue();
                } catch (Throwable t) {
                    throw t.getCause();
                }
                if (BatteryStateReporter.peekInstance() != null) {
                    BatteryStateReporter reporter = BatteryStateReporter.peekInstance();
                    reporter.reportEvent("ELDEREX_SDK_STOPPED");
                }

                this.handler.post(new MonitoringStoppedNotifier(this));
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        /**
         * Sets starting as soon as the task is created, on the caller's thread, so startMonitoring
         * cannot launch a start while the stop is pending; onPostExecute clears it. The handler is
         * bound to the main looper for the final status post.
         */
        public StopMonitoringTask() {
            BeaconManager.this.starting = true;
            this.handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Like the other decodeString methods, but each step subtracts the table entry: the size
         * is 26 minus twice sizeKey, and the first byte is 99 plus three times valueKey.
         */
        private static String decodeString(short sizeKey, short indexKey, int valueKey) {
            byte[] data = encodedStrings;
            int size = 26 - sizeKey * 2;
            int index = indexKey * 4 + 4;
            int value = valueKey * 3 + 99;
            byte[] out = new byte[size];
            int last = size - 1;
            int pos = -1;
            if (data == null) {
                value += -last;
                index++;
            }

            while (true) {
                pos++;
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0);
                }

                value += -data[index];
                index++;
            }
        }

        private <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
            throw (T) x;
        }

        final BeaconManager outer() {
            return BeaconManager.this;
        }
    }

    /**
     * Prepares and starts monitoring off the main thread and returns whether Bluetooth LE was
     * available; onPostExecute clears starting and calls stopMonitoring when it was not.
     */
    final class StartServiceTask extends AsyncTask {
        private static final byte[] encodedStrings = new byte[]{67, -124, 17, -56, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61,
                -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
        private static int stringKey = 239;
        /**
         * Created in onPreExecute on the main thread and bound to the main looper, so status posts
         * from the background run there.
         */
        private Handler handler;

        private StartServiceTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            try {
                Boolean started;
                if (BeaconManager.this.isBluetoothLeSupported()) {
                    // Existing registrations and beacons are cleared before the new start.
                    BeaconManager.this.stopMonitoringRegions();
                    BeaconManager.this.beaconsByKey = new ConcurrentHashMap<>();
                    boolean fetchStarted = BeaconManager.this.startFetchIfNeeded();
                    // The monitor singleton is fetched and initialized before the wipe-out thread
                    // starts and before regions are registered.
                    BeaconManager.this.beaconMonitor = UBeaconMonitor.getInstance(BeaconManager.this.context);
                    BeaconManager.this.beaconMonitor.init(BeaconManager.this.context);
                    BeaconManager.this.startWipeOutThread();
                    // Without a fetch, regions are registered at once from what is already known;
                    // with a fetch, registration is left to receivedNewAreas, which posts it once
                    // a beacons response is parsed.
                    if (!fetchStarted) {
                        BeaconManager.this.registerRegions();
                    }

                    SharedPreferences.Editor editor = BeaconManager.this.sdk.preferences.edit();
                    // Written with commit, so it is stored before the starting status is posted.
                    editor.putBoolean("com.elderex.sdk.PREF_BEACON_MANAGER_WAS_RUNNING", true);
                    editor.commit();
                    try {
                        Object[] logArgs = new Object[2];
                        logArgs[1] = "uBeacon service starting...";
                        logArgs[0] = "ElderexBeaconManager";
                        byte key = (byte) (encodedStrings[26] - 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                                .getMethod("b", String.class, String.class).invoke(null, logArgs)).intValue();
                    } catch (Throwable t) {
                        throw t.getCause();
                    }
                    this.handler.post(new ServiceStartingNotifier(this));
                    started = true;
                } else {
                    try {
                        Object[] logArgs = new Object[2];
                        logArgs[1] = "uBeacon service is not available.";
                        logArgs[0] = "ElderexBeaconManager";
                        byte key = (byte) (encodedStrings[26] - 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                                .getMethod("e", String.class, String.class).invoke(null, logArgs)).intValue();
                    } catch (Throwable t) {
                        throw t.getCause();
                    }
                    this.handler.post(new ServiceUnavailableNotifier(this));
                    started = false;
                }

                return started;
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a non-null Boolean on both branches, so the unboxing cannot
            // fail.
            Boolean started = (Boolean) result;
            BeaconManager.this.starting = false;
            if (!started) {
                // starting is already cleared, so stopMonitoring launches StopMonitoringTask at
                // once, unless region registration is still running, in which case
                // StopWaitRunnable waits for it.
                BeaconManager.this.stopMonitoring();
            }

        }

        @Override
        protected final void onPreExecute() {
            // Set on the main thread before the background work starts, matching the check in
            // startMonitoring.
            BeaconManager.this.starting = true;
            this.handler = new Handler(Looper.getMainLooper());
            if (BatteryStateReporter.peekInstance() != null) {
                BatteryStateReporter reporter = BatteryStateReporter.peekInstance();
                reporter.reportEvent("ELDEREX_SDK_STARTING");
            }

        }

        /**
         * Same scheme as the other decodeString methods, subtracting each table entry: the size is
         * sizeKey*4+26, the first byte is 99 plus three times valueKey, and the index starts at 4
         * minus three times indexKey.
         */
        private static String decodeString(byte sizeKey, short valueKey, short indexKey) {
            int size = sizeKey * 4 + 26;
            int value = valueKey * 3 + 99;
            byte[] data = encodedStrings;
            int index = 4 - indexKey * 3;
            byte[] out = new byte[size];
            int last = size - 1;
            int pos = 0;
            if (data == null) {
                value = index + -last;
                index++;
            }

            while (true) {
                out[pos] = (byte) value;
                int next = pos + 1;
                if (pos == last) {
                    return new String(out, 0);
                }

                value += -data[index];
                index++;
                pos = next;
            }
        }

        private <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
            throw (T) x;
        }

        final BeaconManager outer() {
            return BeaconManager.this;
        }
    }

    /**
     * Applies server settings only when the response reports success, its namespace_uid equals the
     * manager's namespace ignoring case, and its verification_key equals, also ignoring case, the
     * SHA-1 hex of the namespace followed by the SDK base URL. Any other response is reported and
     * leaves the stored settings unchanged.
     */
    public static final class ApplicationResponseListener implements ResponseListener {
        private static final byte[] encodedStrings = new byte[]{45, 122, -82, 34, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7,
                61, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
        private static int stringKey = 210;
        /**
         * Used to reach the SDK instance and its beacon manager when a response arrives.
         */
        private Context context;

        public ApplicationResponseListener(Context context) {
            this.context = context;
        }

        @Override
        public final void onResponse(JSONObject response) throws Exception {
            try {
                BeaconManager manager = ElderexSDK.getInstance(this.context).getBeaconManager();
                if (response.optBoolean("success") && response.optString("namespace_uid").equalsIgnoreCase(manager.namespace)) {
                    String expectedKey = sha1Hex(manager.namespace + ElderexSDK.getInstance(this.context).baseUrl);
                    if (response.optString("verification_key").equalsIgnoreCase(expectedKey)) {
                        // Missing fields fall back to the same defaults loadPreferences uses.
                        manager.applyApplicationSettings(response.optString("anti_hacking_protocol", "none"),
                                response.optString("service_proximity_uuid", ""),
                                response.optString("secure_proximity_uuid", ""),
                                response.optString("normal_proximity_uuid", ""),
                                response.optString("verification_key", ""),
                                response.optString("max_distance_medium_far", "10.0"));
                    } else {
                        try {
                            Object[] logArgs = new Object[2];
                            logArgs[1] = "Base URL not allowed";
                            logArgs[0] = "ElderexBeaconManager";
                            byte key = (byte) (encodedStrings[26] - 1);
                            ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                                    .getMethod("d", String.class, String.class).invoke(null, logArgs)).intValue();
                        } catch (Throwable t) {
                            throw t.getCause();
                        }
                    }
                } else {
                    // An empty argument array is passed so the method taking format arguments can
                    // be invoked.
                    Object[] formatArgs = new Object[0];
                    try {
                        Object[] logArgs = new Object[3];
                        logArgs[2] = formatArgs;
                        logArgs[1] = "Application request wasn't successful.";
                        logArgs[0] = "ElderexBeaconManager";
                        byte key = (byte) (encodedStrings[26] - 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                                .getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs)).intValue();
                    } catch (Throwable t) {
                        throw t.getCause();
                    }
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        /**
         * Only reports the failed URL and error; the settings are left as they were.
         */
        @Override
        public final void onError(VolleyError error, String url) {
            try {
                Object[] formatArgs = {url, error};
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = formatArgs;
                    logArgs[1] = "Application request produced an error (url %s) (exception %s)";
                    logArgs[0] = "ElderexBeaconManager";
                    byte key = (byte) (encodedStrings[26] - 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                            .getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs)).intValue();
                } catch (Throwable t) {
                    throw t.getCause();
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        /**
         * Same subtracting scheme: the size is 26 minus four times sizeKey, the first byte is 99
         * minus four times valueKey, and the index starts at four times indexKey plus four.
         */
        private static String decodeString(short sizeKey, short indexKey, int valueKey) {
            int size = 26 - sizeKey * 4;
            byte[] data = encodedStrings;
            int start = indexKey * 4 + 4;
            int value = 99 - valueKey * 4;
            byte[] out = new byte[size];
            int last = size - 1;
            int pos = 0;
            int index = start;
            if (data == null) {
                index++;
                value = start + -value;
            }

            while (true) {
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0);
                }

                pos++;
                byte step = data[index];
                index++;
                value += -step;
            }
        }

        private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
            throw (T) x;
        }
    }

    /**
     * Receives the beacons query result. Parsing and storing run on a separate thread so the
     * callback returns at once, and a request error clears the manager's ready flag.
     */
    public final class BeaconsResponseListener implements ResponseListener {
        private static final byte[] encodedStrings = new byte[]{12, 33, -1, -59, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7,
                61, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
        private static int stringKey = 32;
        /**
         * One deserializer per listener, used by every ResponseHandler thread it starts.
         */
        BeaconsResponseDeserializer deserializer = new BeaconsResponseDeserializer();

        @Override
        public final void onResponse(JSONObject response) throws Exception {
            if (BatteryStateReporter.peekInstance() != null) {
                BatteryStateReporter.peekInstance().reportEvent("FETCHING_RULES_END");
            }

            new Thread(new BeaconsResponseListener.ResponseHandler(response), "ElderexHandleResponseThread").start();
        }

        @Override
        public final void onError(VolleyError error, String url) {
            try {
                Object[] formatArgs = new Object[]{url, error};
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = formatArgs;
                    logArgs[1] = "Got error while requesting becon regions (url %s) (exception %s)";
                    logArgs[0] = "ElderexBeaconManager";
                    byte key = (byte) (encodedStrings[26] - 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                            .getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs)).intValue();
                } catch (Throwable t) {
                    throw t.getCause();
                }

                try {
                    // Clearing ready lets a later startMonitoring call start again; a failure to
                    // reach the SDK instance is ignored.
                    ElderexSDK.requireInstance().getBeaconManager().ready = false;
                } catch (Exception e) {
                    ;
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        /**
         * Same subtracting scheme: the first byte is 99 minus four times valueKey, the index
         * starts at three times indexKey plus four, and the size is sizeKey*3+26.
         */
        private static String decodeString(short valueKey, short indexKey, byte sizeKey) {
            int value = 99 - valueKey * 4;
            int index = indexKey * 3 + 4;
            byte[] data = encodedStrings;
            int size = sizeKey * 3 + 26;
            byte[] out = new byte[size];
            int last = size - 1;
            int pos = 0;
            if (data == null) {
                value = index + -last;
                index++;
            }

            while (true) {
                out[pos] = (byte) value;
                int next = pos + 1;
                if (pos == last) {
                    return new String(out, 0);
                }

                value += -data[index];
                index++;
                pos = next;
            }
        }

        private <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
            throw (T) x;
        }

        /**
         * Parses one response into regions and metadata, hands the regions to the manager, then
         * writes them to the database. Every failure sets error and breaks out of the labeled
         * block to one shared report at the end; success returns from inside the block.
         */
        private final class ResponseHandler implements Runnable {
            private static final byte[] encodedStrings = new byte[]{21, 60, -21, 54, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15,
                    -7, 61, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
            private static int stringKey = 184;
            /**
             * The raw response, turned back into text with toString for the deserializer.
             */
            private JSONObject json;

            public ResponseHandler(JSONObject json) {
                this.json = json;
            }

            @Override
            public final void run() {
                try {
                    BeaconsResponse response = null;
                    Exception error;
                    handling:
                    {
                        BeaconManager manager;
                        try {
                            // Without an SDK instance, nothing is parsed.
                            manager = ElderexSDK.requireInstance().getBeaconManager();
                        } catch (Exception e) {
                            error = e;
                            break handling;
                        }

                        Metadata metadata;
                        ArrayList newRegions;
                        try {
                            response = (BeaconsResponse) BeaconsResponseListener.this.deserializer.deserialize(this.json.toString());
                            metadata = new Metadata("B");
                            // With no expiry in the response, the data stays valid until noon
                            // local time on January 1 of year 3000.
                            if (response.valid_until == null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, 3000);
                                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.HOUR_OF_DAY, 12);
                                metadata.setValidUntilDatetime(calendar.getTime());
                            } else {
                                metadata.setValidUntilDatetime(response.valid_until);
                            }

                            // The metadata centre comes from the query's coordinates when both are
                            // present, otherwise from the manager's last location; a missing
                            // location is replaced by a new Location, whose latitude and longitude
                            // are 0.0.
                            if (response.query_params.lat != null && response.query_params.lng != null) {
                                metadata.setCenterLatitude(response.query_params.lat.doubleValue());
                                metadata.setCenterLongitude(response.query_params.lng.doubleValue());
                            } else {
                                if (manager.lastLocation == null) {
                                    manager.updateLocation(new Location("fused"));
                                }

                                Location location = manager.lastLocation;
                                metadata.setCenterLatitude(location.getLatitude());
                                metadata.setCenterLongitude(location.getLongitude());
                            }

                            // The query radius is multiplied by 1000, so 2.5 becomes 2500.0; with
                            // no radius given it is 100000.0.
                            if (response.query_params.radius == null) {
                                metadata.setRadius(100000.0D);
                            } else {
                                metadata.setRadius(response.query_params.radius * 1000.0D);
                            }

                            newRegions = new ArrayList(response.u_beacons == null ? 0 : response.u_beacons.size());
                            if (response.u_beacons != null) {
                                for (BeaconRegion beaconRegion : response.u_beacons) {
                                    newRegions.add(new ElderexBeaconRegion(beaconRegion));
                                }
                            }

                            // The manager gets the new regions before the database write, so the
                            // in-memory regions update even if saving fails below.
                            manager.receivedNewAreas(newRegions);
                        } catch (Exception e) {
                            try {
                                String message = String.format("Error when parsing beacons, we don't save any beacon (response %s)", response);
                                try {
                                    Object[] logArgs = new Object[3];
                                    logArgs[2] = e;
                                    logArgs[1] = message;
                                    logArgs[0] = "ElderexBeaconManager";
                                    byte key = (byte) (encodedStrings[26] - 1);
                                    ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                                            .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                                } catch (Throwable t) {
                                    throw t.getCause();
                                }
                                // Rethrowing hands the same exception to the catch below, which
                                // records it and leaves the block, so it is also reported at the
                                // end.
                                throw e;
                            } catch (Exception rethrown) {
                                error = rethrown;
                                break handling;
                            }
                        }

                        try {
                            // remove_ids are copied for the incremental update; null gives an
                            // empty list.
                            ArrayList removeIds = new ArrayList(response.remove_ids == null ? 0 : response.remove_ids.size());
                            if (response.remove_ids != null) {
                                for (String removeId : response.remove_ids) {
                                    removeIds.add(removeId);
                                }
                            }

                            // saveBeaconRegions runs on the first fetch, when there is no latest
                            // update, or when forceFetch is set, and forceFetch is cleared only
                            // after it succeeds; otherwise updateBeaconRegions gets the new
                            // regions and the ids to remove.
                            if (manager.getLatestUpdate() == null || BeaconsResponseListener.this.outer().forceFetch) {
                                try {
                                    BeaconsResponseListener.this.outer().dbHelper.saveBeaconRegions(newRegions, metadata);
                                } catch (Exception e) {
                                    try {
                                        Object[] logArgs = new Object[3];
                                        logArgs[2] = e;
                                        logArgs[1] = "Got error while saving becon regions";
                                        logArgs[0] = "ElderexBeaconManager";
                                        byte key = (byte) (encodedStrings[26] - 1);
                                        ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                                    } catch (Throwable t) {
                                        throw t.getCause();
                                    }
                                    // Nothing was stored: the store is not marked filled or updated.
                                    return;
                                }
                                BeaconsResponseListener.this.outer().forceFetch = false;
                            } else {
                                try {
                                    DbHelper helper = BeaconsResponseListener.this.outer().dbHelper;
                                    helper.updateBeaconRegions(newRegions, removeIds, metadata);
                                } catch (Exception e) {
                                    try {
                                        Object[] logArgs = new Object[3];
                                        logArgs[2] = e;
                                        logArgs[1] = "Got error while updating becon regions";
                                        logArgs[0] = "ElderexBeaconManager";
                                        byte key = (byte) (encodedStrings[26] - 1);
                                        ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                                    } catch (Throwable t) {
                                        throw t.getCause();
                                    }
                                    // Nothing was stored: the store is not marked filled or updated.
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            error = e;
                            break handling;
                        }

                        try {
                            SharedPreferences.Editor editor = ElderexSDK.requireInstance().preferences.edit();
                            // DATABASE_NOT_EMPTY is set after either write succeeds, but the
                            // latest update time moves only when the response reports success.
                            editor.putBoolean("DATABASE_NOT_EMPTY", true);
                            editor.commit();
                            if (response.success) {
                                manager.setLatestUpdate(new Date());
                            }
                            return;
                        } catch (Exception e) {
                            error = e;
                        }
                    }

                    // Shared report for every failure that broke out of the block; response is
                    // still null if parsing failed before it was set.
                    String message = String.format("Error when parsing beacons, we don't save any beacon (response %s)", response);
                    try {
                        Object[] logArgs = new Object[3];
                        logArgs[2] = error;
                        logArgs[1] = message;
                        logArgs[0] = "ElderexBeaconManager";
                        byte key = (byte) (encodedStrings[26] - 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, key, key))
                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                    } catch (Throwable t) {
                        throw t.getCause();
                    }
                } catch (Throwable undeclared) {
                    throw rethrow(undeclared);
                }
            }

            /**
             * Same subtracting scheme: the size is sizeKey*4+26, the first byte is 99 minus three
             * times valueKey, and the index starts at 3 minus three times indexKey and is advanced
             * before each read.
             */
            private static String decodeString(short indexKey, byte valueKey, byte sizeKey) {
                int size = sizeKey * 4 + 26;
                byte[] data = encodedStrings;
                int index = 3 - indexKey * 3;
                int value = 99 - valueKey * 3;
                byte[] out = new byte[size];
                int last = size - 1;
                int pos = 0;
                if (data == null) {
                    value = index + -last;
                }

                while (true) {
                    out[pos] = (byte) value;
                    index++;
                    int next = pos + 1;
                    if (pos == last) {
                        return new String(out, 0);
                    }

                    value += -data[index];
                    pos = next;
                }
            }

            private <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
                throw (T) x;
            }
        }

        final BeaconManager outer() {
            return BeaconManager.this;
        }
    }

    /**
     * One queued rule evaluation: a transition kind, the region, and the beacon that caused it.
     * Ordering and equality both use the numeric priority of the region's first rule.
     */
    static final class TransitionEntry implements Comparable {
        /**
         * Kinds used in this document: 1 for the first sighting of a UUID, 2 for the delayed UUID
         * exit, 3 for a beacon in range during a round, 4 for a stale beacon's exit.
         */
        int transitionKind;
        ElderexBeaconRegion region;
        /**
         * Null for kinds 1 and 2.
         */
        ElderexBeacon beacon;

        /**
         * Compares priorities as numbers, so "2" sorts before "10": 2 < 10 gives -1. Throws if the
         * region has no rules or the priority is not an integer.
         */
        @Override
        public final int compareTo(Object other) {
            TransitionEntry otherEntry = (TransitionEntry) other;
            int priority = Integer.parseInt(((ElderexRule) new ArrayList(this.region.mRules).get(0)).antecedant().priority());
            int otherPriority = Integer.parseInt(((ElderexRule) new ArrayList(otherEntry.region.mRules).get(0)).antecedant().priority());
            if (priority != otherPriority) {
                if (priority > otherPriority) {
                    return 1;
                }

                if (priority < otherPriority) {
                    return -1;
                }
            }

            return 0;
        }

        public TransitionEntry(int transitionKind, ElderexBeaconRegion region, ElderexBeacon beacon) {
            this.transitionKind = transitionKind;
            this.region = region;
            this.beacon = beacon;
        }

        /**
         * Debug text with the first rule's priority, the kind and the region id.
         */
        @Override
        public final String toString() {
            Object[] formatArgs = new Object[3];
            formatArgs[0] = ((ElderexRule) new ArrayList(this.region.mRules).get(0)).antecedant().priority();
            formatArgs[1] = this.transitionKind;
            formatArgs[2] = this.region.id();
            return String.format("(priority \"%s\") (transitionKind \"%s\") (area \"%s\") ", formatArgs);
        }

        @Override
        public final int hashCode() {
            return this.region.hashCode() + 37 + this.transitionKind + this.beacon.hashCode();
        }

        /**
         * Entries are equal when their first rules share a priority, whatever their regions, which
         * matches compareTo returning 0.
         */
        @Override
        public final boolean equals(Object other) {
            boolean equal;
            if (this == other) {
                equal = true;
            } else if (!(other instanceof BeaconManager.TransitionEntry)) {
                equal = false;
            } else {
                BeaconManager.TransitionEntry otherEntry = (BeaconManager.TransitionEntry) other;
                int priority = Integer.parseInt(((ElderexRule) new ArrayList(this.region.mRules).get(0)).antecedant().priority());
                equal = priority == Integer.parseInt(((ElderexRule) new ArrayList(otherEntry.region.mRules).get(0)).antecedant().priority());
            }

            return equal;
        }
    }

    /**
     * Runs one ranging round on the serial executor: it feeds the ranged notifiers when there are
     * any, then always hands the raw beacons to processRangedBeacons.
     */
    final class RangingTask extends AsyncTask {
        private RangingTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return this.handleRangedBeacons((List[]) params);
        }

        /**
         * Wraps each UBeacon in a new ElderexBeacon, keeping the list order.
         */
        private static ArrayList toElderexBeacons(ArrayList<UBeacon> beacons) {
            ArrayList converted = new ArrayList();
            Iterator iterator = beacons.iterator();

            while (iterator.hasNext()) {
                UBeacon beacon = (UBeacon) iterator.next();
                ElderexBeacon elderexBeacon = new ElderexBeacon(beacon);
                converted.add(elderexBeacon);
            }

            return converted;
        }

        private Void handleRangedBeacons(List<UBeacon>... lists) {
            // The callback's list is copied before use.
            ArrayList beacons = new ArrayList(lists[0]);

            try {
                if (BeaconManager.this.rangedNotifiers != null && BeaconManager.this.rangedNotifiers.size() > 0) {
                    this.mergeRecentBeacons(toElderexBeacons(beacons));
                    BeaconManager.this.recentBeacons = sortByDistance(BeaconManager.this.recentBeacons);
                    List sortedBeacons = BeaconManager.this.recentBeacons;
                    if (BeaconManager.this.rangedNotifiers != null && BeaconManager.this.rangedNotifiers.size() > 0) {
                        this.notifyRangedNotifiers(sortedBeacons);
                    }
                }

                // Runs whether or not notifiers exist; any exception is printed so later rounds
                // still run.
                BeaconManager.this.processRangedBeacons(beacons);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * In-place bubble sort by ascending distance that keeps equal distances in their order:
         * distances 5.0, 1.2, 3.4 end as 1.2, 3.4, 5.0. The list passed in is changed and
         * returned.
         */
        private static List<ElderexBeacon> sortByDistance(List<ElderexBeacon> beacons) {
            for (int i = 0; i < beacons.size() - 1; ++i) {
                for (int j = 1; j < beacons.size() - i; ++j) {
                    double previousDistance = beacons.get(j - 1).getDistance();
                    double distance = beacons.get(j).getDistance();
                    if (previousDistance > distance) {
                        ElderexBeacon swapped = beacons.get(j - 1);
                        beacons.set(j - 1, beacons.get(j));
                        beacons.set(j, swapped);
                    }
                }
            }

            return beacons;
        }

        /**
         * The first round adopts the converted list as it is, without pruning. Later rounds
         * replace a beacon equal to one already held, append new ones, and then drop any not seen
         * in the last 5000 ms, so a beacon last seen 6000 ms ago is removed.
         */
        private void mergeRecentBeacons(ArrayList<ElderexBeacon> beacons) {
            if (BeaconManager.this.recentBeacons == null) {
                BeaconManager.this.recentBeacons = beacons;
            } else {
                if (beacons != null) {
                    Iterator iterator = beacons.iterator();

                    while (iterator.hasNext()) {
                        ElderexBeacon beacon = (ElderexBeacon) iterator.next();
                        int index = BeaconManager.this.recentBeacons.indexOf(beacon);
                        if (index < 0) {
                            BeaconManager.this.recentBeacons.add(beacon);
                        } else {
                            BeaconManager.this.recentBeacons.set(index, beacon);
                        }
                    }
                }

                // Pruning holds the list's monitor while it iterates and removes.
                synchronized (BeaconManager.this.recentBeacons) {
                    Iterator iterator = BeaconManager.this.recentBeacons.iterator();

                    while (iterator.hasNext()) {
                        ElderexBeacon beacon = (ElderexBeacon) iterator.next();
                        long lastSeen = beacon.getLastSeen().getTime();
                        long threshold = System.currentTimeMillis() - 5000L;
                        if (lastSeen < threshold) {
                            iterator.remove();
                        }
                    }
                }
            }

        }

        /**
         * Copies the beacons so the notifiers get a list that the next round's merge and sort do
         * not change, then calls each notifier's didRangeBeacons on the main thread.
         */
        private void notifyRangedNotifiers(List<ElderexBeacon> beacons) {
            ArrayList rangedBeacons = new ArrayList();

            for (ElderexBeacon beacon : beacons) {
                rangedBeacons.add(beacon);
            }

            Runnable notifyRunnable = new Runnable() {
                @Override
                public final void run() {
                    // The notifier list is read when the runnable runs, not when it was posted.
                    Iterator iterator = RangingTask.this.outer().rangedNotifiers.iterator();
                    while (iterator.hasNext()) {
                        ElderexRangedBeaconsNotifier notifier = (ElderexRangedBeaconsNotifier) iterator.next();
                        notifier.didRangeBeacons(rangedBeacons);
                    }
                }
            };
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(notifyRunnable);
        }

        final BeaconManager outer() {
            return BeaconManager.this;
        }
    }

    /**
     * Its presence in activeRegionEntries marks a proximity UUID as entered.
     */
    public static final class RegionEntry {
        String proximityUuid;

        public RegionEntry(String proximityUuid) {
            this.proximityUuid = proximityUuid;
        }
    }
}
