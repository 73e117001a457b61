package com.elderex.sdk.obfuscated;

final class ServiceUnavailableNotifier implements Runnable {
    private ElderexBeaconManager2.StartServiceTask task;

    ServiceUnavailableNotifier(ElderexBeaconManager2.StartServiceTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.outer().notifyStatusChanged(0);
    }
}
