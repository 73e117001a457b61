/*
 * Handles a failed Volley request. It first passes the error and the request URL to the optional
 * callback. It then calls the no-argument method "c" on the shared request tracker, through a
 * class whose name is built from the byte table. Any throwable, checked or not, leaves as an
 * unchecked throw.
 */
package com.elderex.sdk.obfuscated;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ErrorResponseListener implements Response.ErrorListener {
	/* Encoded string data. */
	private static final byte[] encodedStrings = {60, -93, 108, 10, 10, -4, -65, 69, -21, 17, -19, 15, -73, 67, -17, 5,
			-63, 63, -15, 2, 13, -4, -18, -4, 17, -17, -3, -56, 74};
	private static int stringKey = 193;

	private Object requestTracker;
	
	private ResponseListener callback;
	
	private String url;

	ErrorResponseListener(ResponseListener callback, String url, Object requestTracker) {
		this.callback = callback;
		this.url = url;
		this.requestTracker = requestTracker;		
	}

	@Override
	public final void onErrorResponse(VolleyError error) {
		try {
			if (this.callback != null){
				this.callback.onError(error, url);
			}
			try {
				ReflectiveBootstrap
						.loadClass(decodeString((byte) 0, (byte) 0, 0))
						.getMethod("c").invoke(this.requestTracker);
			} catch (Throwable e) {
				// Reflection wraps what the invoked method throws, so getCause rethrows that inner
				// error rather than the reflective wrapper.
				throw e.getCause();
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Builds a string of 26 + 4 * lengthSeed bytes, reading the table from index 4 - 2 *
	 * startSeed. Each byte is the previous one plus the next table entry plus 2. With all seeds 0,
	 * it makes 26 bytes from entries 4 through 28, the last of the 29.
	 */
	private static String decodeString(byte lengthSeed, byte startSeed, int valueSeed) {
		int length = lengthSeed * 4 + 26;
		int value = 99 - valueSeed * 2;
		byte[] source = encodedStrings;
		int start = 4 - startSeed * 2;
		byte[] out = new byte[length];
		int last = length - 1;
		int pos;
		int index;
		if (source == null) {
			pos = start;
			pos++;
			value = start + value + 2;
			index = 0;
		} else {
			pos = start;
			index = 0;
		}
		while (true) {
			out[index] = (byte) value;
			int next = index + 1;
			if (index == last) {
				return new String(out, 0);
			}
			byte delta = source[pos];
			pos++;
			value = delta + value + 2;
			index = next;
		}
	}

	/**
	 * Erasure makes the cast unchecked, so a checked Throwable escapes undeclared; the return type
	 * lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
