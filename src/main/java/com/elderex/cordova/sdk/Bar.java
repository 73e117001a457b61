/*
 * Holds one process-wide ElderexSDKCordova reference, which the plugin stores on each action and
 * the broadcast receiver reads to build its event delegate.
 */
package com.elderex.cordova.sdk;

import android.util.Log;

public class Bar {

    public static final String TAG = "ElderexSDKCordova";
    private ElderexSDKCordova self;

    /**
     * The holder class, and so the single Bar, is created only on the first getBar call.
     */
    private static class BarHolder {
        public static Bar bar = new Bar();
    }

    public static Bar getBar() {
        return BarHolder.bar;
    }

    public ElderexSDKCordova getSelf() {
        Log.e(TAG, "KUN-get-self");
        if(self == null) {
            Log.e(TAG, "KUN-get-self-null");
        }
        return self;
    }

    public void setSelf(ElderexSDKCordova self) {
        Log.e(TAG, "KUN-set-self");
        this.self = self;
    }
}
