/*
 * Permission kinds stored in the permission_type field of LogData.
 */
package com.elderex.sdk.log;

public enum LogPermissionTypeEnum {
    permission_location,
    permission_notifications
}
