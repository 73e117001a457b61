/*
 * Handles a successful JSON GET. It casts the response to JSONObject and gives it to the optional
 * callback. It then calls method "c" on the shared request tracker, as ErrorResponseListener does
 * on failure.
 */
package com.elderex.sdk.obfuscated;

import com.android.volley.Response;

import org.json.JSONObject;

final class SuccessListener implements Response.Listener {
	/* Encoded string data. */
	private static final byte[] encodedStrings = {95, -59, -14, 10, -4, -65, 69, -21, 17, -19, 15, -73, 67, -17, 5, -63,
			63, -15, 2, 13, -4, -18, -4, 17, -17, -3, -56, 74};
	private static int stringKey = 199;

	private ResponseListener callback;
	
	private Object requestTracker;
	
	SuccessListener(ResponseListener callback, Object requestTracker) {
		this.callback = callback;
		this.requestTracker = requestTracker;
	}
	
	@Override
	public final void onResponse(Object response) {
		try {
			JSONObject json = (JSONObject) response;
			if(this.callback != null){
				// Exceptions from the callback are swallowed, so the tracker call below still
				// runs.
				try {
					this.callback.onResponse(json);
				} catch (Exception e){}
			}
			try {
				ReflectiveBootstrap.loadClass(decodeString((short) -1, 0, (byte) 0)).getMethod("c")
						.invoke(this.requestTracker);
			} catch (Throwable e) {
				throw e.getCause();
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		} 
	}

	/**
	 * Builds a string of 26 - 3 * lengthSeed bytes; pos grows before each read, so reading starts
	 * at startSeed + 4. Each step adds the entry plus 2. The call with startSeed -1 and lengthSeed
	 * 0 reads entries 3 through 27, the last of the 28.
	 */
	private static String decodeString(short startSeed, int valueSeed, int lengthSeed) {
		int value = 99 - valueSeed * 3;
		byte[] source = encodedStrings;
		int length = 26 - lengthSeed * 3;
		int pos = startSeed + 3;
		byte[] out = new byte[length];
		int last = length - 1;
		int index;
		if (source == null) {
			value = pos + value + 2;
			index = 0;
		} else {
			index = 0;
		}
		while (true) {
			pos++;
			out[index] = (byte) value;
			int next = index + 1;
			if (index == last) {
				return new String(out, 0);
			}
			value = source[pos] + value + 2;
			index = next;
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
