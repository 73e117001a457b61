package com.elderex.sdk.obfuscated;

final class ServiceStartedNotifier implements Runnable {
    private BeaconManager.StartServiceTask task;

    ServiceStartedNotifier(BeaconManager.StartServiceTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.outer().notifyStatusChanged(3);
    }
}
