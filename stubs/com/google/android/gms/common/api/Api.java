/*
 * Stand-in for Google Play services' Api token (play-services-basement), passed to
 * GoogleApiClient.Builder.addApi. Here it also joins a client to the service that the token names:
 * the service overrides the protected hooks, which the client calls when it connects and
 * disconnects, and completes its calls with result().
 */
package com.google.android.gms.common.api;

import android.content.Context;

public abstract class Api<O extends Api.ApiOptions> {

    protected Api() {
    }

    /** The client, built from the given context, is now connected (main looper). */
    protected void connected(GoogleApiClient client, Context context) {
    }

    /** The client disconnected: the service forgets what the client asked for. */
    protected void disconnected(GoogleApiClient client) {
    }

    /** A finished call with the given status code. */
    protected static PendingResult<Status> result(int statusCode) {
        return new PendingResult<Status>(new Status(statusCode));
    }

    public interface ApiOptions {

        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {

            private NoOptions() {
            }
        }
    }
}
