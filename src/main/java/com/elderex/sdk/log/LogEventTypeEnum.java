package com.elderex.sdk.log;

/**
 * Serialized as the top-level "event" value of a LogItem.
 */
public enum LogEventTypeEnum {

    // this event is a log of an event
    // - enter / exit from a geofence or a beacon, notification sent, notification opened, action performed
    // - a timestamp and a udid are attached to the post
    log,

    register


}
