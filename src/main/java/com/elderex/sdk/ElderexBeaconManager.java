/*
 * Beacon-specific layer over the shared area manager. It holds the same implementation object
 * twice: once through the parent for the common area settings, and once typed as BeaconManager.
 * Through that second reference, the beacon-only settings here (the proximity UUID filter, beacon
 * lifetime, ranged-beacon notifiers, activity JSON logging and scanning strategy) write directly
 * into its fields or methods. The first getInstance call builds the one instance shared by the
 * process.
 */
package com.elderex.sdk;

import com.elderex.beacon.ScanningStrategy;
import com.elderex.sdk.obfuscated.BeaconManager;
import com.elderex.sdk.obfuscated.Uuid;

import java.util.ArrayList;
import java.util.List;

/**
 * Beacon variant of the area manager; holds the implementation typed as BeaconManager for
 * beacon-only fields.
 */
public class ElderexBeaconManager extends ElderexAreaManager {

    private BeaconManager beaconImplementation;

    private ElderexBeaconManager(BeaconManager managerImplementation) {
        super(managerImplementation);
        beaconImplementation = managerImplementation;
    }

    private static ElderexBeaconManager instance;

    /**
     * Only the first call's argument is used; every later call returns the existing instance and
     * ignores what it is given.
     */
    public static synchronized ElderexBeaconManager getInstance(BeaconManager managerImplementation) {
        if (instance == null) {
            synchronized (ElderexBeaconManager.class) {
                if (instance == null) {
                    instance = new ElderexBeaconManager(managerImplementation);
                }
            }
        }
        return instance;
    }


    public void setProximityUUID(String aProximityUUID) {
        // Null clears the filter. Any other string is wrapped in a Uuid and stored as that
        // object's string form, so proximityUUID returns that form rather than the raw input.
        if (aProximityUUID == null) {
            beaconImplementation.proximityFilter = null;
        } else {
            beaconImplementation.proximityFilter = new Uuid(aProximityUUID).toString();
        }
    }


    public String proximityUUID() {
        return beaconImplementation.proximityFilter;
    }


    /**
     * Returns a list of beacon regions monitored
     *
     * @return The beacon regions
     */
    public List<ElderexBeaconRegion> beaconRegions() {
        // Returns a new list, so callers cannot change the implementation's own list; returns null
        // when no regions are held.
        return (beaconImplementation.regions != null ? new ArrayList<ElderexBeaconRegion>(beaconImplementation.regions) : null);
    }


    /**
     * Set the lifetime of a beacon in milliseconds
     *
     * @param lifetime
     */
    public void setBeaconLifeTimeMillis(long lifetime) {
        beaconImplementation.beaconTimeoutMs = lifetime;
    }

    /**
     * The notifier list is created on first use, and a notifier already in the list (by equals) is
     * not added a second time.
     */
    public void setRangedBeaconsNotifier(ElderexRangedBeaconsNotifier notifier) {
        if (beaconImplementation.rangedNotifiers == null) {
            beaconImplementation.rangedNotifiers = new ArrayList<>();
        }
        if (!beaconImplementation.rangedNotifiers.contains(notifier)) {
            beaconImplementation.rangedNotifiers.add(notifier);
        }
    }

    public boolean removeRangedBeaconsNotifier(ElderexRangedBeaconsNotifier notifier){
        // Returns false if no notifier list exists yet or the notifier was not in it.
        return (beaconImplementation.rangedNotifiers != null && beaconImplementation.rangedNotifiers.remove(notifier));
    }

    public void setActivityJsonLogEnabled(boolean enabled) {
        beaconImplementation.setActivityDumpEnabled(enabled);
    }

    public void setActivityJsonLogBatteryStateUpdatePeriod(long periodmillis) {
        beaconImplementation.setLogInterval(periodmillis);
    }

    public String managerKey() {
        return "B";
    }

    public void setScanningStrategy(ScanningStrategy strategy) {
        beaconImplementation.setScanningStrategy(strategy);
    }
}
