/*
 * One log record made of an event kind, a LogData payload, a formatted date string and a device
 * identifier, written and read by Gson as one JSON object. Every constructor except the (LogData,
 * String) one first runs the no-arg constructor, which sets event to log and a fresh date. It then
 * builds its own LogData and date, replacing both. CollectLogData stores each record as one line
 * of toJSONString output and restores it with createFromJsonString.
 */
package com.elderex.sdk.log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LogItem {

    @SerializedName("event")
    private LogEventTypeEnum event;

    @SerializedName("data")
    private LogData data;

    @SerializedName("date")
    private String date;

    @SerializedName("udid")
    private String udid;

    public LogItem(LogTypeEnum logType, LogTriggerEventEnum event, LogAreaTypeEnum type, String id, String udid) {
        this();
        LogData data = new LogData();
        data.setType(logType);
        data.setTrigger(event);
        data.setAreaType(type);
        // The UTC calendar only supplies the current instant; a Date carries no zone, so how the
        // time appears in the string depends on DateFormatter.formatDate.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = new Date(calendar.getTimeInMillis());
        this.setDate(DateFormatter.formatDate(date));
        // The id goes to beaconId or geofenceId according to the area type; a null type stores no
        // id.
        if (type == LogAreaTypeEnum.beacon) {
            data.setBeaconId(id);
        } else if (type == LogAreaTypeEnum.geofence) {
            data.setGeofenceId(id);
        }
        this.setUdid(udid);
        this.setData(data);
    }

    public LogItem(LogTypeEnum logType, LogTriggerEventEnum event, LogAreaTypeEnum type, String udid) {
        this();
        LogData data = new LogData();
        data.setType(logType);
        data.setTrigger(event);
        data.setAreaType(type);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = new Date(calendar.getTimeInMillis());
        this.setDate(DateFormatter.formatDate(date));
        this.setUdid(udid);
        this.setData(data);
    }

    /**
     * Trigger and area type stay null, so the data object is written with only type and action.
     */
    public LogItem(LogTypeEnum logType, LogActionTypeEnum actionType, String udid) {
        this();
        LogData data = new LogData();
        data.setType(logType);
        data.setActionType(actionType);
        this.setUdid(udid);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = new Date(calendar.getTimeInMillis());
        this.setDate(DateFormatter.formatDate(date));
        this.setData(data);
    }

    public LogItem() {
        LogData data = new LogData();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = new Date(calendar.getTimeInMillis());
        this.setDate(DateFormatter.formatDate(date));
        this.event = LogEventTypeEnum.log;
        this.data = data;
    }

    /**
     * Does not chain to the no-arg constructor, so event and udid stay null and are left out of
     * the JSON.
     */
    public LogItem(LogData data, String date) {
        setData(data);
        setDate(date);
    }

    public LogItem(LogTypeEnum logType, LogPermissionTypeEnum permissionTypeEnum,
                   LogState state, String udid) {
        this();
        LogData data = new LogData();
        data.setType(logType);
        data.setForTypePermission(permissionTypeEnum, state);
        this.setUdid(udid);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = new Date(calendar.getTimeInMillis());
        this.setDate(DateFormatter.formatDate(date));
        this.setData(data);
    }

    /**
     * Example: (bluetooth_state, on, udid) gives a data object holding only type and state.
     */
    public LogItem(LogTypeEnum logType, LogState state,
                   String udid) {
        this();
        LogData data = new LogData();
        data.setType(logType);
        data.setState(state);
        this.setUdid(udid);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = new Date(calendar.getTimeInMillis());
        this.setDate(DateFormatter.formatDate(date));
        this.setData(data);
    }

    public void setEvent(LogEventTypeEnum event) {
        this.event = event;
    }

    public LogEventTypeEnum getEvent() {
        return event;
    }

    public LogData getData() {
        return data;
    }

    public void setData(LogData logData) {
        this.data = logData;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Uses a new Gson with default settings on each call, so null fields are omitted.
     */
    public String toJSONString() {
        return new Gson().toJson(this);
    }

    /**
     * Gson returns null for empty input and throws JsonSyntaxException for malformed text;
     * readLastBatch catches the exception and skips null results.
     */
    public static LogItem createFromJsonString(String json) {
        return new Gson().fromJson(json, LogItem.class);
    }
}
