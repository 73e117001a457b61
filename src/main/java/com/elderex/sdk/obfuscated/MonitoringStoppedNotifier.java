package com.elderex.sdk.obfuscated;

final class MonitoringStoppedNotifier implements Runnable {
    private ElderexBeaconManager2.StopMonitoringTask task;

    MonitoringStoppedNotifier(ElderexBeaconManager2.StopMonitoringTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.outer().notifyStatusChanged(2);
    }
}
