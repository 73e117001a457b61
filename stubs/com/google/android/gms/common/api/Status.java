/*
 * Stand-in for Google Play services' Status (play-services-basement): a call's status code, 0 for
 * success.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode;

    Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
