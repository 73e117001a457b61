package com.elderex.beacon;

/**
 * Thrown when the device has no Bluetooth LE. Unchecked, since init declares nothing.
 */
public class BleNotAvailableException extends RuntimeException {

    /**
     * The message is kept as the exception detail returned by getMessage.
     */
    public BleNotAvailableException(String message) {
        super(message);
    }
}
