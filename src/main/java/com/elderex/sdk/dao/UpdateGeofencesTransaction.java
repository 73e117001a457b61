/*
 * Runs one geofence update, called through TransactionManager.callInTransaction from
 * DbHelper.updateGeofences. Geofences with the expired ids are looked up and deleted, and the
 * count is reported. Each given geofence is then saved with its rules. After each save, an
 * existing event counter for the geofence's first rule gets its minimum and maximum counts and
 * periods from that rule's antecedant, and so does the group counter matching its type and group
 * id. The metadata is saved last, so it is kept only if every earlier step succeeded.
 */
package com.elderex.sdk.dao;

import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

import com.j256.ormlite.stmt.PreparedQuery;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class UpdateGeofencesTransaction implements Callable
{
        /**
         * Geofences to save, copied by updateGeofences, which passes an empty copy for a null
         * list.
         */
        private List geofencesToSave;
        /**
         * Ids of geofences to delete, copied from the caller's list before the transaction starts.
         */
        private List expiredGeofences;
        private Metadata metadata;

        public UpdateGeofencesTransaction(DbHelper helper, ArrayList expired, ArrayList geofences, Metadata metadata) {
            this.helper = helper;
            expiredGeofences = expired;
            geofencesToSave = geofences;
            this.metadata = metadata;
        }
                                            private DbHelper helper;

        @Override
        public final Object call() throws Exception
        {
            return runGeofenceUpdate();
        }

        /**
         * Ids with no stored geofence are absent from the lookup result, so the reported number
         * counts only the geofences deleted.
         */
        private Void runGeofenceUpdate() throws Exception {
            // delete each expired geofence and it's rules

            List<ElderexGeofence> expiredGeofenceList = helper.findGeofencesByIds(expiredGeofences);

            for(ElderexGeofence geofence : expiredGeofenceList)
            {
                helper.deleteGeofence(geofence);
            }

            String logString = "Deleted: " + expiredGeofenceList.size() + " expired geofences";
            Object[] logArgs = new Object[2];
            logArgs[1] = logString;
            logArgs[0] = "elderex.DbHelper";
            try
            {
                // Here both keys are table entry 26 plus one, unlike the derivations in the other
                // two classes. Method a is looked up with two String parameters and invoked
                // statically.
                byte firstKey = (byte) (encodedBytes[26] + 1);
                byte secondKey = firstKey;
                Method method = ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("a", String.class, String.class);

                ((Integer) method.invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                // The invoked method's own exception, taken from the InvocationTargetException, is
                // thrown on unwrapped and aborts the transaction.
                throw rethrow(reflectionError.getCause());
            }


            // insert each geofence chunk
            for(Object geofenceObject : geofencesToSave)
            {
                // Cast from the raw list, which updateGeofences fills from a List of
                // ElderexGeofence.
                ElderexGeofence geofence = (ElderexGeofence)geofenceObject;

                helper.saveGeofence(geofence);

                // A geofence with no rules throws IndexOutOfBoundsException here, after its own
                // save, which rolls the whole transaction back.
                ElderexRule firstRule = (new ArrayList<ElderexRule>(geofence.mRules)).get(0);

                // check if any counters exist and if they do, then update them with the rule values

                if(helper.eventCounterDao == null)
                {
                    helper.eventCounterDao = helper.getDao(EventCounter.class);
                }

                // Same three-key match as DbHelper.deleteAreaCounters, so the refreshed counter is
                // the one a later delete of this geofence removes.
                PreparedQuery<EventCounter> query = helper.eventCounterDao.queryBuilder().where().eq("areaKey", geofence.getAreaType()).and().eq("areaId", geofence.id()).and().eq("ruleId", (new ArrayList<ElderexRule>(geofence.mRules)).get(0).id()).prepare();

                if(helper.eventCounterDao == null)
                {
                    helper.eventCounterDao = helper.getDao(EventCounter.class);
                }

                List<EventCounter> result = helper.eventCounterDao.query(query);

                // Only an existing counter gets the new limits; none is created when the query
                // finds nothing.
                if(null!=result && result.size()>0)
                {
                    EventCounter counter = result.get(0);
                    counter.setMaximumEventCount(firstRule.getAntecedant().maximumEventCount());
                    counter.setMaximumEventsPeriod(firstRule.getAntecedant().maximumEventsPeriod());
                    counter.setMinimumEventCount(firstRule.getAntecedant().minimumEventCount());
                    counter.setMinimumEventsPeriod(firstRule.getAntecedant().minimumEventsPeriod());
                    helper.saveEventCounter(counter);
                }

                // The group counter is matched on type and group id only, so among geofences in
                // the list that share a group, the one saved last sets the group limits.
                if(geofence.groupId()!=null)
                {
                    if(helper.eventGroupCounterDao == null)
                    {
                        helper.eventGroupCounterDao = helper.getDao(EventGroupCounter.class);
                    }

                    PreparedQuery<EventGroupCounter> groupQuery = helper.eventGroupCounterDao.queryBuilder().where().eq("areaKey", geofence.getAreaType()).and().eq("groupId", geofence.groupId()).prepare();

                    if(helper.eventGroupCounterDao == null)
                    {
                        helper.eventGroupCounterDao = helper.getDao(EventGroupCounter.class);
                    }

                    List<EventGroupCounter> groupResult = helper.eventGroupCounterDao.query(groupQuery);
                    if(null!=groupResult && groupResult.size()>0)
                    {
                        EventGroupCounter groupCounter = groupResult.get(0);

                        groupCounter.setMaximumGroupEventCount(firstRule.getAntecedant().maximumGroupEventCount());
                        groupCounter.setMaximumGroupEventsPeriod(firstRule.getAntecedant().maximumGroupEventsPeriod());
                        groupCounter.setMinimumGroupEventCount(firstRule.getAntecedant().minimumGroupEventCount());
                        groupCounter.setMinimumGroupEventsPeriod(firstRule.getAntecedant().minimumGroupEventsPeriod());
                        helper.saveEventGroupCounter(groupCounter);
                    }
                }
            }

            // Saved after every geofence and counter, inside the same transaction.
            helper.saveMetadata(metadata);

            // must return null!
            return null;
        }

    private static final byte[] encodedBytes = {3, -67, 90, -3, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
    private static int decodeSeed = 185;

    // Rebuilds a string from the encoded byte table
    private static String decodeString(byte lengthKey, byte valueKey, byte offsetKey) {
        // Builds a string of 26 + 4 * lengthKey characters starting from the byte 99 - 2 *
        // valueKey. Unlike the other two decoders, each following byte adds the next table entry
        // instead of subtracting it. Entries are read from index 4 - 2 * offsetKey onward, and
        // each value is narrowed to a byte, wrapping modulo 256.
        int value = 99 - valueKey * 2;
        int length = lengthKey * 4 + 26;
        byte[] source = encodedBytes;
        int index = 3 - offsetKey * 2;
        byte[] dst = new byte[length];
        int dstIndex;
        if (source == null) {
            value = length + value;
            dstIndex = 0;
        } else {
            dstIndex = 0;
        }
        while (true) {
            int next = dstIndex + 1;
            dst[dstIndex] = (byte) value;
            index++;
            if (next == length) {
                return new String(dst, 0);
            }
            value += source[index];
            dstIndex = next;
        }
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Unchecked rethrow: the cast to T lets a checked cause leave call without being declared
        // or wrapped.
        throw (T) thrown;
    }
}
