package com.elderex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.elderex.beacon.ScanningStrategy;
import com.elderex.beacon.UBeaconManager;
import com.elderex.beacon.service.UBeaconService;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.service.ElderexService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;

/** Shared test plumbing: the backend replacement, the host's part for ElderexService, and singleton resets. */
public final class SdkTestSupport {

    /** Singletons that keep a Context, a database or a thread between tests. */
    private static final String[] SINGLETONS = {
            "com.elderex.sdk.ElderexSDK", "com.elderex.sdk.implementation.ElderexSDK",
            "com.elderex.sdk.ElderexBeaconManager", "com.elderex.sdk.ElderexGeofenceManager",
            "com.elderex.sdk.obfuscated.BeaconManager", "com.elderex.sdk.obfuscated.GeofenceManager",
            "com.elderex.sdk.obfuscated.WalletTicketHelper", "com.elderex.sdk.obfuscated.BatteryStateReporter",
            "com.elderex.sdk.log.LogPostRequest", "com.elderex.sdk.log.CollectLogData",
            "com.elderex.sdk.helper.UserRegistrationMgr", "com.elderex.sdk.counter.EventCounterPersistor",
            "com.elderex.sdk.counter.EventGroupCounterPersistor", "com.elderex.sdk.counter.GlobalLimitsCounterPersistor",
            "com.elderex.beacon.monitor.UBeaconMonitor", "com.elderex.beacon.UBeaconManager",
            "com.elderex.beacon.notifier.BeaconRangeNotifier"};

    /**
     * Robolectric's application for the running test; every manager and receiver below is looked
     * up through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final BackendServer server;
    public final Path data;
    /** The lines the server logs, one a request: "GET /u_beacons/query.json?... -> 200 [body]". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private ServiceController<ElderexService> service;
    private boolean created;

    public SdkTestSupport() throws IOException {
        // Each instance works on its own copy in a fresh temporary folder, so editData in one test
        // never reaches the example file or another test.
        data = Files.createTempDirectory("backend").resolve("data.json");
        Path example = Paths.get("stubs/server/example-data.json");
        Files.copy(example, data, StandardCopyOption.REPLACE_EXISTING);
        // The icon keeps its place next to the data file, as it sits next to the example data.
        Files.copy(example.resolveSibling("icon.png"), data.resolveSibling("icon.png"));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Robolectric's network infos carry no type name, which the SDK's Network check reads.
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // The server is given the copy's path, so edits made through editData reach it.
        server = new BackendServer(data);
        // Only println(String) lines are recorded; anything else the server writes to out goes
        // nowhere.
        ReflectionHelpers.setField(server, "out", new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                requests.add(line);
            }
        });
        server.start(0);
        // Binds, also those made before the service is created (AreaManager.start, its own onCreate), get its binder.
        service = Robolectric.buildService(ElderexService.class);
        // The binder comes from the built but not yet created service, so binds answered before
        // runService get the same binder the created service uses.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ElderexService.class), service.get().onBind(null));
    }

    /** Runs the main looper until the condition holds (or 10 s pass) and returns the condition. */
    public static boolean await(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time; each round advances the looper 100 ms
        // and sleeps 20 ms so the SDK's own threads can run, so up to about 500 rounds may pass.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Checked once more so the result matches the final state, including when the deadline
        // passed.
        return condition.getAsBoolean();
    }

    /** Lets the main looper and the SDK's threads run for the given seconds. */
    public static void settle(int seconds) {
        // Each second is ten rounds of 100 ms real sleep and 100 ms of looper time, e.g. settle(3)
        // gives 30 rounds; zero or less returns at once.
        for (int i = 0; i < seconds * 10; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Edits the test's copy of the example data, which the server reads at each request. */
    public void editData(Consumer<JsonObject> edit) throws IOException {
        // The file must hold a JSON object; it is written back compact, so the original layout is
        // lost.
        JsonObject json = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        edit.accept(json);
        Files.writeString(data, json.toString());
    }

    /** A fix through LocationManager; transitions it causes are handed to ElderexService. */
    public void fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Accuracy is in metres.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set, so the fix is current
        // on either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Delivers the location callbacks posted to the main looper before the intents they
        // started are handed over.
        shadowOf(Looper.getMainLooper()).idle();
        runService();
    }

    /** The host's part: creates ElderexService, answers binds with its binder and hands it the started intents. */
    public ElderexService runService() {
        // The service is created once per instance; later calls only deliver the intents queued
        // since.
        if (!created) {
            service.create();
            created = true;
        }
        Intent intent;
        // Start ids count from 1 on each call, so they repeat across calls.
        int id = 1;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every started intent must name a component; intents for other services are taken off
            // the queue and dropped.
            if (ElderexService.class.getName().equals(intent.getComponent().getClassName())) {
                service.get().onStartCommand(intent, 0, id++);
            }
        }
        // One second of looper time lets the work the commands posted run before the service is
        // returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return service.get();
    }

    /** Stops the server and the log loop, and forgets every singleton. */
    public void close() throws Exception {
        // tasks this test's managers still have queued would register them with, or remove them
        // from, the process-wide scan engine while the next test runs
        for (int round = 0; round < 3; round++) {
            // A marker queued behind the serial executor's tasks shows they have run; idling
            // afterwards lets what they posted to the main looper run, and that may queue more
            // tasks, hence several rounds.
            CountDownLatch drained = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            // When the wait times out, the round goes on regardless.
            drained.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        forget();
    }

    /** Stops the log loop and forgets every singleton, as a process restart would; data and preferences stay. */
    public void forget() throws Exception {
        // The log loop is stopped while its instance still exists, before the loop below nulls it.
        LogPostRequest.getInstance().stopLoop(app);
        // a limits request cut off by the server's stop would keep later ones from starting
        ReflectionHelpers.setStaticField(com.elderex.sdk.implementation.ElderexSDK.class, "limitsFetching", false);
        for (String name : SINGLETONS) {
            // Only static, non-final fields whose type is in an elderex package are nulled; final,
            // primitive and platform-typed fields keep their values, and a listed class that
            // cannot be loaded makes this throw.
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && f.getType().getName().startsWith("com.elderex.")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // the scan engine is process-wide: forget this test's regions, and restore the default
        // scanning strategy it reads, which the loop above has forgotten
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(UBeaconService.class, "monitored")).clear();
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(UBeaconService.class, "ranged")).clear();
        // Called after the maps are emptied, so it sees no regions.
        ReflectionHelpers.callStaticMethod(UBeaconService.class, "stopScanningWhenIdle");
        ReflectionHelpers.setStaticField(UBeaconManager.class, "scanningStrategy", new ScanningStrategy());
    }

    /** An area delegate that writes each call as a line ("entered 12", "rule 1 12") to calls. */
    public static class RecordingDelegate implements ElderexAreaDelegate {
        /**
         * Calls are appended in the order the SDK makes them, so tests can compare the whole
         * sequence.
         */
        private final List<String> calls;
        private final List<ElderexEvent> events;
        private final BooleanSupplier answer;

        /** events gets the events of notifyUserForEvent; answer gives shouldNotifyUserForEvent's. */
        public RecordingDelegate(List<String> calls, List<ElderexEvent> events, BooleanSupplier answer) {
            this.calls = calls;
            this.events = events;
            this.answer = answer;
        }

        /**
         * The answer is recorded after the call line, and is asked anew for each event.
         */
        public boolean shouldNotifyUserForEvent(ElderexEvent event) {
            calls.add("should " + event.eventKind() + " " + event.area().id());
            return answer.getAsBoolean();
        }

        public void areaEntered(ElderexArea area) {
            calls.add("entered " + area.id());
        }

        public void areaExited(ElderexArea area) {
            calls.add("exited " + area.id());
        }

        public void notifyUserForEvent(ElderexEvent event) {
            calls.add("notify " + event.eventKind() + " " + event.area().id());
            events.add(event);
        }

        /**
         * Always answers true and records the URL as given.
         */
        public boolean notifyServer(URL url) {
            calls.add("server " + url);
            return true;
        }

        /**
         * Action calls are not recorded.
         */
        public void notificationActionTriggeredForEvent(ElderexEvent event, String actionToken) {
        }

        public boolean statusChanged(int status) {
            calls.add("status " + status);
            return true;
        }

        public void positionChanged(Location location) {
            // Only the latitude goes into the line.
            calls.add("position " + location.getLatitude());
        }

        public void ruleFiredForEvent(ElderexEvent event) {
            calls.add("rule " + event.eventKind() + " " + event.area().id());
        }
    }
}
