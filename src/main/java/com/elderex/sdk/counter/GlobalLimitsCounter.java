/*
 * ORMLite entity for one global limits counter row: a running count, an optional maximum count and
 * period in seconds, a minimum interval and the last event timestamp. EventTime rows whose
 * globalId foreign column points here fill its history.
 */
package com.elderex.sdk.counter;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "GlobalLimitsCounter")
public class GlobalLimitsCounter {

    /**
     * The transient modifier keeps this key out of Java serialization, while ORMLite still maps it
     * through the annotation.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    protected transient long id;

    /**
     * Defaults to 1 and has no setter here.
     */
    @DatabaseField(columnName = "globalId")
    protected int globalId = 1;
    
    @DatabaseField(columnName = "minInterval")
    protected int minInterval = 0;
    
    @DatabaseField(columnName = "lastEventTimestamp")
    protected long mLastEventTimestamp = 0;
    
    @DatabaseField(columnName = "counter")
    protected int counter;
    
    @DatabaseField(columnName = "maximumEventCount")
    protected int maximumEventCount = 0;

    @DatabaseField(columnName = "maximumEventsPeriod")
    protected int maximumEventsPeriod = 0;

    @ForeignCollectionField
    protected ForeignCollection<EventTime> history;
    
    public final long getLastEventTimestamp() {
        return mLastEventTimestamp;
    }

    public final void setLastEventTimestamp(long lastEventTimestamp) {
        this.mLastEventTimestamp = lastEventTimestamp;
    }

    public final int getGlobalId() {
        return globalId;
    }

    public final int getCounter() {
        return counter;
    }

    public final void setCounter(int value) {
        counter = value;
    }
    
    /**
     * Stored values at or below zero read back as 0, and the period getter clamps the same way.
     */
    public final int getMaximumEventCount() {
        return (maximumEventCount <= 0) ? 0 : maximumEventCount;
    }

    public final void setMaximumEventCount(int maximumEventCount) {
        this.maximumEventCount = maximumEventCount;
    }

    public final int getMaximumEventsPeriod() {
        return (maximumEventsPeriod <= 0) ? 0 : maximumEventsPeriod;
    }

    public final void setMaximumEventsPeriod(int maximumPeriod) {
        this.maximumEventsPeriod = maximumPeriod;
    }
    
    public final void setMinInterval(int minInterval){
        this.minInterval = minInterval;
    }

    /**
     * Null until ORMLite assigns a foreign collection; the other counters' persistors call
     * assignEmptyForeignCollection first in that case.
     */
    public final ForeignCollection<EventTime> getHistory() {
        return history;
    }
}
