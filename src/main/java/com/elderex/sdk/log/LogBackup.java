/*
 * ORMLite row pairing a URL with one log item kept as its toJSONString output. The generated id is
 * set by the database and is marked transient, so Java serialization and default Gson skip it.
 */
package com.elderex.sdk.log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class LogBackup {

    @DatabaseField(columnName = "id", generatedId = true)
    protected transient long id;

    @DatabaseField(columnName = "url", dataType = DataType.STRING)
    protected String url;

    @DatabaseField(columnName = "logJson", dataType = DataType.STRING)
    protected String logJson;

    public LogBackup(String url, LogItem logItem) {
        // A null item leaves url null as well, even when a URL was passed.
        if (logItem != null) {
            this.logJson = logItem.toJSONString();
            this.url = url;
        }
    }

    public LogBackup() {
    }

    public void setLogJson(String json) {
        this.logJson = json;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogJson() {
        return this.logJson;
    }

    public String getUrl() {
        return this.url;
    }
}
