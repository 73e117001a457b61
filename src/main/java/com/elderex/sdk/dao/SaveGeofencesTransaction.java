/*
 * Replaces all stored geofences in one pass, run through TransactionManager.callInTransaction from
 * DbHelper.saveGeofences. It deletes every geofence returned by the helper's listGeofences, saves
 * each given geofence with its rules, then saves the metadata. An exception from any step
 * propagates out of call and makes the surrounding transaction roll back.
 */
package com.elderex.sdk.dao;

import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.implementation.ElderexGeofence;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SaveGeofencesTransaction implements Callable
{
        private List geofencesToSave;
        private Metadata metadata;

        public SaveGeofencesTransaction(DbHelper helper, ArrayList geofences, Metadata metadata) {
            this.helper = helper;
            geofencesToSave = geofences;
            this.metadata = metadata;
        }
                                            private DbHelper helper;

        @Override
        public final Object call() throws Exception
        {
            // The null result goes back through callInTransaction to saveGeofences, which ignores
            // it.
            return runGeofenceReplace();
        }

        private Void runGeofenceReplace() throws Exception {
            // delete each existing geofence and it's rules
            List<ElderexGeofence> geofenceList = helper.listGeofences();
            for(ElderexGeofence geofence : geofenceList)
            {
                helper.deleteGeofence(geofence);
            }

            // insert each geofence chunk
            for(Object geofenceObject : geofencesToSave)
            {
                // The raw list is filled by saveGeofences from a List of ElderexGeofence, so the
                // cast holds for lists passed that way.
                ElderexGeofence geofence = (ElderexGeofence)geofenceObject;

                helper.saveGeofence(geofence);

            }

            helper.saveMetadata(metadata);

            // must return null!
            return null;
        }
    }
