package com.elderex.sdk.obfuscated;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Receives the outcome of a request sent with {@link VolleyRequester}.
 */
public interface ResponseListener {
    /**
     * Declared to throw Exception, so whoever calls it must also handle checked exceptions.
     */
    void onResponse(JSONObject response) throws Exception;

    /**
     * @param url The full URL of the request, as built by {@link RequestSpec#buildUrl()}.
     */
    void onError(VolleyError error, String url);
}
