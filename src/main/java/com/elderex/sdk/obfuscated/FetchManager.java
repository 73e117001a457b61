package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.util.Network;

import java.util.Date;

public final class FetchManager implements Network.NetworkChangeListener {
	/**
	 * Volatile indication that the thread should be woken up.
	 * 
	 * @see #wakeUp()
	 */
	private volatile boolean wakeRequested;

	/**
	 * Volatile indication that the thread is sleeping and interrupting is
	 * possible.
	 * 
	 * @see #wakeUp()
	 */
	private volatile boolean sleeping;

	/**
	 * Area fetching thread.
	 */
	private Thread fetchThread;
	
	Runnable loopRunnable;

	Handler handler;

	/**
	 * Touch the state to allow fetching.
	 */
	public boolean forceFetch = false;

	/**
	 * Scheduler should schedule next time.
	 */
	boolean nextFetchScheduled = false;

	/**
	 * Indicate that we should stop working.
	 */
	protected volatile boolean stopped;

	/**
	 * Singleton per device.
	 */
	ElderexSDK sdk;

	/**
	 * Network change notifier.
	 */
	private Network networkMonitor;

	AreaFetcher fetcher;

	public FetchManager(Context context, Network network, final AreaFetcherImpl fetcherImpl) {
		this.sdk = ElderexSDK.getInstance(context);
		this.networkMonitor = network;
		this.fetcher = fetcherImpl;
	}

	/**
	 * Wake up the thread in case it is sleeping.
	 * <p>
	 * If the fetch thread is not constructed then does nothing. If the fetch
	 * thread is running and sleeping then interrupts it. If the fetch thread is
	 * still running but not waiting for next time then sets volatile field that
	 * indicates the thread should be woken up.
	 * 
	 * @see #fetchThread
	 * @see #sleeping
	 * @see #wakeRequested
	 */
	public final void wakeUp() {
		if (fetchThread != null) {
			// The loop marks itself sleeping before it reads the flags, so a request either is
			// seen before the sleep or interrupts it.
			synchronized (fetchThread) {
				wakeRequested = true;
				if (sleeping) {
					// Interrupt thread if sleeping.
					fetchThread.interrupt();
				}
			}
		}
	}

	/**
	 * Start the fetcher thread if not already running.
	 */
	public final void start() {
		// Start the fetcher thread.
		synchronized (this) {
			// Because stop clears the field, start can create a new thread while the old one is
			// still finishing.
			if (fetchThread != null) {
				// Already started.
				// Or is in process of stopping.
				return;
			}
			stopped = false;
			sleeping = false;
			fetchThread = new Thread(new FetchLoop(this),
					"Acme Fetcher Thread");
			fetchThread.start();
		}

		// Start listening for network change.
		networkMonitor.startListeningForNetworkChanges(this);
	}

	/**
	 * Kill the thread.
	 */
	public final void stop() {
		// Stop listening for net changes.
		networkMonitor.stopListeningForNetworkChanges(this);
		// Stop the loop.
		synchronized (this) {
			if (fetchThread != null) {
				stopped = true;
				if (handler != null){
					this.handler.removeCallbacks(loopRunnable);	
					// The loop's thread ends once a check running now is done.
					this.handler.getLooper().quitSafely();
				}
				wakeUp();
				// Clearing the field makes the old thread fail the currentThread check in
				// waitUntilNextTime, so it no longer waits.
				fetchThread = null;
			}
		}
	}

	/**
	 * Request a fetch.
	 */
	public final void requestFetch() {
		forceFetch = true;
		wakeUp();
	}

	/**
	 * Operate until interrupted or wakeup is requested.
	 */
	protected final void waitUntilNextTime() throws Throwable {
		// Defensive check that the fetch thread has not been killed and
		// a new one started.
		if (fetchThread == Thread.currentThread()) {
			final ElderexSDK sdk = this.sdk;
			// Compose time for next run.
			// Get next fetch time.
			final Date nextTime = new java.sql.Date(sdk.nextFetchTime
					.getTime());
			final long frequencyMillis = DateUtils.SECOND_IN_MILLIS
					* sdk.fetchPeriodSeconds;
			long nextMillis = nextTime.getTime();
			Time time = new Time();
			time.setToNow();
			final long currenttime = time.toMillis(false);
			// Compute time difference.
			if (nextMillis != currenttime) {
				// If the scheduled time has passed, the next time is pushed one period past now
				// and stored in preferences as a string.
				if (nextMillis <= currenttime) {
					// Already after designated time, schedule from now.
					nextMillis = currenttime + frequencyMillis;
					nextTime.setTime(nextMillis);
					sdk.nextFetchTime = new java.sql.Date(
							nextTime.getTime());
					String nextTimesString = ((java.text.DateFormat) sdk.iso8601Format.clone()).format(nextTime);
					SharedPreferences prefs = sdk.preferences;
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("nextFetchTime", nextTimesString);
					edit.commit();
				}
				// See if need to wait for specified runtime.
				sleeping = true;
				if (stopped || forceFetch || wakeRequested) {
				} else {
					try {
						// Use sleep for waiting(much more energy
						// efficient than polling).
						final long sleepForMilliseconds = nextTime
								.getTime()
								- currenttime;
						// An interrupt from wakeUp ends the sleep early. nextFetchScheduled is set
						// only when the sleep runs to completion.
						Thread.sleep(sleepForMilliseconds);
						nextFetchScheduled = true;
					} catch (InterruptedException ie) {
						// Interrupted: something new has happened and need
						// to check if we have something to do.
						try {
							byte key = (byte) (encodedStrings[2] + 1);
							((Integer) ReflectiveBootstrap
									.loadClass(decodeString(key, (byte) key, (byte) encodedStrings[2]))
									.getMethod("b", String.class, String.class)
									.invoke(null, new Object[] {
											"acme.FetchManager",
											"waitUntilNextTimeOrInterrupted wait got interrupted",})).intValue();
						} catch (Throwable e) {
							throw e.getCause();
						}
					}
				}
				// No longer sleeping.
				sleeping = false;
				// This boolean indicate a forced wake up.
				wakeRequested = false;
				// Check if the system frequency has changed since we
				// started waiting. If it has changed then adjust the
				// schedule.
				final long updatedFrequencyMillis = DateUtils.SECOND_IN_MILLIS * sdk.fetchPeriodSeconds;
				// The period may change while sleeping. For example, a 60 s period changed to 30 s
				// moves the stored next time 30 s earlier.
				if (updatedFrequencyMillis != frequencyMillis) {
					// Accelerate or decelerate the next schedule.
					nextTime.setTime(nextMillis
							- frequencyMillis
							+ updatedFrequencyMillis);
					sdk.nextFetchTime = new java.sql.Date(
							nextTime.getTime());
					String nextTimesString = ((java.text.DateFormat) sdk.iso8601Format.clone()).format(nextTime);
					SharedPreferences prefs = sdk.preferences;
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("nextFetchTime", nextTimesString);
					edit.commit();
				}
			}
		}
	}

	/**
	 * Should we fetch?
	 * @return true if a fetch was requested or scheduled, or nothing is stored yet
	 */
	private boolean shouldFetchAreas() {
		// Nothing stored in the database yet.
		boolean nothingStored = !sdk.preferences.getBoolean("DATABASE_NOT_EMPTY",
				false);
		// An empty store forces a fetch even when none is scheduled, ensuring the first run
		// fetches.
		boolean shouldFetchAreas = this.forceFetch || this.nextFetchScheduled
				|| nothingStored;
		// Logging.
		this.sdk.writeDebugLog("acme.FetchManager"
				+ String.format(" shouldFetchAreas: %s",
						shouldFetchAreas ? "YES" : "NO"));
		// Return report.
		return shouldFetchAreas;
	}

	/**
	 * Check advise from {@link AreaFetcher}.
	 * <p>
	 * If the fetcher disagrees then its advice is used instead.
	 * 
	 * @see #shouldFetchAreas()
	 */
	public final boolean checkFetchAdvice() {
		try {
			// Get states.
			final boolean should_fetch_areas = shouldFetchAreas();
			// Ask the fetcher.
			if (null == fetcher) {
			} else {
				try {
					// Get the fetcher's opinion...
					boolean advised = fetcher.advise(should_fetch_areas);
					// No disagreement? Proceed to next step.
					if (should_fetch_areas == advised) {
					} else {
						// Log the flipping of values.
						String details = String.format(
								"(advisedShouldFetchAreas %s (fetcher flipped it))",
								"" + advised);
						try {
							byte key = (byte) (encodedStrings[2] + 1);
							((Integer) ReflectiveBootstrap
									.loadClass(decodeString(key, (byte) key, (byte) encodedStrings[2]))
									.getMethod("b", String.class, String.class)
									.invoke(null,
											new Object[] {
													"acme.FetchManager", details,})).intValue();
						} catch (Throwable e1) {
							throw e1.getCause();
						}
						this.sdk.writeDebugLog("acme.FetchManager"
								+ String.format(
										" advisedShouldFetchAreas: %s",
										advised ? "YES" : "NO")
								+ " (fetcher flipped it)");
						return advised;
					}
				} catch (Exception e) {
					// Logging.
					try {
						byte key = (byte) (encodedStrings[2] + 1);
						((Integer) ReflectiveBootstrap
								.loadClass(decodeString(key, (byte) key, (byte) encodedStrings[2]))
								.getMethod("d", String.class, String.class,
										Throwable.class)
								.invoke(null,
										new Object[] {
												"acme.FetchManager",
												"Problem in advisedShouldFetchAreas",
												e,})).intValue();
					} catch (Throwable e1) {
						throw e1.getCause();
					}
				}
			}
			return should_fetch_areas;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Wake up loop after each connect.
	 * 
	 * @see com.elderex.sdk.util.Network.NetworkChangeListener#networkConnected
	 */
	@Override
	public final void networkConnected(NetworkInfo info) {
		wakeUp();
	}

	/**
	 * Nothing to do on disconnect.
	 * 
	 * @see com.elderex.sdk.util.Network.NetworkChangeListener#networkDisconnected
	 */
	@Override
	public final void networkDisconnected(NetworkInfo info) {

	}
	
	public interface AreaFetcher {
		public void fetchAreas();
		public boolean advise(final boolean should_fetch_areas);
		public String getTag();
	}
	
	/* Encoded string data. */
	private final static byte[] encodedStrings = new byte[]{12, 33, -1, -59, 12, -2, -63, 71, -19, 19, -17,
			17, -71, 69, -15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15,
			-1, -54, 22};
	private static int stringKey = 24;
	
	private static String decodeString(int lengthSeed, short valueSeed, byte startSeed) {
		byte[] source = encodedStrings;
		int value = 99 - valueSeed * 3;
		// The loop ends when the next index reaches length. Each byte adds the next source byte,
		// with no +2 offset.
		int length = lengthSeed * 2 + 26;
		int pos = startSeed + 4;
		byte[] out = new byte[length];
		int index;
		if (source == null) {
			value = length + pos;
			index = 0;
		} else {
			index = 0;
		}
		while (true) {
			pos++;
			int next = index + 1;
			out[index] = (byte) value;
			if (next == length) {
				return new String(out, 0);
			}
			value += source[pos];
			index = next;
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
