package com.elderex.sdk.helper;

/**
 * Receives the connectivity result from NetworkChangeReceiver on every broadcast, even if
 * unchanged.
 */
public interface NetworkChangeReceiverListener
{
	/**
	 * Callback for network change events
	 */
	public void networkAvailable(boolean available);	
}
