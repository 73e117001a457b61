package com.elderex.sdk.obfuscated;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elderex.sdk.dto.BeaconsResponse;

public final class BeaconsResponseDeserializer {
    /**
     * The pattern has no zone, so timestamps are read in the default time zone.
     */
    private Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            .create();

    public final Object deserialize(String str) throws ConversionException {
        return gson.fromJson(str, BeaconsResponse.class);
    }
}
