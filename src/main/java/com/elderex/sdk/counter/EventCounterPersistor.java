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
 * Keeps event counters and their EventTime history in step: each increment adds one history row
 * and each trim removes rows and lowers the counter by the same number.
 */
public class EventCounterPersistor {

    private static EventCounterPersistor instance = null;
    private DbHelper dbHelper;

    /**
     * Method used to get a singleton instance of EventCounterPersistor.
     *
     * @return An instance of EventCounterPersistor.
     */
    public static synchronized EventCounterPersistor getInstance(Context ctx) {
        // Synchronized so that concurrent first calls create only one instance; later contexts
        // passed in are ignored.
        if (instance == null) {
            instance = new EventCounterPersistor(ctx);
        }

        return instance;
    }

    /**
     * Singleton constructor.
     */
    private EventCounterPersistor(Context ctx) {
        dbHelper = new DbHelper(ctx);
    }

    /**
     * Increments counter using below logic:
     * - finds counter in disk matching given counter's parameters
     * - if not found it uses given counter as a db entry
     * - increments counter unless limits are exhausted
     * - if counter is incremented it's stored in db
     *
     * @param eventCounter to increment
     * @return true if counter has been incremented, false otherwise
     * @throws SQLException
     */
    public synchronized boolean increment(EventCounter eventCounter) throws SQLException {

        // The stored row wins over the caller's object, so limits stored with it are used instead
        // of any newly given ones.
        EventCounter storedCounter = findEventCounter(eventCounter);
        if (storedCounter != null) {
            eventCounter = storedCounter;
        }

        int nextCounter = eventCounter.getCounter() + 1;

        // A maximum of 0 means unlimited. With a maximum of 3 and a counter at 3, nextCounter is 4
        // and nothing is written.
        if (eventCounter.getMaximumEventCount() > 0 && nextCounter > eventCounter.getMaximumEventCount()) {
            return false;
        }

        eventCounter.setCounter(nextCounter);

        // A new, unsaved counter has no foreign collection, and adding history to it would fail
        // without this.
        if (eventCounter.getHistory() == null) {
            dbHelper.getEventCounterDao().assignEmptyForeignCollection(eventCounter, "history");
        }

        // The history entry carries the time of the increment in milliseconds; trimming compares
        // against it later.
        eventCounter.addHistoryEntry(new EventTime(eventCounter, new Date().getTime()));
        dbHelper.saveEventCounter(eventCounter);
        return true;
    }

    /**
     * Retrieves event counter from disk having given parameters like counter that's been passed.
     * It's matched by type, area key, area id and rule id.
     *
     * @param eventCounter representing counter to match
     * @return null if no counter exists on disk, otherwise the first matching counter existing on disk
     * @throws SQLException
     */
    public EventCounter findEventCounter(EventCounter eventCounter) throws SQLException {
        // Null values in these fields turn into eq(null) comparisons; duplicates are tolerated and
        // only the first match is used.
        PreparedQuery<EventCounter> query = dbHelper.getEventCounterDao().queryBuilder().where()
                .eq("areaKey", eventCounter.getAreaKey()).and()
                .eq("areaId", eventCounter.getAreaId()).and()
                .eq("ruleId", eventCounter.getRuleId()).and()
                .eq("eventType", eventCounter.getEvent()).prepare();

        List<EventCounter> results = dbHelper.getEventCounterDao().query(query);

        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Gets current counter value from disk.
     *
     * @param eventCounter is a container with constraints to look for in disk
     * @return numeric value of counter
     * @throws SQLException
     */
    public int getCurrentCounter(EventCounter eventCounter) throws SQLException {
        int counter = 0;
        PreparedQuery<EventCounter> query = dbHelper.getEventCounterDao().queryBuilder().where()
                .eq("areaKey", eventCounter.getAreaKey()).and()
                .eq("areaId", eventCounter.getAreaId()).and()
                .eq("ruleId", eventCounter.getRuleId()).and()
                .eq("eventType", eventCounter.getEvent()).prepare();

        List<EventCounter> results = dbHelper.getEventCounterDao().query(query);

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
        DeleteBuilder<EventCounter, Integer> deleteBuilder = dbHelper.getEventCounterDao().deleteBuilder();
        // Ids are generated and non-negative, so this condition selects every row.
        deleteBuilder.where().ge("id", 0);
        dbHelper.getEventCounterDao().delete(deleteBuilder.prepare());
    }

    /**
     * Resets counter in disk matching given counter parameters.
     * It wipes all historical data out and updates the counter value to zero.
     *
     * @param eventCounter representing counter to match
     * @return Counter value before the reset or -1 on limit reached
     * @throws SQLException
     */
    public int reset(EventCounter eventCounter) throws SQLException {
        EventCounter storedCounter = findEventCounter(eventCounter);
        if (storedCounter != null) {
            eventCounter = storedCounter;
        }

        int counter = eventCounter.getCounter();

        // A counter already above its maximum is left untouched and -1 is returned.
        if (eventCounter.getMaximumEventCount() > 0 && counter > eventCounter.getMaximumEventCount()) {
            return -1;
        }

        eventCounter.setCounter(0);

        if (eventCounter.getHistory() == null) {
            dbHelper.getEventCounterDao().assignEmptyForeignCollection(eventCounter, "history");
        }

        // History rows are deleted from the database one by one before clearing the in-memory
        // collection.
        for (EventTime eventTime : eventCounter.getHistory()) {
            dbHelper.getEventTimeDao().delete(eventTime);
        }
        eventCounter.getHistory().clear();

        dbHelper.saveEventCounter(eventCounter);
        return counter;
    }

    /**
     * Decrements counter and wipes out the last history entry from disk.
     *
     * @param eventCounter is a match container carrying counter parameters
     * @return 1 on success or -1 on limit reached
     * @throws SQLException
     */
    public synchronized int decrement(EventCounter eventCounter) throws SQLException {
        EventCounter storedCounter = findEventCounter(eventCounter);
        if (storedCounter != null) {
            eventCounter = storedCounter;
        }

        int counter = eventCounter.getCounter();

        // The guard uses the current value, not the value after decrementing, so a counter equal
        // to its maximum can still go down.
        if (eventCounter.getMaximumEventCount() > 0 && counter > eventCounter.getMaximumEventCount()) {
            return -1;
        }

        // A counter already at 0 stays there, in step with its empty history.
        if (counter > 0)
            counter--;
        eventCounter.setCounter(counter);

        if (eventCounter.getHistory() == null) {
            dbHelper.getEventCounterDao().assignEmptyForeignCollection(eventCounter, "history");
        }

        // the last entry returned by the history iterator is removed
        EventTime revision = null;
        for (EventTime eventTime : eventCounter.getHistory()) {
            revision = eventTime;
        }

        if (revision != null) {
            eventCounter.getHistory().remove(revision);
            dbHelper.getEventTimeDao().delete(revision);
        }

        dbHelper.saveEventCounter(eventCounter);
        return 1;
    }

    /**
     * It wipes out outdated entries from history that are outside of:
     * - minimum events period requirement, or if not specified,
     * - maximum events period
     * It automatically decrements the counter based on number of deleted entries
     *
     * @param eventCounter is a container with event counter parameters including history
     * @throws SQLException
     */
    public void trimOutdatedHistoryElementsOfEventCounter(EventCounter eventCounter) throws SQLException {
        int timeOutBorder = eventCounter.getMinimumEventsPeriod();

        // The maximum period replaces the minimum one when no minimum is set, when it is longer,
        // or when no minimum count is set. E.g. min 60 s and max 300 s gives a window of 300 s.
        if (eventCounter.getMaximumEventsPeriod() != 0 && (timeOutBorder == 0 || eventCounter.getMaximumEventsPeriod() > timeOutBorder || eventCounter.getMinimumEventCount() == 0)) {
            timeOutBorder = eventCounter.getMaximumEventsPeriod();
        }

        if (timeOutBorder != 0) {
            // Seconds to milliseconds in long arithmetic; e.g. 300 becomes 300000 ms before now.
            Date timeoutDate = new Date(new Date().getTime() - (timeOutBorder * 1000L));
            int deletedCount = 0;
            if (eventCounter.getHistory() != null) {
                for (Iterator<EventTime> i = eventCounter.getHistory().iterator(); i.hasNext(); ) {
                    EventTime nextElem = i.next();
                    if (nextElem.timestamp < timeoutDate.getTime()) {
                        dbHelper.getEventTimeDao().delete(nextElem);
                        // Removing through the iterator keeps the in-memory collection in step
                        // with the deleted rows.
                        i.remove();
                        ++deletedCount;
                    }
                }

                // The counter falls by exactly the number of history rows dropped, so the two stay
                // equal.
                eventCounter.setCounter(eventCounter.getCounter() - deletedCount);
                dbHelper.saveEventCounter(eventCounter);
            }
        } else {
            // With no window at all, every entry is dropped and the counter goes back to zero.
            if (eventCounter.getHistory() != null) {
                for (EventTime eventTime : eventCounter.getHistory()) {
                    dbHelper.getEventTimeDao().delete(eventTime);
                }
                eventCounter.getHistory().clear();
            }
            eventCounter.setCounter(0);
            dbHelper.saveEventCounter(eventCounter);
        }
    }
}
