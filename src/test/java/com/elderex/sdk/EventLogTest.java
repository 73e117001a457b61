package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogState;
import com.elderex.sdk.log.LogTriggerEventEnum;
import com.elderex.sdk.log.LogTypeEnum;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Event log items queued by the SDK and posted in batches to /u_applications/{ns}/log_multi. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    /**
     * NORTH_LAT is 0.0116° of latitude north of the Tower, about 1.3 km, which is outside its
     * geofence.
     */
    private static final double TOWER_LAT = 48.8584, TOWER_LNG = 2.2945, NORTH_LAT = 48.8700;

    private SdkTestSupport support;
    private ElderexSDK sdk;

    @Before
    public void setUp() throws Exception {
        support = new SdkTestSupport();
        sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    @Test
    public void triggerActionRegionPermissionAndBluetoothItemsArePostedUntilRelease() throws Throwable {
        // Granted before setNamespace, so the permission items it logs read "granted".
        shadowOf(support.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        sdk.setNamespace("demo"); // logs the location and notification permissions
        ElderexGeofenceManager geofences = sdk.getGeofenceManager();
        // Starts outside the Tower so that the later fix inside counts as an entry.
        support.fix(NORTH_LAT, TOWER_LNG);
        assertTrue(geofences.start());
        support.runService();
        assertTrue(SdkTestSupport.await(() -> geofences.isMonitoring() && geofences.geofences().size() == 1));
        support.fix(TOWER_LAT, TOWER_LNG); // the Tower's on_entry rule: trigger and notify_user action
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The broadcast makes the SDK log the new Bluetooth state ("on").
        support.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // logRegionEvent is private. It is called by reflection to log a beacon region entry
        // without any beacon scan.
        ReflectionHelpers.callInstanceMethod(com.elderex.sdk.implementation.ElderexSDK.requireInstance().getBeaconManager(),
                "logRegionEvent", ClassParameter.from(String.class, "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"),
                ClassParameter.from(LogTriggerEventEnum.class, LogTriggerEventEnum.on_entry));

        // A short log period lets the queued items post within the await.
        sdk.setEventLogPeriod(1);
        Set<String> expected = Set.of("trigger on_entry geofence 21", "action notify_user geofence 21",
                "region on_entry beacon 0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "permission permission_location granted",
                "permission permission_notifications granted", "bluetooth_state on");
        // containsAll, because further items may be posted beside the expected ones.
        assertTrue(SdkTestSupport.await(() -> kinds(posted()).containsAll(expected)));
        String udid = com.elderex.sdk.implementation.ElderexSDK.requireInstance().getDeviceId();
        for (JsonObject batch : support.server.logBatches("demo")) {
            assertEquals(udid, batch.get("udid").getAsString());
            for (JsonElement item : batch.getAsJsonArray("logs")) {
                assertEquals("log", item.getAsJsonObject().get("event").getAsString());
                assertEquals(udid, item.getAsJsonObject().get("udid").getAsString());
                // Dates are UTC, down to whole seconds, with a trailing Z.
                assertTrue(item.getAsJsonObject().get("date").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
            }
        }

        // after release nothing more is posted
        sdk.release();
        // Counted after release: the Bluetooth change that follows must add no batch. settle gives
        // a late post time to appear.
        int batches = support.server.logBatches("demo").size();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        support.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        SdkTestSupport.settle(2);
        assertEquals(batches, support.server.logBatches("demo").size());
    }

    @Test
    public void aRefusedBatchIsSentAgainBeforeNewItemsInBatchesOfAHundred() throws Exception {
        sdk.setNamespace("demo");
        // while the server does not know the namespace, the batch is refused (404)
        String data = Files.readString(support.data);
        // Renaming the namespace in the data makes the server answer 404 to demo's batches.
        Files.writeString(support.data, data.replace("\"demo\"", "\"gone\""));
        sdk.setEventLogPeriod(1);
        assertTrue(SdkTestSupport.await(() -> refused().size() >= 2));
        String kept = refused().get(0);
        // The same body twice: a refused batch is kept and sent again unchanged.
        assertEquals(kept, refused().get(1));

        List<LogItem> items = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            // The udid field carries the index, so order and batch boundaries can be checked.
            items.add(new LogItem(LogTypeEnum.bluetooth_state, i % 2 == 0 ? LogState.on : LogState.off, "u" + i));
        }
        CollectLogData.addLogs(support.app, items.toArray(new LogItem[0]));
        // Restores the namespace. 150 items are queued behind the refused batch by now.
        Files.writeString(support.data, data);
        assertTrue(SdkTestSupport.await(() -> support.server.logBatches("demo").size() >= 3));
        List<JsonObject> batches = support.server.logBatches("demo");
        // The kept batch goes first, then the 150 new items in order, split 100 + 50.
        assertEquals(JsonParser.parseString(kept).getAsJsonObject().get("logs"), batches.get(0).get("logs"));
        assertEquals(100, batches.get(1).getAsJsonArray("logs").size());
        assertEquals(50, batches.get(2).getAsJsonArray("logs").size());
        assertEquals("u0", batches.get(1).getAsJsonArray("logs").get(0).getAsJsonObject().get("udid").getAsString());
        assertEquals("u149", batches.get(2).getAsJsonArray("logs").get(49).getAsJsonObject().get("udid").getAsString());
    }

    /** Bodies of the log batches the server refused, oldest first. */
    private List<String> refused() {
        List<String> bodies = new ArrayList<>();
        for (String request : support.requests) {
            // Request log lines read "METHOD path -> status body".
            String prefix = "POST /u_applications/demo/log_multi -> 404 ";
            if (request.startsWith(prefix)) {
                bodies.add(request.substring(prefix.length()));
            }
        }
        return bodies;
    }

    private List<JsonObject> posted() {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject batch : support.server.logBatches("demo")) {
            batch.getAsJsonArray("logs").forEach(item -> items.add(item.getAsJsonObject().getAsJsonObject("data")));
        }
        return items;
    }

    /** "type trigger|action|permission_type area_type id|state" of each item. */
    private static Set<String> kinds(List<JsonObject> items) {
        // A sorted set: duplicate kinds collapse to one entry.
        Set<String> kinds = new TreeSet<>();
        for (JsonObject data : items) {
            StringBuilder kind = new StringBuilder(data.get("type").getAsString());
            for (String key : new String[] {"trigger", "action", "permission_type", "area_type", "geofence_id",
                    "proximity_uuid", "state"}) {
                if (data.has(key)) {
                    kind.append(' ').append(data.get(key).getAsString());
                }
            }
            kinds.add(kind.toString());
        }
        return kinds;
    }
}
