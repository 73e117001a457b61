package com.elderex.sdk.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports network connectivity to one listener each time a broadcast arrives.
 */
public class NetworkChangeReceiver extends BroadcastReceiver
{
	// LOG TAG
	public static final String TAG = NetworkChangeReceiver.class.getSimpleName();
	
	/**
	 * Given once in the constructor; onReceive calls it with no null check.
	 */
	private NetworkChangeReceiverListener listener;
	
	
	/**
	 * Default constructor, sets previously defined callback listener
	 */
	public NetworkChangeReceiver(NetworkChangeReceiverListener listener)
	{
		this.listener=listener;
	}
	
	
	/**
	 * Function that is triggered when network availability is changed and
	 * calls back defined NetworkChangeReceiverListener callback methods
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Sends appropriate callback depending on network availability
		NetworkChangeReceiverListener listener = this.listener;
		NetworkInfo activeNetworkInfo = ((ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// True only when an active network exists and is connected; no active network reports
		// false.
		listener.networkAvailable(
				activeNetworkInfo != null && activeNetworkInfo.isConnected()
		);
	}
}
