package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventCounterPersistor;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.EventGroupCounterPersistor;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.dao.DbHelper;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Global limits from limits.json and the counters the rules check. */
@RunWith(RobolectricTestRunner.class)
public class CountersTest {

    private SdkTestSupport support;
    private ElderexSDK sdk;
    private GlobalLimitsCounterPersistor global;

    @Before
    public void setUp() throws Exception {
        support = new SdkTestSupport();
        sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        global = GlobalLimitsCounterPersistor.getInstance(support.app);
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    @Test
    public void fetchedLimitsGoToTheRowTheCountersReadAndBoundTheGlobalCounter() throws Throwable {
        // Lowers the fetched limit from 10 to 2 in the test's copy of the data, so the third
        // increment below shows the bound.
        Files.writeString(support.data, Files.readString(support.data).replace("\"max_events\": \"10\"", "\"max_events\": \"2\""));
        sdk.setNamespace("demo");
        // a rule checked before the limits arrive creates the default row (no limit)
        assertEquals(0, global.findGlobalLimitsCounter(new GlobalLimitsCounter()).getMaximumEventCount());
        // The limits arrive asynchronously after the namespace is set. maximum() reads -1 on an
        // exception, so polling goes on instead of failing.
        assertTrue(SdkTestSupport.await(() -> maximum() == 2));
        // Still one row: the fetched limits landed in the default row rather than adding a second
        // one.
        assertEquals(1, new DbHelper(support.app).getGlobalLimitsCounterDao().countOf());
        GlobalLimitsCounter limits = global.findGlobalLimitsCounter(new GlobalLimitsCounter());
        assertEquals(86400, limits.getMaximumEventsPeriod());

        // With a maximum of 2, two increments are accepted and the third is refused without
        // counting, so the counter stays at 2.
        assertTrue(global.increment(new GlobalLimitsCounter()));
        assertTrue(global.increment(new GlobalLimitsCounter()));
        assertFalse(global.increment(new GlobalLimitsCounter()));
        assertEquals(2, global.getCurrentCounter(new GlobalLimitsCounter()));
        // After the reset the count starts from 0 again and an increment is accepted.
        sdk.resetGlobalCounter();
        assertEquals(0, global.getCurrentCounter(new GlobalLimitsCounter()));
        assertTrue(global.increment(new GlobalLimitsCounter()));
    }

    @Test
    public void resetAllEventsCountersZeroesTheRuleGroupAndGlobalCounters() throws Exception {
        sdk.setNamespace("demo");
        ElderexBeaconManager beacons = sdk.getBeaconManager();
        ElderexGeofenceManager geofences = sdk.getGeofenceManager();
        sdk.fetchAreas();
        // Waits until both managers hold the fetched areas (1 beacon region, 2 geofences) before
        // counting against them.
        assertTrue(SdkTestSupport.await(() -> beacons.beaconRegions() != null && beacons.beaconRegions().size() == 1
                && geofences.geofences().size() == 2));
        // what the Tower's rule 9 and the Lobby's rule 7 counted on entry (both areas are in group g1)
        EventCounter tower = counter("G", "21", "9");
        EventCounter lobby = counter("B", "12", "7");
        EventGroupCounter towerGroup = groupCounter("G", "21", "9");
        // Two entries for the Tower and one for the Lobby make the global total 3. Only the Tower
        // also counts in group g1.
        for (int i = 0; i < 2; i++) {
            EventCounterPersistor.getInstance(support.app).increment(tower);
            EventGroupCounterPersistor.getInstance(support.app).increment(towerGroup);
            global.increment(new GlobalLimitsCounter());
        }
        EventCounterPersistor.getInstance(support.app).increment(lobby);
        global.increment(new GlobalLimitsCounter());
        assertEquals(3, global.getCurrentCounter(new GlobalLimitsCounter()));

        sdk.resetAllEventsCounters();
        // The reset completes asynchronously. The helpers return -1 on an exception, which keeps
        // the await polling.
        assertTrue(SdkTestSupport.await(() -> count(tower) == 0 && count(lobby) == 0 && globalCount() == 0));
        assertEquals(0, EventGroupCounterPersistor.getInstance(support.app).getCurrentCounter(towerGroup));
    }

    @Test
    public void aNewCounterTrimsWithoutPeriodsAndDecrementsNoLowerThanZero() throws Exception {
        EventCounterPersistor counters = EventCounterPersistor.getInstance(support.app);
        EventCounter lobby = counter("B", "12", "7");
        // Trimming a counter that has no stored periods must not throw.
        counters.trimOutdatedHistoryElementsOfEventCounter(lobby);
        EventGroupCounterPersistor.getInstance(support.app).trimOutdatedHistoryElementsOfEventCounter(groupCounter("B", "12", "7"));
        // Decrementing at 0 leaves the count at 0, so the next increment gives 1, not 0.
        counters.decrement(lobby);
        assertEquals(0, counters.getCurrentCounter(lobby));
        assertTrue(counters.increment(lobby));
        assertEquals(1, counters.getCurrentCounter(lobby));
    }

    private static EventCounter counter(String key, String area, String rule) {
        EventCounter counter = new EventCounter();
        counter.setAreaKey(key);
        counter.setAreaId(area);
        counter.setRuleId(rule);
        // Every counter built here has event 1, for both the increments and the lookups.
        counter.setEvent(1);
        return counter;
    }

    private static EventGroupCounter groupCounter(String key, String area, String rule) {
        EventGroupCounter counter = new EventGroupCounter();
        // All group counters here use group g1, the group both areas belong to.
        counter.groupId = "g1";
        counter.setAreaKey(key);
        counter.setAreaId(area);
        counter.setRuleId(rule);
        counter.setEvent(1);
        return counter;
    }

    /**
     * Returns -1 on failure so an await poll treats it as "not yet".
     */
    private int count(EventCounter counter) {
        try {
            return EventCounterPersistor.getInstance(support.app).getCurrentCounter(counter);
        } catch (Exception e) {
            return -1;
        }
    }

    private int globalCount() {
        try {
            return global.getCurrentCounter(new GlobalLimitsCounter());
        } catch (Exception e) {
            return -1;
        }
    }

    private int maximum() {
        try {
            return global.findGlobalLimitsCounter(new GlobalLimitsCounter()).getMaximumEventCount();
        } catch (Exception e) {
            return -1;
        }
    }
}
