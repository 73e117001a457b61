/*
 * Reports expiry once after a caller arms the timer and sets startedAt. checkExpired returns true
 * once more than 10,000 ms have passed, then disarms the timer and zeroes startedAt, so later
 * checks return false until it is armed again.
 */
package com.elderex.beacon.obfuscated;

import com.elderex.beacon.service.Callback;

import java.util.Date;

public final class ExpiryTimer {
    private static long timeoutMillis = 10000L;
    public Callback callback;
    public boolean armed = false;
    public long startedAt = 0L;

    public ExpiryTimer(Callback callback) {
        this.callback = callback;
    }

    public final boolean checkExpired() {
        if (this.armed) {
            if (this.startedAt > 0L) {
                long nowMillis = new Date().getTime();
                if ((nowMillis - this.startedAt) > ExpiryTimer.timeoutMillis) {
                    this.armed = false;
                    this.startedAt = 0L;
                    return true;
                }
            }
        }
        return false;
    }
}
