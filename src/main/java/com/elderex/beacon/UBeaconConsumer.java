package com.elderex.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * The party that binds to the beacon service through {@link UBeaconManager#bind(UBeaconConsumer)}.
 */
public interface UBeaconConsumer {

    /**
     * Called once the beacon service is connected.
     */
    void onIBeaconServiceConnect();

    /**
     * Used to build the Intent that names UBeaconService.
     */
    Context getApplicationContext();

    /**
     * Receives the same connection object that bind passed to bindService.
     */
    void unbindService(ServiceConnection serviceConnection);

    /**
     * bind calls this with BIND_AUTO_CREATE, so binding creates the service when it is not
     * running.
     */
    boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags);
}
