/*
 * Posted to the main looper by StartMonitoringTask.onPostExecute; it reports SERVICE_STARTED
 * through the manager, reached via the task's outer().
 */
package com.elderex.sdk.obfuscated;

import com.elderex.sdk.ElderexAreaDelegate;

final class MonitoringStartedNotifier implements Runnable {
    private BeaconManager.StartMonitoringTask task;

    MonitoringStartedNotifier(BeaconManager.StartMonitoringTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.outer().notifyStatusChanged(ElderexAreaDelegate.SERVICE_STARTED);
    }
}
