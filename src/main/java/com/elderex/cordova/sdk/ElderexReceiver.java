package com.elderex.cordova.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexSDK;

/**
 * Restarts beacon monitoring when the SDK service broadcasts a restart action.
 */
public class ElderexReceiver extends BroadcastReceiver {

    public static final String TAG = "ElderexSDKCordova";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        ElderexSDK elderexSDK = ElderexSDK.getSharedInstance(context);
        ElderexBeaconManager beaconManager = elderexSDK.getBeaconManager();
        // The delegate holds whatever plugin Bar last stored; if none was stored, the plugin is
        // null and the delegate declines every event, as while logged out.
        beaconManager.setAreaDelegate(new ElderexDelegate(Bar.getBar().getSelf()));
        beaconManager.setEnableAutomaticUserNotificationSending(true);
        // Settings mirror ElderexSDKCordova.start so monitoring behaves the same after a service
        // restart.
        beaconManager.setAutomaticRestart(false);

        Log.e(TAG, "KUN-on-receive" + action);

        // Only these three actions start the manager; any other action still reconfigures it but
        // does not start it.
        if (action.equals("com.elderex.sdk.service.ElderexService.action.ACTION_SERVICE_RESTARTED")) {
            Log.e(TAG, "KUN-on-receive2");
            beaconManager.start();
        } else if (action.equals("com.elderex.sdk.service.ElderexService.action.ACTION_RESTART_SERVICE")) {
            beaconManager.start();
            Log.e(TAG, "KUN-on-receive3");
        } else if (action.equals("com.elderex.sdk.service.ElderexService.action.ACTION_SERVICE_RESTARTED_WITH_EVENT")) {
            beaconManager.start();
            Log.e(TAG, "KUN-on-receive4");
        }
    }
}
