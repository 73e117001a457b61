/*
 * Passes beacon-manager range and region callbacks on to every registered ElderexNotifierListener
 * through one lazily created shared instance. The listener list is locked during each add, remove
 * and dispatch, so a listener added during a dispatch waits until the loop ends. Ranged beacons
 * are copied into a new list before delivery. A failure while ranging is reported through a class
 * loaded by name at runtime, while failures on entry and exit are dropped.
 */
package com.elderex.beacon.notifier;

import com.elderex.beacon.MonitorNotifier;
import com.elderex.beacon.RangeNotifier;
import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BeaconRangeNotifier implements MonitorNotifier, RangeNotifier {

    // Encoded String storage
    private static byte[] encodedStrings = null;
    static {
        initEncodedData();
    }
    
	private static BeaconRangeNotifier instance = null;
	private ArrayList<ElderexNotifierListener> listeners;
	
	public static synchronized BeaconRangeNotifier getInstanceForApplication() {
		if (instance==null) {
			synchronized (BeaconRangeNotifier.class) {
				if(instance == null)
					instance = new BeaconRangeNotifier();
			}
		}
		return instance; 
	}
	
	protected BeaconRangeNotifier() {
		listeners = new ArrayList<ElderexNotifierListener>();
	}
	
	/**
	 * A listener that is already present is moved to the end instead of being added twice, so it
	 * is notified after the others.
	 */
	public void addListener(ElderexNotifierListener listener) {
		synchronized(listeners) {
			if (!listeners.contains(listener)) {	
				listeners.add(listener);
			} else {
				listeners.remove(listener);
				listeners.add(listener);
			}
		}
	}
	
	public void removeListener(ElderexNotifierListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}
	
	@Override
	public void didRangeBeaconsInRegion(final Collection<UBeacon> iBeacons, final Region region) {
		try {
			synchronized (listeners) {
				// The collection is copied into a List because that is the type listeners take. An
				// exception from any listener ends the loop, so the listeners after it miss this
				// batch.
				List<UBeacon> beacons = new ArrayList<UBeacon>();
				beacons.addAll(iBeacons);

				for (ElderexNotifierListener listener : listeners) {
					listener.rangedBeacons(region, beacons);
				}
			}
		}catch(Exception e) {
			// the error is logged through a logger class resolved at runtime
			try {
				// The logger class name is built from the byte table. If loading or invoking it
				// fails, the cause of that failure is rethrown unchecked out of this callback.
				byte start = (byte) (encodedStrings[18] - 1);
				((Integer) ReflectiveBootstrap.loadClass(decodeString(start, start, start))
						.getMethod("c", String.class, String.class, Throwable.class)
						.invoke(null, "elderex.BeaconRangeNotifier", "didRangeBeaconsInRegion caught exception", e))
						.intValue();
			} catch (Throwable t) {
				throw sneakyThrow(t.getCause());
			}
		}
	}

	/**
	 * State changes are not passed on, so listeners learn only of entries and exits.
	 */
	@Override
	public void didDetermineStateForRegion(int state, Region region) {
	}
	

	@Override
	public void didEnterRegion(Region region) {
		try {
			synchronized (listeners) {
				for (ElderexNotifierListener listener : listeners) {
					listener.enteredRegion(region);
				}
			}
		}catch(Exception e) {
			// listener failures are ignored
		}
	}

	@Override
	public void didExitRegion(Region region) {
		try {
			synchronized (listeners) {
				for (ElderexNotifierListener listener : listeners) {
					listener.exitedRegion(region);
				}
			}
		}catch(Exception e) {
			// listener failures are ignored
		}
	}

    private static void initEncodedData() {
        encodedStrings = new byte[] {
            109, -3, -26, -90, -12, 2, 63, -71, 19, -19, 17, -17, 71, -52, -3, 4,
            -2, -12, 1, 64, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -57
        };
        stringKey = 233;
    }

    /**
     * Builds a string of idx * 3 + 29 bytes. The first byte is 99 - size * 3, and each later byte
     * is the previous one minus the next table entry, reading from index 4 - key * 4 onward.
     */
    private static String decodeString(short idx, byte size, int key) {
        int pc = 99 - size * 3;
        byte[] encode = encodedStrings;
        int k = 3 - key * 4;
        int ds = idx * 3 + 29;
        byte[] result = new byte[ds];
        int i = 0;
        if (encode == null) {
            pc = k + -pc;
        }
        while (true) {
            int next = i + 1;
            result[i] = (byte) pc;
            if (next == ds) {
                return new String(result, 0);
            }
            k++;
            pc += -encode[k];
            i = next;
        }
    }

    /**
     * Casting to the unchecked type parameter lets a checked Throwable leave a method that
     * declares none.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static int stringKey = 233;

}
