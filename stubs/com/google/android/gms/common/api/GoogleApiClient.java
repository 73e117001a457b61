/*
 * Stand-in for Google Play services' GoogleApiClient (play-services-base). Connecting needs no
 * Play services app: connect() reports onConnected on the main looper, and disconnect() makes the
 * added APIs drop what this client asked for (location updates).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {

    private final Context context;
    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private Runnable connecting;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<Api<?>>(builder.apis);
        callbacks = new CopyOnWriteArrayList<ConnectionCallbacks>(builder.callbacks);
        failedListeners = new CopyOnWriteArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    /**
     * Connecting never fails or gets suspended here, so failed listeners and onConnectionSuspended
     * are never called, unlike Play services.
     */
    public synchronized void connect() {
        if (connected || connecting != null) {
            return;
        }
        connecting = () -> {
            synchronized (this) {
                connecting = null;
                connected = true;
            }
            for (Api<?> api : apis) {
                api.connected(this, context);
            }
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        };
        main.post(connecting);
    }

    public void disconnect() {
        synchronized (this) {
            if (connecting != null) {
                main.removeCallbacks(connecting);
                connecting = null;
            }
            connected = false;
        }
        for (Api<?> api : apis) {
            api.disconnected(this);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.remove(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<Api<?>> apis = new ArrayList<Api<?>>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
