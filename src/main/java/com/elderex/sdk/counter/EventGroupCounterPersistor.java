package com.elderex.sdk.counter;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.elderex.sdk.dao.DbHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Same scheme as EventCounterPersistor, but matched by area key, event type and group id, and with
 * the group limits.
 */
public class EventGroupCounterPersistor {

    private static EventGroupCounterPersistor instance = null;
    private DbHelper dbHelper;

    /**
     * Method used to get a singleton instance of EventGroupCounterPersistor.
     *
     * @return An instance of EventGroupCounterPersistor.
     */
    public static synchronized EventGroupCounterPersistor getInstance(Context ctx) {
        if (instance == null) {
            instance = new EventGroupCounterPersistor(ctx);
        }

        return instance;
    }

    /**
     * Singleton constructor.
     */
    private EventGroupCounterPersistor(Context ctx) {
        dbHelper = new DbHelper(ctx);
    }

    /**
     * Increments counter using below logic:
     * - looks for counter in db
     * - if not found it uses the given one
     * - if found in db it uses the one found, with the given maximum group event count
     * - it increments the instance by one unless given limit is exceeded
     * - if limit is not yet reached it's being written in a db
     *
     * @param eventGroupCounter is a data container to carry all
     *                          arguments needed to process event group counter lookup, creation, restore and finally increment operations
     * @return true if counter has been incremented or false if given limit is reached
     * @throws SQLException
     */
    public synchronized boolean increment(EventGroupCounter eventGroupCounter) throws SQLException {
        EventGroupCounter storedCounter = findEventGroupCounter(eventGroupCounter);
        if (storedCounter != null) {
            // The caller's maximum overrides the stored one, so limit changes take effect without
            // resetting the counter.
            storedCounter.setMaximumGroupEventCount(eventGroupCounter.getMaximumGroupEventCount());
            eventGroupCounter = storedCounter;
        }

        int nextCounter = eventGroupCounter.getCounter() + 1;

        // A maximum of 0 means no limit; e.g. with a maximum of 5 and a counter at 5, false is
        // returned.
        if (eventGroupCounter.getMaximumGroupEventCount() > 0 && nextCounter > eventGroupCounter.getMaximumGroupEventCount()) {
            return false;
        }

        eventGroupCounter.setCounter(nextCounter);

        if (eventGroupCounter.getHistory() == null) {
            dbHelper.getEventGroupCounterDao().assignEmptyForeignCollection(eventGroupCounter, "history");
        }

        eventGroupCounter.addHistoryEntry(new EventTime(eventGroupCounter, new Date().getTime()));
        dbHelper.saveEventGroupCounter(eventGroupCounter);
        return true;
    }

    /**
     * Retrieves event group counter from disk having given parameters like counter that's been passed.
     * It's matched by area key, type and group id.
     *
     * @param eventGroupCounter representing counter to match
     * @return null if no counter exists on disk, otherwise the first matching counter existing on disk
     * @throws SQLException
     */
    public EventGroupCounter findEventGroupCounter(EventGroupCounter eventGroupCounter) throws SQLException {
        // Area id and rule id are not part of the match, so every rule sharing a group counts
        // together.
        PreparedQuery<EventGroupCounter> query = dbHelper.getEventGroupCounterDao().queryBuilder().where()
                .eq("areaKey", eventGroupCounter.getAreaKey()).and()
                .eq("eventType", eventGroupCounter.getEvent()).and()
                .eq("groupId", eventGroupCounter.groupId).prepare();

        List<EventGroupCounter> results = dbHelper.getEventGroupCounterDao().query(query);

        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Gets current counter value from disk.
     *
     * @param eventGroupCounter is a container with constraints to look for in disk
     * @return numeric value of counter
     * @throws SQLException
     */
    public int getCurrentCounter(EventGroupCounter eventGroupCounter) throws SQLException {
        int counter = 0;
        PreparedQuery<EventGroupCounter> query = dbHelper.getEventGroupCounterDao().queryBuilder().where()
                .eq("areaKey", eventGroupCounter.getAreaKey()).and()
                .eq("eventType", eventGroupCounter.getEvent()).and()
                .eq("groupId", eventGroupCounter.groupId).prepare();

        List<EventGroupCounter> results = dbHelper.getEventGroupCounterDao().query(query);

        if (!results.isEmpty()) {
            counter = results.get(0).getCounter();
        }

        return counter;
    }

    /**
     * Truncates datastore
     *
     * @throws SQLException
     */
    public void removeAllRows() throws SQLException {
        DeleteBuilder<EventGroupCounter, Integer> deleteBuilder = dbHelper.getEventGroupCounterDao().deleteBuilder();
        deleteBuilder.where().ge("id", 0);
        dbHelper.getEventGroupCounterDao().delete(deleteBuilder.prepare());
    }

    /**
     * Decreases counter by the given amount and wipes out the last history entry from disk.
     *
     * @param eventGroupCounter is a strict match container carrying counter parameters
     * @param eventCounterReset amount to subtract from the counter
     * @return true if counter succeeded to decrement or false on limit reached
     * @throws SQLException
     */
    public synchronized boolean decrement(EventGroupCounter eventGroupCounter, int eventCounterReset) throws SQLException {
        EventGroupCounter storedCounter = findEventGroupCounter(eventGroupCounter);
        if (storedCounter != null) {
            storedCounter.setMaximumGroupEventCount(eventGroupCounter.getMaximumGroupEventCount());
            eventGroupCounter = storedCounter;
        }

        // Subtracts the given amount, but only one history entry is removed below, whatever the
        // amount.
        int nextCounter = eventGroupCounter.getCounter() - eventCounterReset;

        // The check is on the value after subtraction; a positive amount can only fail it if the
        // counter was already above the maximum.
        if (eventGroupCounter.getMaximumGroupEventCount() > 0 && nextCounter > eventGroupCounter.getMaximumGroupEventCount()) {
            return false;
        }

        eventGroupCounter.setCounter(nextCounter);

        if (eventGroupCounter.getHistory() == null) {
            dbHelper.getEventGroupCounterDao().assignEmptyForeignCollection(eventGroupCounter, "history");
        }

        // the last entry returned by the history iterator is removed
        EventTime revision = null;
        for (EventTime eventTime : eventGroupCounter.getHistory()) {
            revision = eventTime;
        }

        if (revision != null) {
            // The database row is deleted first, then the entry is taken out of the collection.
            dbHelper.getEventTimeDao().delete(revision);
            eventGroupCounter.removeHistoryEntry(revision);
        }

        dbHelper.saveEventGroupCounter(eventGroupCounter);
        return true;
    }

    /**
     * It wipes out outdated entries from history that are outside of:
     * - minimum events period requirement
     * or if not specified
     * - maximum events period
     * And automatically decrements the counter based on number of deleted entries
     *
     * @param eventGroupCounter is a container with event group counter parameters including history
     * @throws SQLException
     */
    public void trimOutdatedHistoryElementsOfEventCounter(EventGroupCounter eventGroupCounter) throws SQLException {
        int timeOutBorder = eventGroupCounter.getMinimumGroupEventsPeriod();

        // Same choice of window as in the per-event persistor, but using the group limits.
        if (eventGroupCounter.getMaximumGroupEventsPeriod() != 0 && (timeOutBorder == 0 || eventGroupCounter.getMaximumGroupEventsPeriod() > timeOutBorder || eventGroupCounter.getMinimumGroupEventCount() == 0)) {
            timeOutBorder = eventGroupCounter.getMaximumGroupEventsPeriod();
        }

        if (timeOutBorder != 0) {
            Date timeoutDate = new Date(new Date().getTime() - (timeOutBorder * 1000L));
            int deletedCount = 0;
            if (eventGroupCounter.getHistory() != null) {
                for (Iterator<EventTime> i = eventGroupCounter.getHistory().iterator(); i.hasNext(); ) {
                    EventTime nextElem = i.next();
                    if (nextElem.timestamp < timeoutDate.getTime()) {
                        dbHelper.getEventTimeDao().delete(nextElem);
                        i.remove();
                        ++deletedCount;
                    }
                }

                // Lowered by the number of expired entries so that the counter still matches the
                // history.
                eventGroupCounter.setCounter(eventGroupCounter.getCounter() - deletedCount);
                dbHelper.saveEventGroupCounter(eventGroupCounter);
            }
        } else {
            if (eventGroupCounter.getHistory() != null) {
                for (EventTime eventTime : eventGroupCounter.getHistory()) {
                    dbHelper.getEventTimeDao().delete(eventTime);
                }
                eventGroupCounter.getHistory().clear();
            }
            eventGroupCounter.setCounter(0);
            dbHelper.saveEventGroupCounter(eventGroupCounter);
        }
    }
}
