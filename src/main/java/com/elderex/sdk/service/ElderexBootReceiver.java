package com.elderex.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts ElderexService whenever a broadcast reaches this receiver, sending the restart action
 * rather than a plain start.
 */
public class ElderexBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent restartServiceIntent = new Intent(context, ElderexService.class);
        restartServiceIntent.setAction("com.elderex.sdk.service.ElderexService.action.ACTION_RESTART_SERVICE");
        context.startService(restartServiceIntent);
    }
}
