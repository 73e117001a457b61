package com.elderex.sdk.obfuscated;

final class MonitoringStartedNotifier implements Runnable {
    private ElderexBeaconManager2.StartMonitoringTask task;

    MonitoringStartedNotifier(ElderexBeaconManager2.StartMonitoringTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.outer().notifyStatusChanged(1);
    }
}
