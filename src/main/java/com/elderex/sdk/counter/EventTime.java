package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Each row belongs to one of the three counter kinds; only the matching foreign column is set and
 * the other two stay null.
 */
@DatabaseTable(tableName = "EventTime")
public class EventTime {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "timestamp")
    long timestamp;

    /**
     * foreignAutoRefresh loads the owning counter whenever an EventTime is read, at the cost of an
     * extra query.
     */
    @DatabaseField(columnName = "counterId", foreign = true, foreignAutoRefresh = true)
    private EventCounter counter;

    @DatabaseField(columnName = "groupId", foreign = true, foreignAutoRefresh = true)
    private EventGroupCounter groupCounter;
    
    @DatabaseField(columnName = "globalId", foreign = true, foreignAutoRefresh = true)
    private GlobalLimitsCounter globalCounter;


    /**
     * No-args constructor required by ormlite
     */
    EventTime() {

    }

    /**
     * Constructs an instance of the event time table
     * 
     * @param counter relation to event counter
     * @param timestamp for event
     */
    public EventTime(EventCounter counter, long timestamp) {
        // The counter should already be saved, or about to be saved, so that its generated id gets
        // stored here.
        this.counter = counter;
        this.timestamp = timestamp;
    }

    /**
     * Constructs an instance of the event time table
     * 
     * @param counter relation to group event counter
     * @param timestamp for event
     */
    public EventTime(EventGroupCounter counter, long timestamp) {
        this.groupCounter = counter;
        this.timestamp = timestamp;
    }
    
    /**
     * Constructs an instance of the event time table
     * 
     * @param counter relation to the global limits counter
     * @param timestamp for event
     */
    public EventTime(GlobalLimitsCounter counter, long timestamp) {
        this.globalCounter = counter;
        this.timestamp = timestamp;
    }
}
