package com.elderex.sdk.obfuscated;

/**
 * Unable to convert exception.
 *
 */
public final class ConversionException extends Exception {
    /**
     * A fixed serial version keeps serialized forms compatible.
     */
    private static final long serialVersionUID = 1L;

    public ConversionException() {
        super();
    }
}
