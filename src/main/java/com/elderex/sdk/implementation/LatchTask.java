/*
 * Timer task that checks a latched event again once the latch delay ends, and calls
 * ElderexArea.applyRule only if the condition still holds. For a beacon event it needs the area
 * still active and the region still in range. It then rereads the beacon's latest proximity from
 * the manager's beaconsByKey and compares it with the rule's proximity range; a region that is out
 * of range lets only on_exit rules through. Geofence events are applied without any new check.
 * Failures, including those from getManager, are logged through a reflectively loaded class.
 */
package com.elderex.sdk.implementation;

import com.elderex.sdk.obfuscated.ReflectiveBootstrap;
import com.elderex.sdk.obfuscated.BeaconManager;
import com.elderex.sdk.obfuscated.GeofenceManager;

import java.util.TimerTask;

final class LatchTask extends TimerTask {

    // Encoded name of the class that the log messages are passed to
    private static final byte[] ENCODED_CLASS_NAME = {118, 16, 50, 21, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15,
            7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};

    private ElderexArea area;
    private ElderexEvent event;
    private ElderexRule rule;

    LatchTask(ElderexArea area, ElderexEvent event, ElderexRule rule) {
        this.area = area;
        this.event = event;
        this.rule = rule;
    }

    @Override
    public void run() {
        try {
            // Any other pairing of manager and event type, such as a beacon manager with a
            // geofence event, does nothing.
            if (area.getManager() instanceof BeaconManager && event instanceof ElderexBeaconRegionEvent) {
                BeaconManager manager = (BeaconManager)area.getManager();
                ElderexBeaconRegionEvent beaconEvent = (ElderexBeaconRegionEvent)event;
                if (manager.isAreaActive(event.area()) && manager.isRegionInRange(beaconEvent.region)) {
                    int maximumProximity = rule.antecedant().maximumProximity();
                    int minimumProximity = rule.antecedant().minimumProximity();
                    ElderexBeacon beacon = beaconEvent.beacon;
                    String key = BeaconManager.buildBeaconKey(beacon.getProximityUuid(), beacon.getMajor(), beacon.getMinor());
                    // Reads the latest reading by UUID, major and minor. If there is no reading,
                    // nothing is applied, not even for an exit rule.
                    ElderexBeacon updatedBeacon = manager.beaconsByKey.get(key);
                    if (updatedBeacon != null) {
                        int proximity = updatedBeacon.getProximity();

                        // A FAR reading is split by distance: below the threshold it becomes
                        // MEDIUM_FAR, otherwise HIGH_FAR. A negative rule threshold falls back to
                        // the max_distance_medium_far preference, which defaults to 10.0; for
                        // example, 7.5 gives MEDIUM_FAR.
                        if(proximity == ElderexBeacon.PROXIMITY_FAR)
                        {
                        	//Check distance between the beacon and current position
                        	double distance = updatedBeacon.getDistance();
                        	double maxDistMedFar = rule.antecedant().maxDistanceMediumFar();
                        	if(maxDistMedFar < 0)
                                maxDistMedFar = Double.valueOf(manager.getStringPreferenceOrDefault("max_distance_medium_far", "10.0"));

                            if(distance < maxDistMedFar)
                                proximity = ElderexBeacon.PROXIMITY_MEDIUM_FAR;
                            else
                                proximity = ElderexBeacon.PROXIMITY_HIGH_FAR;
                        }
                        
                        // Rule bounds given as FAR are moved onto the split values, the lower
                        // bound to MEDIUM_FAR and the upper bound to HIGH_FAR, so they can be
                        // compared with a reading that was split above.
                        if (minimumProximity == ElderexBeacon.PROXIMITY_FAR)
                            minimumProximity = ElderexBeacon.PROXIMITY_MEDIUM_FAR;
                        if (maximumProximity == ElderexBeacon.PROXIMITY_FAR)
                            maximumProximity = ElderexBeacon.PROXIMITY_HIGH_FAR;

                        // Both bounds are inclusive.
                        boolean isBeaconProximityAccepted = ((proximity >= minimumProximity) && (proximity <= maximumProximity));

                        //The proximity has to be within the required boundaries at the end of timer
                        boolean onEntryValid = isBeaconProximityAccepted && rule.antecedant().trigger().equalsIgnoreCase("on_entry");
                        boolean onExitValid = isBeaconProximityAccepted && rule.antecedant().trigger().equalsIgnoreCase("on_exit");

                        // A trigger string other than on_entry or on_exit is never applied, even
                        // when the proximity is accepted.
                        if (onEntryValid || onExitValid) {
                            area.applyRule(rule, event);
                        }
                    }
                } else {
                    //region out of range, check exit rule
                    if(rule.antecedant().trigger().equalsIgnoreCase("on_exit")) {
                        // Also reached when the manager no longer reports the area as active, not
                        // only when the region is out of range.
                        area.applyRule(rule, event);
                    }
                }
            } else if (area.getManager() instanceof GeofenceManager && event instanceof ElderexGeofenceEvent) {
                area.applyRule(rule, event);
            }
        } catch (Exception e) {
            log("d", "ElderexArea", "Failed to retrieve manager", e);
        }
    }

    /**
     * Both seeds come from ENCODED_CLASS_NAME[26]; a reflection failure throws its cause
     * unchecked.
     */
    private static void log(String method, String tag, String message, Throwable error) {
        try {
            byte valueSeed = (byte) (ENCODED_CLASS_NAME[26] + 1);
            byte indexSeed = (byte) ENCODED_CLASS_NAME[26];
            ((Integer) ReflectiveBootstrap.loadClass(decodeClassName(valueSeed, indexSeed, (byte) (indexSeed + 1)))
                    .getMethod(method, String.class, String.class, Throwable.class)
                    .invoke(null, new Object[] {tag, message, error})).intValue();
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }
    }

    /**
     * The index is incremented before each read, so the first entry added is the one just after
     * indexSeed + 4.
     */
    private static String decodeClassName(byte valueSeed, short indexSeed, short sizeSeed) {
        int value = 99 - valueSeed * 2;
        byte[] source = ENCODED_CLASS_NAME;
        int size = sizeSeed * 3 + 26;
        int index = indexSeed + 4;
        byte[] result = new byte[size];
        int last = size - 1;
        int position;
        if (source == null) {
            position = 0;
            value = index + last;
        } else {
            position = 0;
        }
        while (true) {
            index++;
            result[position] = (byte) value;
            if (position == last) {
                return new String(result, 0);
            }
            position++;
            value += source[index];
        }
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
