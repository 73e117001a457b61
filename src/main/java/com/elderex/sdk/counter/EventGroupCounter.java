package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Shares the base columns and history, adds the group id and group limits, and is stored in its
 * own table.
 */
@DatabaseTable(tableName = "EventGroupCounter")
public class EventGroupCounter extends EventCounter {

    /**
     * Public and accessed directly by the persistor when matching rows by group.
     */
    @DatabaseField(columnName = "groupId")
    public String groupId;

    @DatabaseField(columnName = "minimumGroupEventCount")
    protected int minimumGroupEventCount;

    @DatabaseField(columnName = "minimumGroupEventsPeriod")
    protected int minimumGroupEventsPeriod;

    @DatabaseField(columnName = "maximumGroupEventCount")
    protected int maximumGroupEventCount;

    @DatabaseField(columnName = "maximumGroupEventsPeriod")
    protected int maximumGroupEventsPeriod;

    /**
     * @return areaKey of this counter
     */
    @Override
    public final String getAreaKey() {
        return areaKey;
    }

    /**
     * @param areaKey of counter to set
     */
    @Override
    public final void setAreaKey(String areaKey) {
        this.areaKey = areaKey;
    }

    /**
     * @return areaId of this counter
     */
    @Override
    public final String getAreaId() {
        return areaId;
    }

    /**
     * @param areaId of counter to set
     */
    @Override
    public final void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    /**
     * @return type of the counted event
     */
    @Override
    public final int getEvent() {
        return event;
    }

    /**
     * @param type of the counted event
     */
    @Override
    public final void setEvent(int type) {
        event = type;
    }

    /**
     * @return value of counter
     */
    @Override
    public final int getCounter() {
        // Final overrides that behave exactly like the base versions; subclasses can no longer
        // change them.
        return counter;
    }

    /**
     * @param value of counter
     */
    @Override
    public final void setCounter(int value) {
        counter = value;
    }

    /**
     * @return minimum group event count property value
     */
    public final int getMinimumGroupEventCount() {
        // Zero or negative values read as 0, meaning no limit, for this and the three getters
        // below.
        return (minimumGroupEventCount <= 0) ? 0 : minimumGroupEventCount;
    }

    /**
     * @param minimumGroupEventCount property value to set
     */
    public final void setMinimumGroupEventCount(int minimumGroupEventCount) {
        this.minimumGroupEventCount = minimumGroupEventCount;
    }

    /**
     * @return minimum group events period
     */
    public final int getMinimumGroupEventsPeriod() {
        return (minimumGroupEventsPeriod <= 0) ? 0 : minimumGroupEventsPeriod;
    }

    /**
     * @param minimumGroupEventsPeriod to set
     */
    public final void setMinimumGroupEventsPeriod(int minimumGroupEventsPeriod) {
        this.minimumGroupEventsPeriod = minimumGroupEventsPeriod;
    }

    /**
     * @return given event count to stay under
     */
    public final int getMaximumGroupEventCount() {
        return (maximumGroupEventCount <= 0) ? 0 : maximumGroupEventCount;
    }

    /**
     * @param maximumGroupEventCount event count to stay under
     */
    public final void setMaximumGroupEventCount(int maximumGroupEventCount) {
        this.maximumGroupEventCount = maximumGroupEventCount;
    }

    /**
     * @return given period in seconds in which event must occurr maximum set times
     */
    public final int getMaximumGroupEventsPeriod() {
        return (maximumGroupEventsPeriod <= 0) ? 0 : maximumGroupEventsPeriod;
    }

    /**
     * @param maximumGroupEventsPeriod period in seconds to set
     */
    public final void setMaximumGroupEventsPeriod(int maximumGroupEventsPeriod) {
        this.maximumGroupEventsPeriod = maximumGroupEventsPeriod;
    }
}
