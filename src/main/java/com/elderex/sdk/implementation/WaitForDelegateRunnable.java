/*
 * Background poll started by NotifyUserTask when automatic notification is off and no delegate is
 * set. It checks the manager's delegate once a second for about a minute, then posts
 * DelegateReadyRunnable to the main looper whether or not a delegate appeared.
 */
package com.elderex.sdk.implementation;

import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;

final class WaitForDelegateRunnable implements Runnable {
    final NotifyUserTask notifyUserTask;

    WaitForDelegateRunnable(NotifyUserTask notifyUserTask) {
        this.notifyUserTask = notifyUserTask;
    }

    @Override
    public void run() {
        Time startTime = new Time();
        startTime.setToNow();
        Time now = new Time();

        while (notifyUserTask.manager.delegate == null) {
            try {
                Thread.sleep(1000);

                now.setToNow();
                // Compares the start time with the current time minus one minute, so the loop ends
                // once more than 60 seconds have passed; an interrupted sleep only moves on to the
                // next check.
                now.set(now.toMillis(false) - DateUtils.MINUTE_IN_MILLIS);
                if (startTime.before(now))
                    break;
            } catch (InterruptedException ignored) {
            }
        }

        try {
            Handler mainThreadHandler = new Handler(notifyUserTask.ruleAction.area.getManager().getContext().getMainLooper());
            mainThreadHandler.post(new DelegateReadyRunnable(this));
        } catch (Exception ignored) {}
    }
}
