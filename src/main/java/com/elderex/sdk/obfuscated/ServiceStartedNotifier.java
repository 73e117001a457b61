package com.elderex.sdk.obfuscated;

final class ServiceStartedNotifier implements Runnable {
    private ElderexBeaconManager2.StartServiceTask task;

    ServiceStartedNotifier(ElderexBeaconManager2.StartServiceTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.outer().notifyStatusChanged(3);
    }
}
