package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Geofence monitoring end to end: areas from the backend replacement, fixes through LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceMonitoringTest {

    /**
     * NORTH_LAT is 0.0116° north of the Tower, about 1.3 km, which is outside its geofence.
     */
    private static final double TOWER_LAT = 48.8584, TOWER_LNG = 2.2945, NORTH_LAT = 48.8700;

    private SdkTestSupport support;
    /**
     * The delegate appends while the awaits poll the list. A copy-on-write list lets reads and
     * appends overlap.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private ElderexGeofenceManager manager;

    @Before
    public void setUp() throws Exception {
        support = new SdkTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    @Test
    public void fixesInAndOutOfTheTowerFireItsRulesUntilStopped() throws Exception {
        grantLocation();
        addTowerExitRule();
        // in the background the SDK posts notifications instead of opening the rule's URL
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                support.app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // Makes this process report IMPORTANCE_BACKGROUND, so the rules post notifications.
        shadowOf(support.app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        start(NORTH_LAT, TOWER_LNG);
        // ids() is sorted, so the string compare does not depend on fetch order.
        assertTrue(SdkTestSupport.await(() -> manager.isMonitoring() && ids().equals("[21]")));
        ElderexGeofence tower = manager.geofences().get(0);
        SdkTestSupport.settle(2); // the fetched fences are registered before the device moves

        support.fix(TOWER_LAT, TOWER_LNG);
        // a fetch landing while inside re-registers the fences, and ENTER comes again (as with Play services)
        assertTrue(SdkTestSupport.await(() -> calls.contains("rule 1 21") && notifications().contains("You are at the tower")));
        assertTrue(calls.contains("entered 21"));
        // An area stays active while the device is inside it, and becomes inactive on exit.
        assertTrue(manager.areaIsActive(tower));

        support.fix(NORTH_LAT, TOWER_LNG);
        assertTrue(SdkTestSupport.await(() -> calls.contains("rule 2 21") && notifications().contains("You left the tower")));
        assertTrue(calls.contains("exited 21"));
        assertFalse(manager.areaIsActive(tower));

        manager.stop();
        // Runs the service so the stop takes effect. A fix inside then reaches no delegate call.
        support.runService();
        assertFalse(manager.isMonitoring());
        calls.clear();
        support.fix(TOWER_LAT, TOWER_LNG);
        assertEquals("[]", calls.toString());

        // started again with the stored areas: monitoring, and the fix inside enters again
        support.fix(NORTH_LAT, TOWER_LNG);
        assertTrue(manager.start());
        support.runService();
        assertTrue(manager.isMonitoring());
        support.fix(TOWER_LAT, TOWER_LNG);
        assertTrue(calls.contains("entered 21"));
    }

    @Test
    public void positionsAreReportedAndAFarMoveFetchesTheAreasAroundIt() throws Exception {
        grantLocation();
        start(NORTH_LAT, TOWER_LNG);
        assertTrue(SdkTestSupport.await(() -> manager.isMonitoring() && ids().equals("[21]")));
        // The 1e-9 tolerance compares the doubles without requiring exact equality.
        assertEquals(NORTH_LAT, manager.currentPosition().getLatitude(), 1e-9);
        assertEquals(NORTH_LAT, manager.getLastKnownPosition().getLatitude(), 1e-9);
        assertTrue(calls.contains("position " + NORTH_LAT));
        SdkTestSupport.settle(2); // a late fetch of the start lands before the server changes

        // a geofence 53 km north appears on the server: a move 20 km north, under half the 50 km
        // fetch radius, fetches nothing (a fetch there would bring it)
        editGeofences(list -> {
            JsonObject north = list.get(0).deepCopy().getAsJsonObject();
            north.addProperty("id", "23");
            // 0.48° north of NORTH_LAT, about 53 km, so it is beyond the 50 km radius of the first
            // fetch.
            north.addProperty("lat", 49.35);
            list.add(north);
        });
        // 0.18° north of NORTH_LAT is about 20 km.
        support.fix(49.05, TOWER_LNG);
        assertTrue(calls.contains("position 49.05"));
        SdkTestSupport.settle(2);
        assertEquals("[21]", ids());
        // Old Port, Marseille: 660 km away, more than half the fetch radius
        support.fix(43.2951, 5.3744);
        // Geofence 22 only comes with a fetch around the new position.
        assertTrue(SdkTestSupport.await(() -> ids().contains("22")));
        assertTrue(calls.contains("position 43.2951"));
        assertEquals(43.2951, manager.currentPosition().getLatitude(), 1e-9);
    }

    @Test
    public void withoutLocationPermissionNoGeofenceIsRegistered() throws Exception {
        start(NORTH_LAT, TOWER_LNG);
        // Without the permission, monitoring still starts and reports status 0. Both geofences are
        // fetched, yet a fix inside enters none.
        assertTrue(SdkTestSupport.await(() -> manager.isMonitoring() && calls.contains("status 0")));
        assertTrue(SdkTestSupport.await(() -> manager.geofences().size() == 2));
        support.fix(TOWER_LAT, TOWER_LNG);
        assertFalse(calls.contains("entered 21"));
    }

    private void grantLocation() {
        shadowOf(support.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The example data has no on_exit rule for the Tower: the test's copy gets one. */
    private void addTowerExitRule() throws Exception {
        editGeofences(list -> {
            JsonArray rules = list.get(0).getAsJsonObject().getAsJsonArray("rules_actions");
            // Copies the first rule so it keeps its other fields, with a new id 19 and trigger
            // on_exit.
            JsonObject exit = rules.get(0).deepCopy().getAsJsonObject();
            exit.addProperty("id", "19");
            exit.getAsJsonObject("rule").addProperty("trigger", "on_exit");
            // The notify_user value is a JSON string that itself holds JSON, hence the double
            // escaping.
            exit.add("action", JsonParser.parseString("{\"notify_user\": \"{\\\"alertTitle\\\":\\\"Tower\\\","
                    + "\\\"alertBody\\\":\\\"You left the tower\\\",\\\"payload\\\":{}}\"}"));
            rules.add(exit);
        });
    }

    /** Edits the demo namespace's geofence list in the test's copy of the example data. */
    private void editGeofences(Consumer<JsonArray> edit) throws Exception {
        support.editData(data -> edit.accept(data.getAsJsonObject("namespaces").getAsJsonObject("demo")
                .getAsJsonObject("geofences").getAsJsonArray("u_geofences")));
    }

    private void start(double lat, double lng) {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        sdk.setNamespace("demo");
        manager = sdk.getGeofenceManager();
        manager.setAreaDelegate(new SdkTestSupport.RecordingDelegate(calls, new ArrayList<>(), () -> true));
        support.fix(lat, lng);
        assertTrue(manager.start());
        support.runService();
    }

    private String ids() {
        // Sorted, so the result does not depend on the order of the list.
        return manager.geofences().stream().map(ElderexArea::id).sorted().collect(Collectors.toList()).toString();
    }

    private List<String> notifications() {
        // The android.text extra holds the notification body. String.valueOf turns a missing body
        // into "null".
        return shadowOf(support.app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence("android.text"))).collect(Collectors.toList());
    }
}
