/*
 * Posted by StopMonitoringTask.onPostExecute through its main-looper handler; it reports
 * SERVICE_STOPPED through the manager, reached via the task's outer().
 */
package com.elderex.sdk.obfuscated;

import com.elderex.sdk.ElderexAreaDelegate;

final class MonitoringStoppedNotifier implements Runnable {
    private BeaconManager.StopMonitoringTask task;

    MonitoringStoppedNotifier(BeaconManager.StopMonitoringTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.outer().notifyStatusChanged(ElderexAreaDelegate.SERVICE_STOPPED);
    }
}
