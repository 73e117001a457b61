package com.elderex.sdk.obfuscated;

public final class JsonHelper {
    /**
     * Its own Converter, separate from the one inside GsonHolder.
     */
    public final GsonHolder.Converter converter = new GsonHolder.Converter();
}
