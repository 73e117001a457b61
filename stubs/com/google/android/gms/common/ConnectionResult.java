/*
 * Stand-in for Google Play services' ConnectionResult (play-services-basement): the outcome of a
 * connection attempt. The stand-in client always connects, so only SUCCESS is ever reported.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + GooglePlayServicesUtil.getErrorString(errorCode) + "}";
    }
}
