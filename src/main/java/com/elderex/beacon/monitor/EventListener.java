package com.elderex.beacon.monitor;

import com.elderex.beacon.notifier.ElderexNotifierListener;

/**
 * Listener of the {@link UBeaconMonitor}; its calls run on the main thread.
 */
public interface EventListener extends ElderexNotifierListener {

    /**
     * Called once the monitor is bound to the beacon service.
     */
    void onMonitorReady();
}
