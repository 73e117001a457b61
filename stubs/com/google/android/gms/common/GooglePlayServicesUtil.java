/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base): the availability
 * check. The location and advertising id stand-ins in this tree run inside the app itself, so they
 * are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Always SUCCESS; the Play services app itself is never checked.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "error " + errorCode;
    }
}
