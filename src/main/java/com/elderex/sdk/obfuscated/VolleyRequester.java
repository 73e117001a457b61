package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class VolleyRequester {
	private static Context appContext;
	/**
	 * Queue used to handle network requests.
	 */
	private static RequestQueue requestQueue = null;

	/* Encoded string data. */
	private static final byte[] encodedStrings = {6, -110, -90, 11, 10, -4, -65, 69, -21, 17, -19, 15, -73, 67, -17, 5,
			-63, 63, -15, 2, 13, -4, -18, -4, 17, -17, -3, -56, 74};
	private static int stringKey = 222;

	/**
	 * Library constructor.
	 * 
	 * @param context
	 *            Application context required by Android requests queue.
	 */
	public VolleyRequester(Context context) {
		// Every instance replaces the shared static queue and context, so the most recently
		// constructed requester serves all later requests.
		requestQueue = Volley.newRequestQueue(context,
				new HurlStack(null,
						new AreaLoader.TlsSocketFactory()));
		appContext = context;
	}

	/**
	 * Get a map containing User Agent HTTP header. The component version (if
	 * available) and device info is also included.
	 * 
	 * @return Headers to be added to the HTTP request.
	 */
	public static HashMap userAgentHeaders() {
		// Compose user agent
		StringBuilder userAgent = new StringBuilder();
		userAgent.append("Mobile SDK");

		// Without a context, for example before any requester exists, the header carries only the
		// fixed product name and the platform part.
		if (appContext != null) {
			// Obtain app version
			try {
				PackageInfo pInfo = appContext.getPackageManager()
						.getPackageInfo(appContext.getPackageName(), 0);
				userAgent.append("/" + pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				// Ignore if no version info.
			}
		}

		// Append platform info
		userAgent.append(" (").append("Android; ");
		String androidVersion = Build.VERSION.RELEASE;
		userAgent.append("Android " + androidVersion).append(")");
		HashMap headers = new HashMap();
		headers.put("User-Agent", userAgent.toString());
		return headers;
	}

	/**
	 * Send a GET request via the Volley queue.
	 * <p>
	 * The URL is taken from the {@link RequestSpec}; its headers are added to
	 * the user agent headers and the result is passed to its listener.
	 *
	 * @param request The request description.
	 */
	public void sendRequest(RequestSpec request) {
		// Checked throwables raised by the reflective calls are rethrown unchanged through
		// rethrow, so this method declares no checked exceptions.
		try {
			// Compose URL.
			String fullUrl = request.buildUrl();

			Object requestTracker;
			try {
				requestTracker = ReflectiveBootstrap.loadClass(
						decodeString((byte) 0, (short) 0, (byte) 0)).getDeclaredConstructor()
						.newInstance();
			} catch (Throwable e) {
				// The throwable's cause is what gets rethrown. Reflection wraps the target's own
				// exception, and a failure with no cause ends up throwing null.
				throw e.getCause();
			}

			// Define the response listeners
			SuccessListener success = new SuccessListener(request.listener,
					requestTracker);
			ErrorResponseListener error = new ErrorResponseListener(
					request.listener, fullUrl, requestTracker);

			// Create a request object.
			JsonObjectRequest jsonRequest = new JsonObjectRequest(
					Request.Method.GET, fullUrl, (JSONObject) null, success, error) {
				/**
				 * Get the user agent headers together with the request's own headers.
				 *
				 * @return A map containing the HTTP headers.
				 * @throws com.android.volley.AuthFailureError
				 * @see VolleyRequester#userAgentHeaders()
				 */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map headers = userAgentHeaders();
					// Add other specified headers.
					Map<String, String> entryHeaders = request.headers;
					// Request headers are put after the user agent entries, so a "User-Agent" key
					// in the request replaces the default.
					if (entryHeaders != null)
						for (Map.Entry<String, String> e : entryHeaders
								.entrySet())
							headers.put(e.getKey(), e.getValue());
					return headers;
				}
			};

			// Each attempt times out after 20 seconds, with up to 2 retries using the default
			// backoff multiplier.
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
					2,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// The queue is checked only after the tracker and listeners have been built, so an
			// uninitialized queue still costs those allocations.
			if (requestQueue == null) {
				throw new IllegalStateException("RequestQueue not initialized");
			}

			// Add the request object to the queue and make the request.
			requestQueue.add(jsonRequest);

			try {
				ReflectiveBootstrap.loadClass(
						decodeString((byte) 0, (byte) 0, (byte) 0)).getMethod("d")
						.invoke(requestTracker);
			} catch (Throwable e) {
				throw e.getCause();
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private static String decodeString(int valueSeed, short startSeed, short lengthSeed) {
		// Start, length and seed are all derived from the arguments. Each output byte is the
		// previous one plus the next source byte plus 2.
		int pos = startSeed * 4 + 4;
		int length = 26 - lengthSeed * 3;
		int value = valueSeed * 2 + 99;
		byte[] source = encodedStrings;
		byte[] out = new byte[length];
		int last = length - 1;
		int index;
		if (source == null) {
			index = 0;
			value = pos + last + 2;
			pos++;
		} else {
			index = 0;
		}
		while (true) {
			out[index] = (byte) value;
			if (index == last) {
				return new String(out, 0);
			}
			index++;
			value = source[pos] + value + 2;
			pos++;
		}
	}

	/**
	 * The unchecked cast lets any throwable, checked or not, leave a method that does not declare
	 * it. The return type exists only so callers can write "throw".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static final class UrlBuilder {
		/**
		 * Target URL.
		 */
		private String url;

		/**
		 * Constructor.
		 * <p>
		 * Starts from the given base URL.
		 */
		public UrlBuilder(final String base) {
			this.url = base;
		}

		/**
		 * Append a URL parameter.
		 *
		 * @param key The key for the URL parameter.
		 * @param val The value for the URL parameter.
		 * @return Self reference.
		 * @throws NullPointerException If key or val do not define a legal
		 *                              String value.
		 */
		public final UrlBuilder addQueryParam(final String key, final String val) {
			// The first parameter gets "?" and later ones get "&". A base URL that already has a
			// query string only gets "&" appended.
			if (url.contains("?"))
				url += "&" + URLEncoder.encode(key) + "="
						+ URLEncoder.encode(val);
			else
				url += "?" + URLEncoder.encode(key) + "="
						+ URLEncoder.encode(val);
			return this;
		}

		@Override
		public final String toString() {
			return url;
		}
	}

}
