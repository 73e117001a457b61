/*
 * Area kinds that decide whether an id is stored as a beacon or a geofence id.
 */
package com.elderex.sdk.log;

public enum LogAreaTypeEnum {
    geofence,
    beacon
}
