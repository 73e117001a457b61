/*
 * States stored in the state field of LogData, granted/denied or on/off.
 */
package com.elderex.sdk.log;

public enum LogState {
    granted,
    denied,
    on,
    off
}
