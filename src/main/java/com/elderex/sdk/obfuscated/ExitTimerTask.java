/*
 * Fires the delayed UUID-level exit. removeStaleBeacons schedules it after the region-exit delay,
 * and processRangedBeacons cancels it if the UUID reappears; when it runs, it fires kind 2 rules
 * with no beacon for every region of its UUID.
 */
package com.elderex.sdk.obfuscated;

import com.elderex.sdk.implementation.ElderexBeaconRegion;

import java.util.ArrayList;
import java.util.TimerTask;

final class ExitTimerTask extends TimerTask {
    private BeaconManager manager;
    private String proximityUuid;

    ExitTimerTask(BeaconManager manager, String proximityUuid) {
        this.manager = manager;
        this.proximityUuid = proximityUuid;
    }

    @Override
    public final void run() {
        for (ElderexBeaconRegion region : (ArrayList<ElderexBeaconRegion>) this.manager.getRegionsForUuid(this.proximityUuid)) {
            this.manager.fireRules(2, region, null);
        }
    }
}
