package com.elderex.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public class Network {

    private Context context;
    private ConnectivityReceiver connectivityReceiver;
    protected ArrayList<NetworkChangeListener> listeners;

    public Network(Context context){
        this.context = context;
    }

    /**
     * Checks whether the network is available.
     * @return True if network connection is available, otherwise false.
     */
    public boolean networkConnectionIsAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only WIFI and MOBILE network types count, and other types such as ethernet make this
        // return false.
        for (android.net.NetworkInfo info : manager.getAllNetworkInfo())
            if ((info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) ||
                (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()))
                    return true;
        return false;
    }

    /**
     * Checks whether wifi connection is available.
     * @return True if wifi connection is available, otherwise false.
     */
    public boolean wifiConnectionIsAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (android.net.NetworkInfo info : manager.getAllNetworkInfo())
            if ((info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()))
                return true;
        return false;
    }

    /**
     * Checks whether mobile network connection is available.
     * @return True if mobile network connection is available, otherwise false.
     */
    public boolean mobileConnectionIsAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (android.net.NetworkInfo info : manager.getAllNetworkInfo())
            if ((info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()))
                return true;
        return false;
    }

    /**
     * Checks whether the active network is metered.
     * @return True if the active network is metered, otherwise false.
     */
    public boolean isActiveNetworkMetered()
    {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.isActiveNetworkMetered();
    }

    /**
     * Starts listening for network connection changes
     * @param listener The network connection change listener
     */
    public void startListeningForNetworkChanges(NetworkChangeListener listener)
    {
        if(listener != null) {
            // The list is created lazily without a lock, so two threads calling this concurrently
            // for the first time could each create a list.
            if (listeners == null)
                listeners = new ArrayList<>();

            // Registration and unregistration happen under the list's lock, so the receiver is
            // registered exactly once while the list holds listeners.
            synchronized (listeners) {
                // The receiver is registered only when the first listener arrives; adding it again
                // would register it twice.
                if (listeners.size() == 0) {
                    if (connectivityReceiver == null)
                        connectivityReceiver = new ConnectivityReceiver();

                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

                    context.registerReceiver(connectivityReceiver, intentFilter);
                }

                listeners.add(listener);
            }
        }
    }

    /**
     * Stops listening for network connection changes
     * @param listener The network connection change listener to stop
     */
    public void stopListeningForNetworkChanges(NetworkChangeListener listener)
    {
        if(listener != null && listeners != null) {
            synchronized (listeners) {
                int size = listeners.size();
                listeners.remove(listener);
                // Unregisters only when this call removed the last listener. Removing an unknown
                // listener leaves the size unchanged, so nothing is unregistered.
                if (size == 1 && listeners.size() == 0 && connectivityReceiver != null)
                    context.unregisterReceiver(connectivityReceiver);
            }
        }
    }

    /**
     * Stops all network connection change listeners
     */
    public void stopAllListeningForNetworkChanges()
    {
        if (listeners == null)
            return;
        synchronized (listeners) {
            if (listeners.size() > 0) {
                listeners.clear();
                // Reached only when listeners existed, so the receiver is registered at this point
                // and unregistering it does not throw.
                context.unregisterReceiver(connectivityReceiver);
            }
        }
    }

    /**
     * Network connection change listener interface methods will be invoked
     * when network connection state changes.
     */
    public interface NetworkChangeListener
    {
        /**
         * Receives the active network's info after a connectivity or wifi state broadcast.
         */
        public void networkConnected(NetworkInfo current);

        /**
         * Receives the active network's info when it is not connected, or null when no network
         * is active.
         */
        public void networkDisconnected(NetworkInfo last);
    }

    /**
     * BroadcastReceiver class to receive network connection changes
     */
    public final class ConnectivityReceiver extends BroadcastReceiver {

        private Network network;

        /**
         * Keeps the enclosing Network so onReceive reads the same listener list it was registered
         * for.
         */
        protected ConnectivityReceiver()
        {
            super();
            network = Network.this;
        }
        @Override
        public final void onReceive( Context context, Intent intent) {
            intent.getAction();

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            ArrayList<NetworkChangeListener> list;
            // Copies the listeners under the lock so callbacks run without holding it and may
            // start or stop listening without affecting this loop.
            synchronized (network.listeners) {
                list = new ArrayList<>(network.listeners);
            }

            // With no active network at all, listeners are told of the loss with a null info.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                for (NetworkChangeListener listener : list)
                    listener.networkConnected(activeNetwork);
            } else {
                for (NetworkChangeListener listener : list)
                    listener.networkDisconnected(activeNetwork);
            }
        }
    }
}
