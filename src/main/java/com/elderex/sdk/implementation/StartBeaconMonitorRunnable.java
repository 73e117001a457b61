/*
 * Starts the monitor of the SDK's beaconManager; that field must already be set, or run throws
 * NullPointerException.
 */
package com.elderex.sdk.implementation;

public final class StartBeaconMonitorRunnable implements Runnable {
    private ElderexSDK sdk;

    public StartBeaconMonitorRunnable(ElderexSDK elderexSdk) {
        this.sdk = elderexSdk;
    }

    @Override
    public final void run() {
        this.sdk.beaconManager.getMonitor().start();
    }
}
