package com.elderex.sdk.obfuscated;

import com.google.gson.annotations.SerializedName;
import com.elderex.sdk.log.LogItem;

public final class LogPayload {
    /**
     * The JSON keys come from SerializedName, so renaming fields keeps the wire format.
     */
    @SerializedName("udid")
    private String udid;
    @SerializedName("logs")
    private LogItem[] logs;

    public LogPayload(String udid, LogItem[] logs) {
        this.logs = logs;
        this.udid = udid;
    }
}
