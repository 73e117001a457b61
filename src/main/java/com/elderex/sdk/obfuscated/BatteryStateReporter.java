package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to (periodically) report the device battery state
 * and other events.
 */
public class BatteryStateReporter {
    private static BatteryStateReporter instance;
    private Context context;

    public ReportRunnable runnable;
    public Handler handler;
    public boolean enabled = false;

    public static long intervalMillis = 1800000; // 30m

    /**
     * Constructor.
     *
     * @param context The Android Context.
     */
    private BatteryStateReporter(Context context) {
        this.context = context;
    }

    /**
     * Get the global reporter instance, creating it if needed.<br/>
     *
     * @param context The Android Context.
     * @return The global reporter instance.
     */
    public synchronized static BatteryStateReporter getInstance(Context context) {
        // The method is already synchronized, so the inner double-checked block adds no further
        // protection. Only the first caller's context is kept.
        if (instance == null) {
            synchronized (BatteryStateReporter.class) {
                if (instance == null) {
                    instance = new BatteryStateReporter(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the reference to the instance of this class
     *
     * @return a reference to the instance of this class
     */
    public static BatteryStateReporter peekInstance() {
        return instance;
    }

    /**
     * The activity dump file, in the app's private files.
     */
    static File dumpFile() {
        return new File(instance.context.getFilesDir(), "ElderexSDKActivityDumpFile.json");
    }

    /**
     * Method used to get the current battery status
     *
     * @return a battery state event with level and temperature
     */
    final JSONObject buildBatteryState() {
        Intent batteryChanged = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Passing a null receiver returns the last sticky battery intent without registering
        // anything. If "level" or "scale" is missing, -1 makes the ratio meaningless.
        float batteryLevel = (float) batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float)batteryChanged.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        Intent batteryStatus = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // The extra is in tenths of a degree, so a value of 315 becomes "31.5C".
        float batteryTemperature = (float)temperature / 10.0F;
        String temp = String.valueOf(batteryTemperature) + "C";

        JSONObject json = new JSONObject();
        try {
            json.put("type", "DEVICE_BATTERY_STATE");
            json = addTimestamps(json);
            json.put("level", batteryLevel);
            json.put("temperature", temp);
        }  catch (JSONException e) {
            e.printStackTrace();
        }
        return json;

    }

    /**
     * Adds timestamps to JSON event
     * @param json
     * @return same JSON with added timestamps
     */
    public static JSONObject addTimestamps(JSONObject json) {
        try {
            json.put("timestamp", System.currentTimeMillis());
            json.put("timestamp_string", new Date().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reports an event of the given type if reporting is enabled.
     *
     * @param type The event type.
     */
    public final void reportEvent(String type) {
        // While reporting is disabled, events are dropped rather than queued.
        if (enabled) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
                json = addTimestamps(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new UpdateDumpFileTask().execute(json);
        }
    }

    public static void setIntervalMillis(long millis){
        // Zero and negative intervals are ignored, so the previous interval stays in force.
        if (millis > 0) {
            intervalMillis = millis;
        }
    }
}
