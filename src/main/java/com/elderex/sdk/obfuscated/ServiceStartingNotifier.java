/*
 * Posted to the main looper from StartServiceTask's background work after a successful start; it
 * reports SERVICE_STARTING through the manager, reached via outer().
 */
package com.elderex.sdk.obfuscated;

import com.elderex.sdk.ElderexAreaDelegate;

final class ServiceStartingNotifier implements Runnable {
    private BeaconManager.StartServiceTask task;

    ServiceStartingNotifier(BeaconManager.StartServiceTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.outer().notifyStatusChanged(ElderexAreaDelegate.SERVICE_STARTING);
    }
}
