package com.elderex.sdk.obfuscated;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public final class GsonHolder {
    public final Converter gson = new Converter();

    /**
     * Gson whose parse errors become {@link ConversionException}.
     */
    public static final class Converter {
        private final Gson gson = new Gson();

        /**
         * Only JsonParseException and its subclasses become ConversionException, which does not
         * keep the cause.
         */
        public <T> T fromJson(String json, Class<T> type) throws ConversionException {
            try {
                return gson.fromJson(json, type);
            } catch (JsonParseException e) {
                throw new ConversionException();
            }
        }
    }
}
