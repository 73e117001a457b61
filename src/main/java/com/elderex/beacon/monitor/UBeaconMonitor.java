package com.elderex.beacon.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.elderex.beacon.BleNotAvailableException;
import com.elderex.beacon.Region;
import com.elderex.beacon.ScanningStrategy;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconConsumer;
import com.elderex.beacon.UBeaconManager;
import com.elderex.beacon.notifier.BeaconRangeNotifier;
import com.elderex.beacon.notifier.ElderexNotifierListener;
import com.elderex.beacon.service.UBeaconService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class providing sufficient interface for monitoring the beacon devices. 
 */
public class UBeaconMonitor implements ElderexNotifierListener {
	public static final String TAG = UBeaconMonitor.class.getCanonicalName();
	
	private static volatile UBeaconMonitor instance;
	private UBeaconManager beaconManager;
	private BeaconRangeNotifier rangeNotifier;
	private ArrayList monitoredRegions;
	private MonitorConsumer consumer;
	private ArrayList<EventListener> eventListeners;
	private ScanningStrategy scanningStrategy;
	
	/**
	 * Gets singleton instance of this class.
	 * 
	 * @param context Application context for reference. 
	 * @return Instance of this class.
	 */
	public static UBeaconMonitor getInstance(Context context) {
		// The null check is repeated under the lock, so two threads arriving together share one
		// instance.
		if(instance == null) {
			synchronized (UBeaconMonitor.class) {
				if(instance == null) {
					instance = new UBeaconMonitor(context);
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Private so that instances come only from getInstance; the context here is used just to fetch
	 * the manager, which init fetches again.
	 */
	private UBeaconMonitor(Context context) {
		this.beaconManager = UBeaconManager.getInstanceForApplication(context);
		this.scanningStrategy = new ScanningStrategy();
		this.monitoredRegions = new ArrayList<Region>();
	}
	
	/**
	 * Gets device scanning strategy.
	 * 
	 * @return device scanning strategy.
	 */
	public ScanningStrategy getScanningStrategy() {
		return this.scanningStrategy;
	}
	
	/**
	 * Called from the notifier's thread; delivery to event listeners is moved to the main looper,
	 * so listeners always run on the UI thread.
	 */
	public void rangedBeacons(Region region, List<UBeacon> beacons) {
		if(region != null && beacons != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						if(eventListeners == null)
				        	eventListeners = new ArrayList<EventListener>();
						// An exception thrown by one listener is caught and logged here, which
						// stops delivery of this event to the listeners after it in the list.
						for(EventListener listener : eventListeners) 
							listener.rangedBeacons(region, beacons);
					}catch(Exception e) {
						Log.e(TAG, "Error when updating ranged beacons. ", e);
					}
				}
			});
			
		}
	}
	
	/**
	 * Entering a region starts ranging in it, so rangedBeacons callbacks follow; if that start
	 * throws RemoteException, listeners are not told of the entry.
	 */
	public void enteredRegion(Region region) {
		if(region != null) {
			try {
				beaconManager.startRangingBeaconsInRegion(region);
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							if(eventListeners == null) {
					        	eventListeners = new ArrayList<EventListener>();
							}
							for(EventListener listener : eventListeners) 
								listener.enteredRegion(region);
						}catch(Exception e) {
							Log.e(TAG, "Error when updating ranged beacons. ", e);
						}
					}
				});
			} catch (RemoteException e) {
				Log.e(TAG, "Error when didEnterRegion", e);
			}
		}
	}
	
	/**
	 * Exiting stops ranging for the region before listeners are told; a RemoteException from the
	 * stop also skips notifying them.
	 */
	public void exitedRegion(Region region) {
		if(region != null) {
			try {
				beaconManager.stopRangingBeaconsInRegion(region);
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							if(eventListeners == null)
					        	eventListeners = new ArrayList<EventListener>();
							for(EventListener listener : eventListeners) 
								listener.exitedRegion(region);
						}catch(Exception e) {
							Log.e(TAG, "Error when updating ranged beacons. ", e);
						}
					}
				});
			} catch (RemoteException e) {
				Log.e(TAG, "Error when didExitRegion", e);
			}
		}
	}
	
	/**
	 * Initializes the UBeaconMonitor. It must be called in the first place with provided app context before {@linkplain #deinit()}.
	 * 
	 * @param context Application context for reference.
	 */
	public void init(Context context) {
		if(rangeNotifier == null) {
			rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
		}
		rangeNotifier.addListener(this);
		
		Intent intent = new Intent(context.getApplicationContext(), UBeaconService.class);
		context.getApplicationContext().startService(intent);

		beaconManager = UBeaconManager.getInstanceForApplication(context.getApplicationContext());
		// Pushes the current strategy to the manager fetched just above, so a strategy set before
		// init still takes effect.
		setScanningStrategy(this.scanningStrategy);

		consumer = new MonitorConsumer(context);
		boolean hasBluetoothLe = false;
		// Below API 18 there is no feature check and hasBluetoothLe stays false, so the consumer
		// is never bound and onMonitorReady never fires.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (!context.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				throw new BleNotAvailableException("Bluetooth LE not supported by this device");
			}
			hasBluetoothLe = true;
		}
		if (hasBluetoothLe)
			beaconManager.bind(consumer);
	}
	
	/**
	 * This need to be called in the last place before destroying. It removes this monitor from the notifier,
	 * stops monitoring all regions and unbinds from the beacon manager.
	 */
	public void deinit() {
		// consumer is set only by init, so deinit before any init does nothing.
		if (consumer != null) {
			if(rangeNotifier == null) {
				rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
			}
			rangeNotifier.removeListener(this);
			this.stopMonitoringAllRegions();

			// Unbind only when bound, since the consumer is never bound below API 18 or when init
			// threw.
			if (beaconManager.isBound(consumer)) {
				beaconManager.unBind(consumer);
			}
		}
	}
	
	/**
	 * Starts ranged and monitored beacons in the detectable range.
	 * 
	 * @param region Given detectable range.
	 * @return True if successfully started otherwise false.
	 */
	public boolean startMonitoring(Region region) {
		// Duplicate starts are refused and return false; the list holds each region at most once.
		if(monitoredRegions.contains(region)) {
			return false;
		}
		
		try {
			beaconManager.startMonitoringBeaconsInRegion(region);
			// The region is recorded only after the manager call succeeds, so a RemoteException
			// leaves the list unchanged.
			monitoredRegions.add(region);
			
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Stops ranged and monitored beacons for given detection range.
	 * 
	 * @param region Given detectable range.
	 * @return True if successfully stopped otherwise false.
	 */
	public boolean stopMonitoring(Region region) {
		if(!monitoredRegions.contains(region)) {
			return false;
		}
		
		boolean success = false;
		try {
			// Ranging is stopped too, because enteredRegion may have started it for this region.
			beaconManager.stopRangingBeaconsInRegion(region);
			beaconManager.stopMonitoringBeaconsInRegion(region);
			// The region leaves the list only when both stop calls succeed; on an exception it
			// stays listed and success stays false.
			monitoredRegions.remove(region);
			success = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		return success;
	}
	
	public void removeAllEventListeners() {
		if(eventListeners == null)
        	eventListeners = new ArrayList<EventListener>();
		eventListeners.clear();
	}
	
	public boolean removeEventListener(EventListener eventListener) {
		if(eventListeners == null)
        	eventListeners = new ArrayList<EventListener>();
		return eventListeners.remove(eventListener);
	}
	
	public void addEventListener(EventListener eventListener) {
		if(eventListeners == null)
        	eventListeners = new ArrayList<EventListener>();
		eventListeners.add(eventListener);
	}
	
	public void stopMonitoringAllRegions() {
		// iterate over a copy, stopMonitoring removes the region from the list
		for(Iterator it = new ArrayList(monitoredRegions).iterator(); it.hasNext();) {
			this.stopMonitoring((Region)it.next());
		}		
	}
	
	/**
	 * Sets the scanning strategy to use.
	 * 
	 * @param strategy Given scaning strategy.
	 */
	public void setScanningStrategy(ScanningStrategy strategy) {
		this.scanningStrategy = strategy;
		// Requires beaconManager to be non-null, which the constructor ensures.
		this.beaconManager.setScanningStrategy(this.scanningStrategy);
	}
	
	/**
	 * Bridges the manager's service binding to the application context, so the binding is not tied
	 * to the Activity passed to init.
	 */
	final class MonitorConsumer implements UBeaconConsumer {
		private Context context;
		private UBeaconMonitor monitor = UBeaconMonitor.this;
		
        public MonitorConsumer(Context context) {
        	this.context = context;
        }

        /**
         * The notifier is installed for both ranging and monitoring only once the service is
         * connected; onMonitorReady runs on the thread calling this.
         */
        public final void onIBeaconServiceConnect() {
        	if(monitor.rangeNotifier == null) {
        		monitor.rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
        	}
        	monitor.beaconManager.setRangeNotifier(monitor.rangeNotifier);
        	monitor.beaconManager.setMonitorNotifier(monitor.rangeNotifier);
        	
        	if(monitor.eventListeners == null)
	        	monitor.eventListeners = new ArrayList<EventListener>();
	    	for(EventListener listener : monitor.eventListeners) 
	    		listener.onMonitorReady();
    	}

        /**
         * Returns the application context
         */
        public final Context getApplicationContext() {
        	return context.getApplicationContext();
        }

        /**
         * Unbinds an active bound service connection
         */
        public final void unbindService(ServiceConnection serviceConnection) {
        	context.getApplicationContext().unbindService(serviceConnection);
        }

        /**
         * Binds an inactive service connection
         */
        public final boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        	return context.getApplicationContext().bindService(intent, serviceConnection, flags);
        }
    }
}
