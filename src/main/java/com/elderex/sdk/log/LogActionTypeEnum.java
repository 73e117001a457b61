package com.elderex.sdk.log;

/**
 * Names serialized as the "action" value of LogData.
 */
public enum LogActionTypeEnum {
    // Local notification sent
    notify_user,

    // Custom notification sent
    notify_server,

    // Open URL
    open_url,

    open_pbk,

    // Open custom deeplink
    open_deeplink;
}
