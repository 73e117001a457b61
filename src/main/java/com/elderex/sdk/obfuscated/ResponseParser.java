package com.elderex.sdk.obfuscated;

public interface ResponseParser<T> {
    /**
     * Throws ConversionException when the string cannot become T.
     */
    T parse(String str) throws ConversionException;
}
