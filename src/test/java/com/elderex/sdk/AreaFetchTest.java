package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventCounterPersistor;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.helper.UserRegistrationMgr;
import com.elderex.sdk.obfuscated.BeaconManager;
import com.elderex.sdk.obfuscated.FetchManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Area fetch and storage against the backend replacement: beacon regions, geofences, application settings. */
@RunWith(RobolectricTestRunner.class)
public class AreaFetchTest {

    private SdkTestSupport support;
    private ElderexSDK sdk;
    private ElderexBeaconManager beacons;
    private ElderexGeofenceManager geofences;
    private DbHelper db;

    @Before
    public void setUp() throws Exception {
        support = new SdkTestSupport();
        sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        db = new DbHelper(support.app);
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    @Test
    public void fetchStoresTheNamespaceAreasWithRulesHoursAndTimeZone() throws Exception {
        fetchDemo();
        // Request log entries read "METHOD path -> status".
        assertTrue(support.requests.contains("GET /u_beacons/query.json?&namespace=demo -> 200"));
        assertTrue(support.requests.contains("GET /u_geofences/query.json?&namespace=demo -> 200"));

        ElderexBeaconRegion lobby = beacons.beaconRegions().get(0);
        assertEquals("Lobby", lobby.name());
        assertEquals("0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", lobby.proximityUUID());
        assertEquals(Integer.valueOf(100), lobby.major());
        assertEquals(Integer.valueOf(1), lobby.minor());
        // Sorted "id trigger" strings, so storage order does not matter.
        assertEquals("[7 on_entry, 8 on_exit]", rules(lobby));
        assertEquals("[12]", ids(db.listBeaconRegions()));
        assertEquals(1, beacons.areas().size());
        assertEquals(1, beacons.getNumberOfRules());

        assertEquals("[21, 22]", ids(db.listGeofences()));
        assertEquals(2, geofences.areas().size());
        assertEquals(2, geofences.getNumberOfRules());
        // read back from the database: rules with their actions, opening hours and time zone
        com.elderex.sdk.implementation.ElderexGeofence tower = (com.elderex.sdk.implementation.ElderexGeofence)
                geofences.geofences().stream().filter(g -> g.id().equals("21")).findFirst().get();
        assertEquals(0.2, tower.radius(), 1e-9);
        assertEquals("[9 on_entry]", rules(tower));
        ElderexRule.Action action = tower.mRules.iterator().next().action();
        // Only {server} is filled in at fetch time; {udid} stays in the template.
        assertEquals("{server}/wallet/demo-ticket?udid={udid}".replace("{server}", support.server.baseUrl()),
                action.passbookUrlTemplate());
        assertTrue(action.message().contains("You are at the tower"));
        // Time zone and opening hours have no public getter here, so they are read by reflection.
        Object zone = ReflectionHelpers.callInstanceMethod(tower, "getTimezone");
        assertEquals("Europe/Paris", ReflectionHelpers.getField(zone, "zone"));
        ElderexOpenInterval hours = ReflectionHelpers.callInstanceMethod(tower, "getOpenInterval");
        assertEquals(7, hours.openingDays().size());
        // Opening hours hold all seven weekdays plus one dated exception.
        assertEquals(1, hours.specificDays().size());
    }

    @Test
    public void laterFetchesApplyRemoveIdsAndAMalformedReplyChangesNothing() throws Exception {
        edit(demo -> {
            JsonArray list = demo.getAsJsonObject("beacons").getAsJsonArray("u_beacons");
            // A copy of the lobby with its own id and minor 2, so both are stored as separate
            // regions.
            JsonObject hall = list.get(0).deepCopy().getAsJsonObject();
            hall.addProperty("id", "13");
            hall.addProperty("minor", "2");
            list.add(hall);
        });
        fetchDemo();
        assertTrue(SdkTestSupport.await(() -> ids(db.listBeaconRegions()).equals("[12, 13]")));
        assertEquals("[21, 22]", ids(db.listGeofences()));

        edit(demo -> {
            JsonObject block = demo.getAsJsonObject("beacons");
            // Index 1 is the hall added above, since edits change the same copy of the data.
            block.getAsJsonArray("u_beacons").remove(1);
            block.add("remove_ids", JsonParser.parseString("[\"13\"]"));
            block = demo.getAsJsonObject("geofences");
            block.getAsJsonArray("u_geofences").remove(1);
            block.getAsJsonArray("u_geofences").get(0).getAsJsonObject().addProperty("name", "Tower 2");
            block.add("remove_ids", JsonParser.parseString("[\"22\"]"));
        });
        sdk.fetchAreas();
        // Both changes must land: 13 removed by remove_ids, 22 removed and 21 renamed.
        assertTrue(SdkTestSupport.await(() -> ids(db.listBeaconRegions()).equals("[12]")
                && names(db.listGeofences()).equals("[21 Tower 2]")));
        assertEquals("[12]", ids(beacons.beaconRegions()));

        // an area without its required time zone: the whole reply is dropped
        edit(demo -> {
            for (String block : new String[] {"beacons", "geofences"}) {
                JsonArray list = demo.getAsJsonObject(block).getAsJsonArray("u_" + block);
                list.get(0).getAsJsonObject().addProperty("name", "Changed");
                // The copy keeps the first area's rename, so the check below shows whether any
                // part of the reply was applied.
                JsonObject broken = list.get(0).deepCopy().getAsJsonObject();
                broken.addProperty("id", "99");
                broken.remove("timezone");
                list.add(broken);
                // An empty list, so nothing is removed by id in this round.
                demo.getAsJsonObject(block).add("remove_ids", new JsonArray());
            }
        });
        // Only requests made after this point count as this fetch's.
        int before = support.requests.size();
        sdk.fetchAreas();
        assertTrue(SdkTestSupport.await(() -> support.requests.subList(before, support.requests.size()).containsAll(List.of(
                "GET /u_beacons/query.json?&namespace=demo -> 200", "GET /u_geofences/query.json?&namespace=demo -> 200"))));
        // A reply that changes nothing gives nothing to wait for, so this allows time for
        // processing.
        SdkTestSupport.settle(2);
        // Names are unchanged: neither the renames nor area 99 were stored.
        assertEquals("[12 Lobby]", names(db.listBeaconRegions()));
        assertEquals("[21 Tower 2]", names(db.listGeofences()));
    }

    @Test
    public void namespaceChangeEmptiesStoredAreasAndCountersAndFetchesTheNewOnes() throws Exception {
        editNamespaces(namespaces -> {
            JsonObject other = namespaces.getAsJsonObject("demo").deepCopy();
            // The other namespace gets different ids (41, 31), so its areas can be told apart from
            // the demo ones.
            other.getAsJsonObject("beacons").getAsJsonArray("u_beacons").get(0).getAsJsonObject().addProperty("id", "41");
            JsonArray fences = other.getAsJsonObject("geofences").getAsJsonArray("u_geofences");
            fences.remove(1);
            fences.get(0).getAsJsonObject().addProperty("id", "31");
            namespaces.add("other", other);
        });
        fetchDemo();
        EventCounter counter = new EventCounter();
        counter.setAreaId("21");
        counter.setAreaKey("G");
        counter.setEvent(1);
        counter.setRuleId("9");
        EventCounterPersistor.getInstance(support.app).increment(counter);
        GlobalLimitsCounterPersistor.getInstance(support.app).increment(new GlobalLimitsCounter());
        assertEquals(1, EventCounterPersistor.getInstance(support.app).getCurrentCounter(counter));

        sdk.setNamespace("other");
        // The namespace change empties areas and counters before returning, so no wait is needed
        // here.
        assertEquals("[]", ids(db.listGeofences()));
        assertEquals("[]", ids(db.listBeaconRegions()));
        assertEquals(0, EventCounterPersistor.getInstance(support.app).getCurrentCounter(counter));
        assertEquals(0, GlobalLimitsCounterPersistor.getInstance(support.app).getCurrentCounter(new GlobalLimitsCounter()));
        assertTrue(SdkTestSupport.await(() -> ids(db.listGeofences()).equals("[31]")
                && ids(db.listBeaconRegions()).equals("[41]")));
        assertEquals("[41]", ids(beacons.beaconRegions()));
        assertTrue(support.requests.contains("GET /u_geofences/query.json?&namespace=other -> 200"));
    }

    @Test
    public void applicationSettingsApplyOnlyWithTheVerificationKey() throws Exception {
        edit(demo -> {
            demo.getAsJsonObject("application").addProperty("anti_hacking_protocol", "rotating_advertisement");
            demo.getAsJsonObject("application").addProperty("max_distance_medium_far", "12.5");
        });
        fetchDemo();
        SharedPreferences preferences = com.elderex.sdk.implementation.ElderexSDK.requireInstance().preferences;
        assertTrue(support.requests.contains("GET /u_applications/query.json?&namespace=demo -> 200"));
        assertTrue(SdkTestSupport.await(() -> "12.5".equals(preferences.getString("Bmax_distance_medium_far", null))));
        // Stored settings take a "B" prefix on their keys.
        assertEquals("rotating_advertisement", preferences.getString("Banti_hacking_protocol", null));

        // a reply whose key was made for another base URL changes nothing
        JSONObject reply = new JSONObject().put("success", true).put("namespace_uid", "demo")
                .put("verification_key", "6229a2c49b440c26c091b722ba9de916813694d9")
                .put("anti_hacking_protocol", "none").put("max_distance_medium_far", "3.0");
        // The listener is fed directly, without the server, with a key that does not match this
        // base URL.
        new BeaconManager.ApplicationResponseListener(support.app).onResponse(reply);
        assertEquals("12.5", preferences.getString("Bmax_distance_medium_far", null));
        assertEquals("rotating_advertisement", preferences.getString("Banti_hacking_protocol", null));
    }

    @Test
    public void theFetchScheduleIsKeptOverARestart() throws Exception {
        sdk.setFetchPeriodSeconds(0);
        // A period of 0 is not kept; 3600 s is read back.
        assertEquals(3600, sdk.fetchPeriodSeconds());
        long start = System.currentTimeMillis();
        // the fetch loop compares the stored time with android.text.format.Time, which reads this clock
        SystemClock.setCurrentTimeMillis(start);
        fetchDemo();
        // the loop schedules the next fetch one period ahead; a restart reads it back
        assertTrue(SdkTestSupport.await(() -> sdk.nextFetchTime().getTime() >= start + 3599000));
        long next = sdk.nextFetchTime().getTime();
        restart();
        // Times are compared in whole seconds on the way back from a restart.
        assertEquals(next / 1000, sdk.nextFetchTime().getTime() / 1000);

        // a period and a next time set by the app are read back too
        long later = System.currentTimeMillis() + 600000;
        sdk.setFetchPeriodSeconds(120);
        sdk.setNextFetchTime(new Date(later));
        restart();
        assertEquals(120, sdk.fetchPeriodSeconds());
        assertEquals(later / 1000, sdk.nextFetchTime().getTime() / 1000);
    }

    @Test
    public void aShorterPeriodBringsTheNextFetchesForward() throws Exception {
        // Sets the clock android.text.format.Time reads to the current wall time, so stored times
        // and loop checks agree.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        long start = System.currentTimeMillis();
        fetchDemo();
        // after the forced fetches (start, user registered) the beacon loop sleeps until the next one, an hour ahead
        com.elderex.sdk.implementation.ElderexSDK implementation = com.elderex.sdk.implementation.ElderexSDK.requireInstance();
        FetchManager monitor = implementation.getBeaconManager().getMonitor();
        SharedPreferences registration = support.app.getSharedPreferences(UserRegistrationMgr.PREFS_NAME, 0);
        // Registration done, no forced fetch pending and the loop asleep with the next fetch an
        // hour away. Only then does a shorter period have something to bring forward.
        assertTrue(SdkTestSupport.await(() -> registration.getBoolean(UserRegistrationMgr.PREF_KEY, false)
                && !monitor.forceFetch && ReflectionHelpers.<Boolean>getField(monitor, "sleeping")
                && sdk.nextFetchTime().getTime() >= start + 3599000));
        int before = beaconQueries();
        sdk.setFetchPeriodSeconds(1);
        // Two more queries show the sleeping loop woke up and went on at the new 1 s period, not
        // after the hour.
        assertTrue(SdkTestSupport.await(() -> beaconQueries() >= before + 2));
        assertTrue(sdk.nextFetchTime().getTime() < System.currentTimeMillis() + 60000);
    }

    @Test
    public void aLoopRestartedDuringItsCheckEndsOnItsOwnThread() throws Exception {
        fetchDemo();
        FetchManager monitor = com.elderex.sdk.implementation.ElderexSDK.requireInstance().getBeaconManager().getMonitor();
        Thread oldThread = ReflectionHelpers.getField(monitor, "fetchThread");
        Handler oldHandler = ReflectionHelpers.getField(monitor, "handler");
        Runnable oldLoop = ReflectionHelpers.getField(monitor, "loopRunnable");
        // the old loop's check asks the fetcher, which stops and starts the loop and waits for the new one
        ReflectionHelpers.setField(monitor, "fetcher", new FetchManager.AreaFetcher() {
            public void fetchAreas() {
            }

            public boolean advise(boolean shouldFetchAreas) {
                if (Thread.currentThread() == oldThread) {
                    monitor.stop();
                    monitor.start();
                    // Waits until start has installed a new handler, so the old thread returns
                    // only after the restart.
                    SdkTestSupport.await(() -> ReflectionHelpers.getField(monitor, "handler") != oldHandler);
                }
                // No fetch is advised, so fetchAreas is never reached.
                return false;
            }

            public String getTag() {
                return null;
            }
        });
        monitor.requestFetch();
        assertTrue(SdkTestSupport.await(() -> !oldThread.isAlive()));
        SdkTestSupport.settle(1);
        // The new handler must not have picked up the old loop's runnable.
        assertFalse(ReflectionHelpers.<Handler>getField(monitor, "handler").hasCallbacks(oldLoop));
    }

    @Test
    public void fetchAdviceFollowsAnEmptyStoreAForcedOrDueFetchAndTheGeofenceFetcher() throws Exception {
        com.elderex.sdk.implementation.ElderexSDK implementation = com.elderex.sdk.implementation.ElderexSDK.requireInstance();
        FetchManager beaconLoop = implementation.getBeaconManager().getMonitor();
        FetchManager geofenceLoop = implementation.getGeofenceManager().getMonitor();
        // nothing stored yet
        assertTrue(beaconLoop.checkFetchAdvice());
        implementation.preferences.edit().putBoolean("DATABASE_NOT_EMPTY", true).commit();
        // Once the store is marked not empty, with no force and nothing scheduled, there is no
        // fetch.
        assertFalse(beaconLoop.checkFetchAdvice());
        beaconLoop.forceFetch = true;
        assertTrue(beaconLoop.checkFetchAdvice());
        beaconLoop.forceFetch = false;
        ReflectionHelpers.setField(beaconLoop, "nextFetchScheduled", true);
        // A scheduled next fetch advises one.
        assertTrue(beaconLoop.checkFetchAdvice());
        // the geofence fetcher asks for a fetch while its areas are past their validity (none registered yet)
        assertTrue(geofenceLoop.checkFetchAdvice());
    }

    private int beaconQueries() {
        return (int) support.requests.stream().filter(r -> r.startsWith("GET /u_beacons/")).count();
    }

    /** Stops the fetch loops and starts the SDK again on the same preferences and database. */
    private void restart() throws Exception {
        com.elderex.sdk.implementation.ElderexSDK implementation = com.elderex.sdk.implementation.ElderexSDK.requireInstance();
        // Both loops stop before the SDK is forgotten, so the old instance's loops do not run next
        // to the new ones.
        implementation.getBeaconManager().getMonitor().stop();
        implementation.getGeofenceManager().getMonitor().stop();
        support.forget();
        sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
    }

    /** Sets the namespace "demo" and fetches both managers' areas. */
    private void fetchDemo() {
        sdk.setNamespace("demo");
        beacons = sdk.getBeaconManager();
        geofences = sdk.getGeofenceManager();
        sdk.fetchAreas();
        // Waits for both kinds: beacon regions in the manager and geofences in the database.
        assertTrue(SdkTestSupport.await(() -> beacons.beaconRegions() != null && !beacons.beaconRegions().isEmpty()
                && !db.listGeofences().isEmpty()));
    }

    /** Edits the demo namespace in the test's copy of the example data. */
    private void edit(Consumer<JsonObject> edit) throws Exception {
        // Edits go to the test's copy of the data that the replacement server replies from.
        editNamespaces(namespaces -> edit.accept(namespaces.getAsJsonObject("demo")));
    }

    private void editNamespaces(Consumer<JsonObject> edit) throws Exception {
        support.editData(data -> edit.accept(data.getAsJsonObject("namespaces")));
    }

    private static String ids(List<? extends ElderexArea> areas) {
        // Ids are sorted, so the comparison does not depend on storage or reply order.
        return areas.stream().map(ElderexArea::id).sorted().collect(Collectors.toList()).toString();
    }

    private static String names(List<? extends ElderexArea> areas) {
        return areas.stream().map(a -> a.id() + " " + a.name()).sorted().collect(Collectors.toList()).toString();
    }

    private static String rules(Object area) {
        // Rules are read through the implementation class's mRules field.
        Collection<com.elderex.sdk.implementation.ElderexRule> rules = ((com.elderex.sdk.implementation.ElderexArea) area).mRules;
        return rules.stream().map(r -> r.id() + " " + r.antecedant().trigger()).sorted().collect(Collectors.toList()).toString();
    }
}
