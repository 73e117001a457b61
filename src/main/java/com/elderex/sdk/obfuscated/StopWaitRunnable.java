/*
 * Defers a stop until a running start finishes. Started on its own thread by stopMonitoring, it
 * prepares a looper and checks every 100 ms until neither starting nor monitoringStarting is set.
 * It then clears stopping, sets starting before launching StopMonitoringTask on the serial
 * executor, and quits the looper so the thread ends.
 */
package com.elderex.sdk.obfuscated;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

final class StopWaitRunnable implements Runnable {
    final BeaconManager outer;

    StopWaitRunnable(BeaconManager manager) {
        this.outer = manager;
    }

    @Override
    public final void run() {
        Looper.prepare();
        Handler loopHandler = new Handler();
        Runnable waitRunnable = new Runnable() {
            @Override
            public final void run() {
                if (StopWaitRunnable.this.outer.starting || StopWaitRunnable.this.outer.monitoringStarting) {
                    loopHandler.postDelayed(this, 100L);
                    return;
                }

                StopWaitRunnable.this.outer.stopping = false;
                StopWaitRunnable.this.outer.starting = true;
                StopWaitRunnable.this.outer.new StopMonitoringTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                loopHandler.getLooper().quitSafely();
            }
        };
        loopHandler.postDelayed(waitRunnable, 0L);
        Looper.loop();
    }
}
