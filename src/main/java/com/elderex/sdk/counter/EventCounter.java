package com.elderex.sdk.counter;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per combination of area key, area id, rule id and event type, as matched by the
 * persistor; the count is mirrored by the history rows.
 */
@DatabaseTable(tableName = "EventCounter")
public class EventCounter {

    @DatabaseField(columnName = "id", generatedId = true)
    protected int id;

    @DatabaseField(columnName = "areaKey")
    protected String areaKey;

    @DatabaseField(columnName = "areaId")
    protected String areaId;

    @DatabaseField(columnName = "ruleId")
    protected String ruleId;

    /**
     * Stored in column eventType; queries must use that column name, not the field name.
     */
    @DatabaseField(columnName = "eventType")
    protected int event;

    @DatabaseField(columnName = "counter")
    protected int counter;

    @DatabaseField(columnName = "minimumEventCount")
    protected int minimumEventCount;

    @DatabaseField(columnName = "minimumEventsPeriod")
    protected int minimumEventsPeriod;

    @DatabaseField(columnName = "maximumEventCount")
    protected int maximumEventCount;

    @DatabaseField(columnName = "maximumEventsPeriod")
    protected int maximumEventsPeriod;

    /**
     * ORMLite fills this only for rows loaded from the database; a freshly built counter has null
     * here until assignEmptyForeignCollection is called.
     */
    @ForeignCollectionField
    protected ForeignCollection<EventTime> history;

    /**
     * @return areaKey of this counter
     */
    public String getAreaKey() {
        return areaKey;
    }

    /**
     * @param areaKey of counter to set
     */
    public void setAreaKey(String areaKey) {
        this.areaKey = areaKey;
    }

    /**
     * @return areaId of this counter
     */
    public String getAreaId() {
        return areaId;
    }

    /**
     * @param areaId of counter to set
     */
    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    /**
     * @return ruleId of the counter.
     */
    public final String getRuleId() {
        return ruleId;
    }

    /**
     * @param ruleId to set
     */
    public final void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * @return type of the counted event
     */
    public int getEvent() {
        return event;
    }

    /**
     * @param type of the counted event
     */
    public void setEvent(int type) {
        event = type;
    }

    /**
     * @return value of counter
     */
    public int getCounter() {
        return counter;
    }

    /**
     * @param value of counter
     */
    public void setCounter(int value) {
        counter = value;
    }

    /**
     * @return minimum number of occurrences to go over
     */
    public final int getMinimumEventCount() {
        // Zero or negative stored values read back as 0, which callers treat as "no limit"; the
        // same clamping applies to the three getters below.
        return (minimumEventCount <= 0) ? 0 : minimumEventCount;
    }

    /**
     * @param minimumEventCount is the minimum number of occurrences someone has to go over
     */
    public final void setMinimumEventCount(int minimumEventCount) {
        this.minimumEventCount = minimumEventCount;
    }

    /**
     * @return minimumPeriod expressed in seconds in which minimum number of events must occurr
     */
    public final int getMinimumEventsPeriod() {
        return (minimumEventsPeriod <= 0) ? 0 : minimumEventsPeriod;
    }

    /**
     * @param minimumPeriod expressed in seconds in which minimum number of events must occurr
     */
    public final void setMinimumEventsPeriod(int minimumPeriod) {
        this.minimumEventsPeriod = minimumPeriod;
    }

    /**
     * @return maximum number of occurrences under which rule is valid
     */
    public final int getMaximumEventCount() {
        return (maximumEventCount <= 0) ? 0 : maximumEventCount;
    }

    /**
     * @param maximumEventCount is the maximum number of occurrences under which rule is valid
     */
    public final void setMaximumEventCount(int maximumEventCount) {
        this.maximumEventCount = maximumEventCount;
    }

    /**
     * @return given period in seconds in which event must occurr maximum set times
     */
    public final int getMaximumEventsPeriod() {
        return (maximumEventsPeriod <= 0) ? 0 : maximumEventsPeriod;
    }

    /**
     * @param maximumPeriod in seconds in which event must occurr maximum set times
     */
    public final void setMaximumEventsPeriod(int maximumPeriod) {
        this.maximumEventsPeriod = maximumPeriod;
    }

    /**
     * Returns counter history (list of recent revisions)
     *
     * @return list of revisions
     */
    public final ForeignCollection<EventTime> getHistory() {
        return history;
    }

    /**
     * Adds revision
     *
     * @param eventTime revision entry
     */
    public final void addHistoryEntry(EventTime eventTime) {
        // Throws NullPointerException if history has not been assigned yet; the persistor assigns
        // it before calling this.
        history.add(eventTime);
    }

    /**
     * Removes revision
     *
     * @param eventTime revision entry
     */
    public final void removeHistoryEntry(EventTime eventTime) {
        history.remove(eventTime);
    }
}
