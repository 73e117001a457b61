/*
 * Trigger kinds, entry or exit, stored in the trigger field of LogData.
 */
package com.elderex.sdk.log;

public enum LogTriggerEventEnum {
    on_entry, on_exit;
}
