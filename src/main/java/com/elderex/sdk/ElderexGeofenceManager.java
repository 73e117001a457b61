/*
 * Geofence layer over the shared area manager. It holds its implementation both through the parent
 * and typed as GeofenceManager, which it uses to read the stored geofences. The first getInstance
 * call builds the single instance for the process.
 */
package com.elderex.sdk;

import com.elderex.sdk.obfuscated.GeofenceManager;

import java.util.ArrayList;
import java.util.List;

public class ElderexGeofenceManager extends ElderexAreaManager {

    private GeofenceManager geofenceImplementation;


    private ElderexGeofenceManager(GeofenceManager managerImplementation) {
        super(managerImplementation);
        geofenceImplementation = managerImplementation;
    }


    private static ElderexGeofenceManager instance;

    /**
     * Later calls ignore their argument and return the first instance.
     */
    public static synchronized ElderexGeofenceManager getInstance(GeofenceManager managerImplementation) {
        if (instance == null) {
            synchronized (ElderexGeofenceManager.class) {
                if (instance == null) {
                    instance = new ElderexGeofenceManager(managerImplementation);
                }
            }
        }
        return instance;
    }


    /**
     * Return a list of monitored geofences.
     */
    public List<ElderexGeofence> geofences() {
        // Reads the geofences through the implementation's database helper and returns them in a
        // new list.
        return new ArrayList<ElderexGeofence>((geofenceImplementation.dbHelper.listGeofences()));
    }

    public String managerKey() {
        return "G";
    }
}
