package com.elderex.sdk.obfuscated;

import android.app.Service;

/**
 * Called when ElderexService is created. Nothing is started here: the battery and activity
 * reporter (BatteryStateReporter) is started only when the app enables the activity log
 * (ElderexBeaconManager.setActivityJsonLogEnabled).
 */
public final class ServiceHooks {
    /**
     * Starts nothing; the reporter's start-up stays behind the activity-log setting.
     */
    public static void onServiceCreated(Service service) {
    }
}
