/*
 * Runs one beacon region update, called through TransactionManager.callInTransaction from
 * DbHelper.updateBeaconRegions. Regions whose ids are in the expired list are looked up and
 * deleted, and the count is reported. Each given region is then saved with its rules. After each
 * save, an existing event counter for the region's first rule gets its minimum and maximum counts
 * and periods from that rule's antecedant, and so does the region's group counter when it has a
 * group id. Counters are updated in place rather than recreated. The metadata is written last.
 */
package com.elderex.sdk.dao;

import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

import com.j256.ormlite.stmt.PreparedQuery;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This is the beacon counterpart of UpdateGeofencesTransaction. It deletes the expired regions by id, saves the
 * given ones with counter limits refreshed from the first rule, then saves the metadata.
 */
public final class UpdateBeaconRegionsTransaction implements Callable
{
        /**
         * Raw list of ElderexBeaconRegion objects; each element is cast when it is saved.
         */
        private ArrayList beaconsToSave;
        /**
         * Ids of the regions to delete, passed to findBeaconRegionsByIds.
         */
        private ArrayList expiredBeacons;
    private Metadata metadata;

    public UpdateBeaconRegionsTransaction(DbHelper helper, ArrayList expired, ArrayList beacons, Metadata metadata) {
            this.helper = helper;
            expiredBeacons = expired;
            beaconsToSave = beacons;
        this.metadata = metadata;
    }
                                            private DbHelper helper;

        @Override
        public final Object call() throws Exception
        {
            return runBeaconUpdate();
        }

        /**
         * Ids with no stored region are simply absent from the lookup result, so the reported
         * number counts only regions actually deleted.
         */
        private Void runBeaconUpdate() throws Exception {
            // delete each expired beacon and it's rules

            List<ElderexBeaconRegion> expiredBeaconList = helper.findBeaconRegionsByIds(expiredBeacons);

            for(ElderexBeaconRegion beacon : expiredBeaconList)
            {
                helper.deleteBeaconRegion(beacon);
            }

            String logString = "Deleted: " + expiredBeaconList.size() + " expired beacons";
            Object[] logArgs = new Object[2];
            logArgs[1] = logString;
            logArgs[0] = "elderex.DbHelper";
            try
            {
                // The keys differ from DbHelper's: the second is the negated table entry and the
                // offset key is one above it. The result feeds this class's own decodeString and
                // table. Method a is looked up with two String parameters and invoked statically.
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = (byte) -encodedBytes[26];
                Method method = ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) (secondKey + 1))).getMethod("a", String.class, String.class);

                ((Integer) method.invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                // For an InvocationTargetException the cause is the exception thrown inside method
                // a; it is thrown on unwrapped and aborts the transaction.
                throw rethrow(reflectionError.getCause());
            }

            // insert each new beacon
            for(Object beaconObject : beaconsToSave)
            {
                // Cast from the raw list; an element of another type throws ClassCastException and
                // rolls the transaction back.
                ElderexBeaconRegion beacon = (ElderexBeaconRegion)beaconObject;

                helper.saveBeaconRegion(beacon);

                // Element 0 of a copy of mRules. A region with no rules throws
                // IndexOutOfBoundsException here, after its own save, and the whole transaction
                // rolls back.
                ElderexRule firstRule = (new ArrayList<ElderexRule>(beacon.mRules)).get(0);

                // check if any counters exist and if they do, then update them with the rule values

                if(helper.eventCounterDao == null)
                {
                    helper.eventCounterDao = helper.getDao(EventCounter.class);
                }

                // Same three-key match as DbHelper.deleteAreaCounters, so the counter refreshed
                // here is the one a later delete of this region removes.
                PreparedQuery<EventCounter> query = helper.eventCounterDao.queryBuilder().where().eq("areaKey", beacon.getAreaType()).and().eq("areaId", beacon.id()).and().eq("ruleId", (new ArrayList<ElderexRule>(beacon.mRules)).get(0).id()).prepare();

                if(helper.eventCounterDao == null)
                {
                    helper.eventCounterDao = helper.getDao(EventCounter.class);
                }

                List<EventCounter> result = helper.eventCounterDao.query(query);

                // Only an existing counter is updated; when the query finds none, no counter is
                // created here.
                if(null!=result && result.size()>0)
                {
                    EventCounter counter = result.get(0);
                    counter.setMaximumEventCount(firstRule.getAntecedant().maximumEventCount());
                    counter.setMaximumEventsPeriod(firstRule.getAntecedant().maximumEventsPeriod());
                    counter.setMinimumEventCount(firstRule.getAntecedant().minimumEventCount());
                    counter.setMinimumEventsPeriod(firstRule.getAntecedant().minimumEventsPeriod());
                    // saveEventCounter also rewrites the counter's EventTime history rows, so the
                    // stored history is kept alongside the new limits.
                    helper.saveEventCounter(counter);
                }

                // The group counter is matched on area type and group id only. When several
                // regions in the list share a group, each one overwrites the group limits, so the
                // region saved last decides them.
                if(beacon.groupId()!=null)
                {
                    if(helper.eventGroupCounterDao == null)
                    {
                        helper.eventGroupCounterDao = helper.getDao(EventGroupCounter.class);
                    }

                    PreparedQuery<EventGroupCounter> groupQuery = helper.eventGroupCounterDao.queryBuilder().where().eq("areaKey", beacon.getAreaType()).and().eq("groupId", beacon.groupId()).prepare();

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

            // Written after all regions, so inside the transaction the metadata is stored only
            // when every delete and save before it succeeded.
            helper.saveMetadata(metadata);

            // must return null!
            return null;
        }

    /**
     * This class's own table for decodeString; entry 26 also supplies the keys at the call site.
     */
    private static final byte[] encodedBytes = {62, 39, 7, 87, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
    private static int decodeSeed = 99;

    // Rebuilds a string from the encoded byte table
    private static String decodeString(byte lengthKey, short offsetKey, byte valueKey) {
        // Builds a string of 26 - 3 * lengthKey characters. The first byte is 4 * valueKey + 99,
        // and each following byte subtracts the next table entry. The index is advanced before
        // each read, so the first entry used is at offsetKey + 5.
        int length = 26 - lengthKey * 3;
        int value = valueKey * 4 + 99;
        byte[] source = encodedBytes;
        int dstIndex = -1;
        int index = offsetKey + 4;
        byte[] dst = new byte[length];
        int last = length - 1;
        if (source == null) {
            value += -index;
        }
        while (true) {
            dstIndex++;
            dst[dstIndex] = (byte) value;
            index++;
            if (dstIndex == last) {
                return new String(dst, 0);
            }
            value += -source[index];
        }
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in DbHelper: a checked cause leaves call without being
        // declared or wrapped.
        throw (T) thrown;
    }
}
