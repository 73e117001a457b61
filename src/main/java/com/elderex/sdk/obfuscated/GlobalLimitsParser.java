package com.elderex.sdk.obfuscated;

import com.google.gson.Gson;
import com.elderex.sdk.dto.GlobalLimitsResponse;

public final class GlobalLimitsParser implements ResponseParser {

    private Gson gson = new Gson();

    @Override
    public final Object parse(String str) throws ConversionException {
        // Null or empty input yields null. Malformed JSON throws Gson's unchecked exception, never
        // ConversionException.
        return gson.fromJson(str, GlobalLimitsResponse.class);
    }
}
