/*
 * Starts the monitor of the SDK's geofenceManager; that field must already be set, or run throws
 * NullPointerException.
 */
package com.elderex.sdk.implementation;

public final class StartGeofenceMonitorRunnable implements Runnable {
    private ElderexSDK sdk;

    public StartGeofenceMonitorRunnable(ElderexSDK elderexSdk) {
        this.sdk = elderexSdk;
    }

    @Override
    public final void run() {
        this.sdk.geofenceManager.getMonitor().start();
    }
}
