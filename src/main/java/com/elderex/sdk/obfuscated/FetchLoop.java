/*
 * Runs the area-fetch scheduler on its own looper thread. run() prepares a Looper, puts a Handler
 * and a repeating check into the shared FetchManager, posts the first check and blocks in
 * Looper.loop(). Each check waits in waitUntilNextTime, asks checkFetchAdvice, may call
 * fetchAreas, and stores the next fetch time after a full sleep. It then reposts itself every 2
 * seconds until manager.stopped ends the looper.
 */
package com.elderex.sdk.obfuscated;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.elderex.sdk.implementation.ElderexSDK;

import java.util.Date;

final class FetchLoop implements Runnable {
	final FetchManager manager;

	FetchLoop(final FetchManager manager) {
		this.manager = manager;
	}

	/**
	 * Start the thread.
	 * <p>
	 * Creates a handler and executes check-period repeatedly.
	 */
	@Override
	public final void run() {
		// Prepare loop.
		Looper.prepare();
		// The Handler binds to this thread's Looper, so it must come after Looper.prepare();
		// FetchManager.stop uses it to drop the check and quit the loop.
		final Handler handler = new Handler();
		manager.handler = handler;

		manager.loopRunnable = new Runnable() {
			/* Encoded string data. */
			static final private byte[] encodedStrings = new byte[]{49, 119, -112, 72, 12, -2, -63, 71, -19, 19, -17,
					17, -71, 69, -15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15,
					-1, -54, 22};
			static private int stringKey = 126;

			@Override
			public final void run() {
				// stopped is checked before and after the wait because stop() can arrive during
				// the sleep; quitting instead of reposting ends Looper.loop() and the thread.
				try {
					// Check if we should stop.
					if (manager.stopped) {
						// Stop looper gracefully.
						Looper.myLooper().quitSafely();
					} else {
						// Operate until interrupted or wakeup is requested.
						manager.waitUntilNextTime();
						// Check if we should stop.
						if (manager.stopped) {
							// Stop looper gracefully.
							Looper.myLooper().quitSafely();
						} else {
							// See if the fetcher wants to do anything.
							if (manager.checkFetchAdvice()) {
								// A null fetcher is only logged, and forceFetch is still cleared
								// below.
								if (null == manager.fetcher) {
									manager.sdk.writeDebugLog("acme.FetchManager fetchAreas. mFetcher is null");
								} else {
									try {
										manager.fetcher.fetchAreas();
										manager.sdk.writeDebugLog("acme.FetchManager fetchAreas");
									} catch (Exception e) {
										// A throwing fetch is logged through method "d" with tag,
										// message and exception, and the loop goes on.
										try {
											byte key = (byte) (encodedStrings[26] + 1);
											byte keyCopy = (byte) key;
											((Integer) ReflectiveBootstrap
													.loadClass(
															decodeString(key, keyCopy, (byte) keyCopy))
													.getMethod(
															"d",
															String.class,
															String.class,
															Throwable.class)
													.invoke(null,
															new Object[] {
																	"acme.FetchManager",
																	"Problem while fetching areas",
																	e,})).intValue();
										} catch (Throwable e1) {
											throw e1.getCause();
										}
									}
								}
								// A forced fetch is tried once, whether it succeeded or failed.
								manager.forceFetch = false;
							}
							// Reset time
							if (manager.nextFetchScheduled) {
								// nextFetchScheduled is set only when the sleep in
								// waitUntilNextTime ran to its end. The next time is now plus
								// fetchPeriodSeconds * 1000, so 3600 seconds gives now + 3,600,000
								// ms. The format is cloned because DateFormat is not thread-safe.
								final ElderexSDK sdk = manager.sdk;
								final Date nextTime = new Date();
								nextTime.setTime(nextTime.getTime() + (sdk.fetchPeriodSeconds * DateUtils.SECOND_IN_MILLIS));
								sdk.nextFetchTime = new java.sql.Date(nextTime.getTime());
								String timesString = ((java.text.DateFormat) sdk.iso8601Format.clone()).format(nextTime);
								SharedPreferences prefs = sdk.preferences;
								SharedPreferences.Editor edit = prefs.edit();
								edit.putString(
										"nextFetchTime",timesString);
								// commit writes synchronously, which is acceptable on this
								// background thread.
								edit.commit();
								manager.nextFetchScheduled = false;
								String details = String.format(
										"(next-time %s)",
										nextTime
												.toString());
								try {
									byte key = (byte) (encodedStrings[26] + 1);
									byte keyCopy = (byte) key;
									((Integer) ReflectiveBootstrap
											.loadClass(
													decodeString(key, keyCopy, (byte) keyCopy))
											.getMethod("b", String.class, String.class)
											.invoke(null,
													new Object[] {
															"acme.FetchManager",
															details,})).intValue();
								} catch (Throwable e1) {
									throw e1.getCause();
								}
							}
							// Check again in 2 seconds, on this loop's own thread.
							handler.postDelayed(this, 2000L);
						}
					}
				} catch (Throwable throwable) {
					throw rethrow(throwable);
				}
			}

			// Builds a string of 26 - 4 * lengthSeed bytes, reading the table from index 4 + 4 *
			// startSeed. Unlike the other decoders, each step adds only the table entry, with no
			// extra 2. The callers pass one value for all three seeds.
			private static String decodeString(short lengthSeed, int valueSeed, int startSeed){
				byte[] source = encodedStrings;
				int value = 99 - valueSeed * 4;
				int length = 26 - lengthSeed * 4;
				int start = startSeed * 4 + 4;
				byte[] out = new byte[length];
				int last = length - 1;
				int index;
				int pos;
				if (source == null) {
					index = -1;
					pos = start;
					pos++;
					value = last + start;
				} else {
					pos = start;
					index = -1;
				}
				while (true) {
					index++;
					out[index] = (byte) value;
					if (index == last) {
						return new String(out, 0);
					}
					byte delta = source[pos];
					pos++;
					value += delta;
				}
			}

			private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		};
		// Run the first check right away.
		manager.handler.post(manager.loopRunnable);

		// Start the loop.
		Looper.loop();
	}
}
