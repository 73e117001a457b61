package com.elderex.sdk.log;

/**
 * Serialized as the "type" value of LogData. It selects which other fields a record carries.
 */
public enum LogTypeEnum {
    // when a geofence or a beacon is triggered
    trigger,


    // when an action is performed
    action,


    // entry into or exit from a region
    region,


    // when a view is opened by the user
    view,


    // when user opens a notification
    open_notif,

    // when user changes state of permission
    permission,

    // when bluetooth state changes
    bluetooth_state;
}
