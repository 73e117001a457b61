package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.elderex.beacon.ScanningStrategy;
import com.elderex.beacon.UBeaconTest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import server.BackendServer;

/** Beacon monitoring end to end: areas from the backend replacement, iBeacon frames through the shadow scanner. */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitoringTest {

    private SdkTestSupport support;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<ElderexEvent> events = new CopyOnWriteArrayList<>();
    private ElderexBeaconManager manager;
    /** What the delegate answers to shouldNotifyUserForEvent. */
    private volatile boolean answer = true;

    @Before
    public void setUp() throws Exception {
        support = new SdkTestSupport();
        shadowOf(support.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // in the background the SDK posts notifications instead of opening the rule's URL
        shadowOf(support.app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    @After
    public void tearDown() throws Exception {
        // This gives pending notifications a moment so they are posted before the manager stops.
        SdkTestSupport.settle(1); // notifications on their way are posted in this test, not the next
        if (manager != null) {
            manager.stop();
            support.runService();
        }
        support.close();
    }

    @Test
    public void lobbyFrameEntersFiresAndNotifiesThenSilenceExits() throws Exception {
        start(new Delegate());
        manager.setEnableAutomaticServerNotificationSending(false);
        ElderexArea lobby = manager.areas().get(0);
        assertTrue(manager.areaIsMonitored(lobby));
        assertFalse(manager.areaIsActive(lobby));

        advertise(100, 1, -65);
        assertTrue(SdkTestSupport.await(() -> calls.contains("rule 1 12") && notifications().contains("You entered the lobby")));
        assertTrue(calls.containsAll(List.of("entered 12", "should 1 12")));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("server ") && c.contains("/notify/welcome?ns=demo&udid=")
                && c.contains("&area=12")));
        assertTrue(manager.areaIsActive(lobby));
        Notification entry = notification("You entered the lobby");
        assertEquals("Welcome", entry.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(entry.extras.get(Notification.EXTRA_PICTURE));

        // silent past the beacon's life time
        assertTrue(SdkTestSupport.await(() -> calls.contains("rule 2 12") && notifications().contains("You left the lobby")));
        assertTrue(calls.contains("exited 12"));
        assertFalse(manager.areaIsActive(lobby));

        manager.stop();
        support.runService();
        assertFalse(manager.isMonitoring());
        calls.clear();
        advertise(100, 1, -65);
        // Once stopped, a frame reaches no scan callback and records nothing.
        assertEquals("[]", calls.toString());
    }

    @Test
    public void theNotifyServerDecisionChoosesTheNotification() throws Exception {
        locatedAt(48.8584, 2.2945);
        start(new Delegate());
        manager.addCustomHeaderForServerNotification("X-Shop", "42");
        visit();
        assertTrue(SdkTestSupport.await(() -> notifications().contains("Chosen by the notify server")));
        BackendServer.Received request = support.server.notifyRequests().get(0);
        assertEquals("demo", request.params.get("ns"));
        assertEquals("12", request.params.get("area"));
        assertEquals("48.8584", request.params.get("lat"));
        assertEquals(com.elderex.sdk.implementation.ElderexSDK.requireInstance().getDeviceId(), request.params.get("udid"));
        assertEquals(List.of("42"), request.headers.get("X-Shop"));

        support.editData(data -> data.getAsJsonObject("notify").getAsJsonObject("welcome").addProperty("decision", "enable"));
        visit();
        assertTrue(SdkTestSupport.await(() -> notifications().contains("You entered the lobby")));

        // any other decision, or a failed request, suppresses the entry notification: only the exits come
        support.editData(data -> data.getAsJsonObject("notify").getAsJsonObject("welcome").addProperty("decision", "quiet"));
        visit();
        support.editData(data -> data.getAsJsonObject("notify").remove("welcome"));
        visit();
        assertTrue(SdkTestSupport.await(() -> notifications().size() >= 6));
        SdkTestSupport.settle(1);
        // There is one request per visit, including the last one, whose data no longer has a
        // "welcome" entry.
        assertEquals(4, support.server.notifyRequests().size());
        assertEquals(List.of("Chosen by the notify server", "You entered the lobby", "You left the lobby"),
                notifications().stream().distinct().sorted().collect(Collectors.toList()));
        assertEquals(4, notifications().stream().filter("You left the lobby"::equals).count());
        // The count is two entry notifications (chosen and enabled) plus four exits.
        assertEquals(6, notifications().size());
    }

    @Test
    public void aDeclinedEventIsNotNotifiedAndDoesNotCount() throws Exception {
        editAreas(list -> {
            // This allows one event per 86400 s, that is, one per day.
            rule(list, 0, 0).addProperty("max_events", "1");
            rule(list, 0, 0).addProperty("max_events_period", "86400");
        });
        start(new Delegate());
        manager.setEnableAutomaticServerNotificationSending(false);
        // The plain delegate declines first; the assertions below show that a declined event
        // leaves the limit unused.
        answer = false;
        visit();
        assertTrue(calls.contains("should 1 12"));
        // a delayed delegate answers through its callback, here once no, then yes
        DelayedDelegate delayed = new DelayedDelegate();
        manager.setAreaDelegate(delayed);
        for (boolean yes : new boolean[] {false, true}) {
            visit();
            assertTrue(SdkTestSupport.await(() -> delayed.entry != null));
            delayed.entry.shouldNotifyUser(yes);
            // Clearing the callback makes the next wait need a fresh callback.
            delayed.entry = null;
        }
        assertTrue(SdkTestSupport.await(() -> notifications().contains("You entered the lobby")));
        assertEquals(1, notifications().stream().filter("You entered the lobby"::equals).count());
        // the one entry the rule allows is used up now
        visit();
        // The limit is spent, so the entry never reaches the delegate.
        assertTrue(delayed.entry == null);
    }

    @Test
    public void withoutAutomaticNotificationTheAppNotifies() throws Throwable {
        editAreas(list -> action(list, 0, 0).addProperty("open_url", "https://example.org/lobby"));
        start(new Delegate());
        manager.setEnableAutomaticServerNotificationSending(false);
        manager.setEnableAutomaticUserNotificationSending(false);
        advertise(100, 1, -65);
        assertTrue(SdkTestSupport.await(() -> calls.contains("notify 1 12")));
        assertTrue(notifications().isEmpty());

        ElderexEvent event = events.get(0);
        manager.notifyUserForEvent(event);
        assertTrue(SdkTestSupport.await(() -> notifications().contains("You entered the lobby")));
        manager.executeDefaultActionsForEvent(event);
        assertEquals("https://example.org/lobby", shadowOf(support.app).getNextStartedActivity().getStringExtra("webpage"));
        manager.defaultActionsExecutedForEvent(event);
        // Splitting with -1 gives one piece more than the number of matches, so "> 2" means at
        // least two "open_notif" entries.
        assertTrue(SdkTestSupport.await(() -> logs().split("open_notif", -1).length > 2));
    }

    @Test
    public void rangedBeaconsComeSortedByDistanceWithThePosition() throws Exception {
        locatedAt(48.8584, 2.2945);
        start(new Delegate());
        List<List<ElderexBeacon>> ranged = new CopyOnWriteArrayList<>();
        ElderexRangedBeaconsNotifier notifier = ranged::add;
        manager.setRangedBeaconsNotifier(notifier);
        advertise(100, 1, -80);
        advertise(100, 2, -60);
        assertTrue(SdkTestSupport.await(() -> ranged.stream().anyMatch(l -> l.size() == 2)));
        List<ElderexBeacon> both = ranged.stream().filter(l -> l.size() == 2).findFirst().get();
        // Minor 2 at -60 is stronger than minor 1 at -80, so it is nearer and comes first.
        assertEquals(2, both.get(0).getMinor());
        assertTrue(both.get(0).getDistance() < both.get(1).getDistance());
        assertEquals(48.8584, manager.currentPosition().getLatitude(), 1e-9);
        assertEquals(48.8584, manager.getLastKnownPosition().getLatitude(), 1e-9);

        assertTrue(manager.removeRangedBeaconsNotifier(notifier));
        ranged.clear();
        advertise(100, 1, -80);
        // The result is ignored; the full wait gives late callbacks a chance before emptiness is
        // asserted.
        SdkTestSupport.await(() -> !ranged.isEmpty());
        assertTrue(ranged.isEmpty());
    }

    @Test
    public void theProximityFilterAndTheScanningStrategyShapeTheScan() throws Exception {
        manager = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl()).getBeaconManager();
        manager.setProximityUUID("11111111-2222-3333-4444-555555555555");
        start(new Delegate(), false);
        // A proximity UUID that no area uses leaves no scan running.
        assertTrue(scans().isEmpty());
        manager.stop();
        support.runService();
        assertTrue(SdkTestSupport.await(() -> calls.contains("status 2")));

        // The upper-case form still has to match the lobby's UUID.
        manager.setProximityUUID(UBeaconTest.UUID.toUpperCase());
        ScanningStrategy strategy = new ScanningStrategy();
        strategy.setScanPeriodMillis(5000);
        manager.setScanningStrategy(strategy);
        start(new Delegate(), true);
        List<List<ElderexBeacon>> ranged = new CopyOnWriteArrayList<>();
        manager.setRangedBeaconsNotifier(ranged::add);
        // two seconds into the 5 s scan cycle nothing is ranged yet; the lobby is entered at its end
        advertise(100, 1, -65);
        // Within the 5 s scan period nothing is ranged straight after the frame.
        assertTrue(ranged.isEmpty());
        assertTrue(SdkTestSupport.await(() -> !ranged.isEmpty() && calls.contains("entered 12")));
    }

    @Test
    public void theActivityLogRecordsEntriesAndBatteryStates() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This is a sticky broadcast, so the battery level 80 can be read at any later time.
        support.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        start(new Delegate());
        manager.setActivityJsonLogBatteryStateUpdatePeriod(1000);
        manager.setActivityJsonLogEnabled(true);
        advertise(100, 1, -65);
        // the log stays in the app's own files, not on shared storage
        File dump = new File(support.app.getFilesDir(), "ElderexSDKActivityDumpFile.json");
        assertTrue(SdkTestSupport.await(() -> read(dump).contains("ELDEREX_AREA_ENTERED")
                && read(dump).split("DEVICE_BATTERY_STATE", -1).length > 2));
        // The check runs even with external storage reported as mounted.
        assertFalse(new File(Environment.getExternalStorageDirectory(), dump.getName()).exists());
    }

    /** Copies of the lobby, each with its own minor and one condition on its entry rule. */
    @Test
    public void ruleConditionsDecideWhichEntriesFire() throws Exception {
        // This is the current second of the day in Tokyo, from 0 to 86399.
        int now = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).toLocalTime().toSecondOfDay();
        JsonObject hour = new JsonObject();
        // The window is 30 minutes either side of now, clamped to the day. For example, now = 3600
        // gives open 1800 and close 5400.
        hour.addProperty("open", String.valueOf(Math.max(0, now - 1800)));
        hour.addProperty("close", String.valueOf(Math.min(86399, now + 1800)));
        editAreas(list -> {
            lobbyCopies(list, 30, 38);
            for (int minor = 30; minor <= 38; minor++) {
                // Minors 30 to 36 each get a group of their own, while 37 and 38 share "g2". Under
                // the one-per-day group limit only 37, advertised first, is expected to fire.
                list.get(minor - 30).getAsJsonObject().addProperty("group_id", minor >= 37 ? "g2" : "g" + minor);
            }
            list.get(0).getAsJsonObject().addProperty("end", "2001-01-01T00:00:00.000Z");
            list.get(1).getAsJsonObject().addProperty("start", "2099-01-01T00:00:00.000Z");
            for (int i = 2; i <= 3; i++) {
                everyDay(list, i, hour);
            }
            // Only minor 32 reads these seconds in Tokyo time. Minor 33 gets the same numbers in
            // its own zone, and the expected list leaves it out.
            list.get(2).getAsJsonObject().getAsJsonObject("timezone").addProperty("zone", "Asia/Tokyo");
            for (int i = 4; i <= 5; i++) {
                rule(list, i, 0).addProperty("proximity", "1");
                rule(list, i, 0).addProperty("proximity_end", "1");
            }
            rule(list, 6, 0).addProperty("latch_time", "4");
            for (int i = 7; i <= 8; i++) {
                rule(list, i, 0).addProperty("max_group_events", "1");
                rule(list, i, 0).addProperty("max_group_events_period", "86400");
            }
        });
        start(new Delegate());
        manager.setEnableAutomaticServerNotificationSending(false);
        // This keeps beacons alive past the 4 s latch on minor 36; the 2 s life time set by start
        // would not.
        manager.setBeaconLifeTimeMillis(20000);
        for (int minor = 30; minor <= 38; minor++) {
            // 34 is near (2 m), 35 immediate (0.2 m)
            advertise(100, minor, minor == 35 ? -50 : -65);
        }
        assertTrue(SdkTestSupport.await(() -> calls.contains("rule 1 37")));
        // the latched rule fires four seconds after the entry
        assertFalse(calls.contains("rule 1 36"));
        assertTrue(SdkTestSupport.await(() -> calls.contains("rule 1 36")));
        SdkTestSupport.settle(1);
        // Minor 30 has ended, 31 has not started, and 34 is near rather than immediate, so
        // proximity 1 rejects it. Minor 38 loses the group's single event to 37.
        assertEquals("[rule 1 32, rule 1 35, rule 1 36, rule 1 37]",
                calls.stream().filter(c -> c.startsWith("rule")).sorted().collect(Collectors.toList()).toString());
    }

    /** Copies of the lobby: hours as H:MM, days without an opening time, a rule without the medium-far fields. */
    @Test
    public void hoursInEitherFormAndRulesWithoutOptionalFieldsLetEntriesFire() throws Exception {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/Paris"));
        JsonObject hours = new JsonObject();
        // Minutes are not zero-padded, so 14:05 gives "13:5" to "15:5". At hour 0 the window opens
        // at "0:00", and at hour 23 it closes at "23:59".
        hours.addProperty("open", now.getHour() > 0 ? (now.getHour() - 1) + ":" + now.getMinute() : "0:00");
        hours.addProperty("close", now.getHour() < 23 ? (now.getHour() + 1) + ":" + now.getMinute() : "23:59");
        JsonObject untilMidnight = new JsonObject();
        // This day has no "open" key, only a close at the last second of the day.
        untilMidnight.addProperty("close", "86399");
        editAreas(list -> {
            lobbyCopies(list, 40, 42);
            everyDay(list, 0, hours);
            everyDay(list, 1, untilMidnight);
            rule(list, 2, 0).remove("max_distance_medium_far");
            rule(list, 2, 0).remove("use_rule_max_medium_far");
        });
        start(new Delegate());
        manager.setEnableAutomaticServerNotificationSending(false);
        for (int minor = 40; minor <= 42; minor++) {
            advertise(100, minor, -65);
        }
        assertTrue(SdkTestSupport.await(() -> calls.containsAll(List.of("rule 1 40", "rule 1 41", "rule 1 42"))));
    }

    /** Opening hours are the venue's, on the venue's date, whatever the phone's zone. */
    @Test
    public void openingHoursAreReadOnTheVenuesDate() throws Exception {
        editAreas(list -> list.get(0).getAsJsonObject().getAsJsonObject("timezone").addProperty("zone", "Pacific/Pago_Pago"));
        TimeZone phone = TimeZone.getDefault();
        // Kiritimati is UTC+14 and Pago Pago is UTC-11, so the two dates differ by a day.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati")); // a day ahead of the venue
        try {
            start(new Delegate());
            manager.setEnableAutomaticServerNotificationSending(false);
            advertise(100, 1, -65);
            assertTrue(SdkTestSupport.await(() -> calls.contains("rule 1 12")));
        } finally {
            // The default zone is JVM-wide and would leak into later tests if it were not
            // restored.
            TimeZone.setDefault(phone);
        }
    }

    @Test
    public void theGlobalLimitStopsTheExitNotification() throws Exception {
        support.editData(data -> data.getAsJsonObject("namespaces").getAsJsonObject("demo").getAsJsonObject("limits")
                .addProperty("max_events", "1"));
        start(new Delegate());
        manager.setEnableAutomaticServerNotificationSending(false);
        visit();
        assertTrue(SdkTestSupport.await(() -> notifications().contains("You entered the lobby")));
        SdkTestSupport.settle(1);
        assertFalse(calls.contains("should 2 12"));
        assertFalse(notifications().contains("You left the lobby"));
    }

    @Test
    public void aUuidOnlyAreaIsLeftAfterTheRegionExitDelay() throws Exception {
        editAreas(list -> {
            // Without major and minor the area matches on UUID alone.
            list.get(0).getAsJsonObject().remove("major");
            list.get(0).getAsJsonObject().remove("minor");
        });
        // With no minimum delay the region exit can come right after silence.
        ElderexSDK.getSharedInstance(support.app, support.server.baseUrl()).setRegionExitMinDelay(0);
        start(new Delegate());
        manager.setEnableAutomaticServerNotificationSending(false);
        advertise(100, 1, -65);
        assertTrue(SdkTestSupport.await(() -> notifications().contains("You entered the lobby")));
        assertTrue(SdkTestSupport.await(() -> notifications().contains("You left the lobby")));
    }

    @Test
    public void withoutBluetoothLeTheServiceIsUnavailable() throws Exception {
        shadowOf(support.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ElderexSDK sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        sdk.setNamespace("demo");
        manager = sdk.getBeaconManager();
        manager.setAreaDelegate(new Delegate());
        // Start still returns true; the missing feature is reported afterwards as "status 0".
        assertTrue(manager.start());
        support.runService();
        assertTrue(SdkTestSupport.await(() -> calls.contains("status 0") && !manager.isMonitoring()));
        assertTrue(scans().isEmpty());
    }

    /** A fix through LocationManager, readable by the SDK once location is granted. */
    private void locatedAt(double lat, double lng) {
        // Location permission is granted before the fix, so the SDK can read it.
        shadowOf(support.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(support.app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Replaces the lobby with copies of it, one per minor (also its id), each keeping only its entry rule (id 100 + minor). */
    private static void lobbyCopies(JsonArray areas, int firstMinor, int lastMinor) {
        // The callers index the copies from 0, which only holds when the lobby is the sole area,
        // because copies are appended after any remaining areas.
        JsonObject lobby = areas.remove(0).getAsJsonObject();
        for (int minor = firstMinor; minor <= lastMinor; minor++) {
            JsonObject area = lobby.deepCopy();
            area.addProperty("id", String.valueOf(minor));
            area.addProperty("minor", String.valueOf(minor));
            // This drops the second rule, so each copy keeps only its entry rule.
            area.getAsJsonArray("rules_actions").remove(1);
            area.getAsJsonArray("rules_actions").get(0).getAsJsonObject().addProperty("id", String.valueOf(100 + minor));
            areas.add(area);
        }
    }

    /** Gives every day of an area's week these hours. */
    private static void everyDay(JsonArray areas, int area, JsonObject hours) {
        JsonObject week = areas.get(area).getAsJsonObject().getAsJsonObject("opening_hours").getAsJsonObject("week");
        // The loop walks a copy of the keys while replacing entries. Every day then shares the
        // same hours object.
        for (String day : List.copyOf(week.keySet())) {
            week.add(day, hours);
        }
    }

    private static JsonObject rule(JsonArray areas, int area, int rule) {
        return areas.get(area).getAsJsonObject().getAsJsonArray("rules_actions").get(rule).getAsJsonObject().getAsJsonObject("rule");
    }

    private static JsonObject action(JsonArray areas, int area, int rule) {
        return areas.get(area).getAsJsonObject().getAsJsonArray("rules_actions").get(rule).getAsJsonObject().getAsJsonObject("action");
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as empty, so waits keep polling.
            return "";
        }
    }

    private String logs() {
        return read(new File(support.app.getFilesDir(), "logItems.json"));
    }

    /** Edits the demo namespace's beacon areas in the test's copy of the example data. */
    private void editAreas(Consumer<JsonArray> edit) throws Exception {
        support.editData(data -> edit.accept(data.getAsJsonObject("namespaces").getAsJsonObject("demo")
                .getAsJsonObject("beacons").getAsJsonArray("u_beacons")));
    }

    /** Starts the beacon manager on the demo namespace and waits for its areas and its scan. */
    private void start(ElderexAreaDelegate delegate) {
        start(delegate, true);
    }

    private void start(ElderexAreaDelegate delegate, boolean scanning) {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        sdk.setNamespace("demo");
        manager = sdk.getBeaconManager();
        manager.setAreaDelegate(delegate);
        manager.setBeaconLifeTimeMillis(2000);
        assertTrue(manager.start());
        support.runService();
        // The first wait's result is not checked and the second asserts the same condition. With
        // scanning true it needs at least one registered scan callback; with false it needs none.
        SdkTestSupport.await(() -> manager.isMonitoring() && manager.areas() != null && !manager.areas().isEmpty()
                && scans().isEmpty() != scanning);
        assertTrue(SdkTestSupport.await(() -> manager.isMonitoring() && manager.areas() != null && !manager.areas().isEmpty()
                && scans().isEmpty() != scanning));
        // a late fetch of the start registers its regions anew, dropping frames sent meanwhile: each
        // beacon fetch the server answered has its regions registered ("status 1") before a frame
        SdkTestSupport.settle(2);
        // Each answered "/u_beacons/query.json" request must be matched by a "status 1" call
        // before frames are sent. The result is not asserted, so a shortfall only costs the wait.
        SdkTestSupport.await(() -> calls.stream().filter("status 1"::equals).count()
                >= support.requests.stream().filter(r -> r.contains("/u_beacons/query.json")).count());
    }

    private static java.util.Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** A frame of a lobby-UUID beacon to every running scan, then the end of a scan cycle. */
    private void advertise(int major, int minor, int rssi) {
        // The device address carries the low bytes of major and minor, so each minor shows up as a
        // separate device. For example, major 100 and minor 35 give "00:11:22:33:64:23". Values
        // above 255 wrap.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                String.format("00:11:22:33:%02X:%02X", major & 0xFF, minor & 0xFF)),
                ScanRecord.parseFromBytes(UBeaconTest.frame(UBeaconTest.UUID, major, minor, -59)), rssi, 0);
        for (ScanCallback callback : scans()) {
            callback.onScanResult(1, result);
        }
        // This advances the main looper 1.1 s so timed work falling in that window runs before the
        // service is driven.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        support.runService();
    }

    /** The lobby beacon seen once, then silent until the lobby is exited. */
    private void visit() {
        // Exits are counted before the frame, so the wait needs one new exit.
        long exits = calls.stream().filter("exited 12"::equals).count();
        advertise(100, 1, -65);
        assertTrue(SdkTestSupport.await(() -> calls.stream().filter("exited 12"::equals).count() > exits));
    }

    private List<String> notifications() {
        return shadowOf(support.app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).collect(Collectors.toList());
    }

    private Notification notification(String text) {
        return shadowOf(support.app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().get();
    }

    private final class DelayedDelegate extends Delegate implements ElderexDelayedCustomEventHandlingAreaDelegate {
        /**
         * This is set on the SDK's thread and read by the test thread.
         */
        volatile ElderexAreaDelegateNotifyUserForEventCallback entry;

        public void shouldNotifyUserForEvent(ElderexEvent event, ElderexAreaDelegateNotifyUserForEventCallback callback) {
            if (event.eventKind() == ElderexEvent.ENTERED) {
                entry = callback;
            } else {
                // Exits are approved at once, so only entries wait on the test.
                callback.shouldNotifyUser(true);
            }
        }
    }

    private class Delegate extends SdkTestSupport.RecordingDelegate {
        Delegate() {
            // The answer is read at each call, so changing the field changes later decisions.
            super(calls, events, () -> answer);
        }
    }
}
