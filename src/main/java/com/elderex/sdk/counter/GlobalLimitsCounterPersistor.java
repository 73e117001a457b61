/*
 * Keeps a global event counter, its maximum and its EventTime history in the database behind a
 * single shared instance. Most operations first load the stored GlobalLimitsCounter row with the
 * caller's globalId, inserting the caller's object when none exists. They then change that loaded
 * copy and save it through DbHelper. increment, decrement, setLastEventTimeMillis and the trim
 * method are synchronized on the instance; the lookups, reset and remove methods are not.
 */
package com.elderex.sdk.counter;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.elderex.sdk.dao.DbHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GlobalLimitsCounterPersistor 
{
	private static GlobalLimitsCounterPersistor instance;
	private DbHelper dbHelper;
	    
    /**
     * Builds the one instance lazily; only the Context passed on the first call creates the
     * DbHelper, and later arguments are ignored.
     */
    public static synchronized GlobalLimitsCounterPersistor getInstance(final Context ctx)
    {
        if (instance == null) {
                instance = new GlobalLimitsCounterPersistor(ctx);
        }
		return instance;
    }
    
    private GlobalLimitsCounterPersistor(final Context ctx) {
    	dbHelper = new DbHelper(ctx);
	}
	
	/**
	 * Raises the stored counter by one unless a positive maximum would be exceeded, appending a
	 * timestamp when it does. Example: counter 4 with maximum 5 becomes 5 and returns true;
	 * counter 5 would become 6, so nothing changes and false is returned. A maximum of zero or
	 * less means no limit.
	 */
	public synchronized boolean increment(GlobalLimitsCounter globalLimitsCounter) throws SQLException {
		GlobalLimitsCounter dbGlobalLimitsCounter = findGlobalLimitsCounter(globalLimitsCounter);
		if(dbGlobalLimitsCounter != null) {
			globalLimitsCounter = dbGlobalLimitsCounter;
		}
		
		int newCounter = globalLimitsCounter.getCounter() + 1;
		boolean changed = false, withinEventsPerPeriodLimit = true;
		
		if(globalLimitsCounter.getMaximumEventCount() > 0) {
			if(newCounter > globalLimitsCounter.getMaximumEventCount()) {
				withinEventsPerPeriodLimit = false;
			} else {
				changed = true;
			}
		} else {
			changed = true;
		}
		
		if(changed) {
			globalLimitsCounter.setCounter(newCounter);
			if(globalLimitsCounter.getHistory() == null) {
				dbHelper.getGlobalLimitsCounterDao().assignEmptyForeignCollection(globalLimitsCounter, "history");
			}
			EventTime eventTime = new EventTime(globalLimitsCounter, new Date().getTime());
			globalLimitsCounter.getHistory().add(eventTime);
		}
		
		dbHelper.saveGlobalLimitsCounter(globalLimitsCounter);
		
		return withinEventsPerPeriodLimit;
	}
	
	/**
	 * Returns the first stored row with the same globalId. When none exists it saves the given
	 * object as a new row and returns it, so callers get a persisted counter either way.
	 */
	public GlobalLimitsCounter 	findGlobalLimitsCounter(GlobalLimitsCounter globalLimitsCounter) throws SQLException {
		//Check exists in db
		PreparedQuery<GlobalLimitsCounter> query = dbHelper.getGlobalLimitsCounterDao().queryBuilder().where().eq("globalId", globalLimitsCounter.getGlobalId()).prepare();
		List<GlobalLimitsCounter> storedCounters = dbHelper.getGlobalLimitsCounterDao().query(query);
		if(storedCounters.isEmpty()) {
			dbHelper.saveGlobalLimitsCounter(globalLimitsCounter);
		} else {
			globalLimitsCounter = storedCounters.get(0);
		}
		
		return globalLimitsCounter;
	}
	
	/**
	 * Read-only lookup that returns the stored counter for the globalId, or 0 when no row exists,
	 * without inserting one.
	 */
	public int  getCurrentCounter(GlobalLimitsCounter globalLimitsCounter) throws SQLException { 
		PreparedQuery<GlobalLimitsCounter> query = dbHelper.getGlobalLimitsCounterDao().queryBuilder().where().eq("globalId", globalLimitsCounter.getGlobalId()).prepare();
		List<GlobalLimitsCounter> storedCounters = dbHelper.getGlobalLimitsCounterDao().query(query);
		if(!storedCounters.isEmpty()) {
			return storedCounters.get(0).getCounter();
		}
		return 0;
	}
	
	/**
	 * Zeroes the row whose globalId is 1, deleting each history EventTime from its table before
	 * clearing the collection and saving; nothing happens when that row is missing.
	 */
	public void resetGlobalCounter() throws SQLException {
		PreparedQuery<GlobalLimitsCounter> query = dbHelper.getGlobalLimitsCounterDao().queryBuilder().where().eq("globalId", 1).prepare();
		List<GlobalLimitsCounter> storedCounters = dbHelper.getGlobalLimitsCounterDao().query(query);
		if(!storedCounters.isEmpty()) {
			GlobalLimitsCounter globalLimitsCounter = storedCounters.get(0);
			globalLimitsCounter.setCounter(0);
			for(EventTime eventTime : globalLimitsCounter.getHistory()) {
				dbHelper.getEventTimeDao().delete(eventTime);
			}
			
			globalLimitsCounter.getHistory().clear();
			dbHelper.saveGlobalLimitsCounter(globalLimitsCounter);
		}
	}
	
	/**
	 * Deletes every EventCounter row with id 0 or greater in one prepared statement;
	 * GlobalLimitsCounter rows are not touched.
	 */
	public void removeGlobalCounter() throws SQLException {
		DeleteBuilder<EventCounter, Integer> deleteBuilder = dbHelper.getEventCounterDao().deleteBuilder();
		deleteBuilder.where().ge("id", 0);
		dbHelper.getEventCounterDao().delete(deleteBuilder.prepare());
	}
	
	/**
	 * Mirrors increment but subtracts eventCounterReset, with the same limit test against the
	 * maximum. When applied, one history entry is removed from both the collection and the
	 * EventTime table: the last one the iterator yields, whatever the size of eventCounterReset.
	 */
	public synchronized boolean decrement(GlobalLimitsCounter globalLimitsCounter, int eventCounterReset) throws SQLException {
		GlobalLimitsCounter dbGlobalLimitsCounter = findGlobalLimitsCounter(globalLimitsCounter);
		if(dbGlobalLimitsCounter != null) {
			globalLimitsCounter = dbGlobalLimitsCounter;
		}
		
		int newCounter = globalLimitsCounter.getCounter() - eventCounterReset;
		boolean changed = false, withinEventsPerPeriodLimit = true;
		
		if(globalLimitsCounter.getMaximumEventCount() > 0) {
			if(newCounter > globalLimitsCounter.getMaximumEventCount()) {
				withinEventsPerPeriodLimit = false;
			} else {
				changed = true;
			}
		} else {
			changed = true;
		}
		
		if(changed) {
			globalLimitsCounter.setCounter(newCounter);
			if(globalLimitsCounter.getHistory() == null) {
				dbHelper.getGlobalLimitsCounterDao().assignEmptyForeignCollection(globalLimitsCounter, "history");
			}

			EventTime eventTime = null;
			for(EventTime iterableEventTime : globalLimitsCounter.getHistory()) {
				eventTime = iterableEventTime;
			}
			
			if(eventTime != null) {
				globalLimitsCounter.getHistory().remove(eventTime);
				dbHelper.getEventTimeDao().delete(eventTime);
			}
		}
		
		dbHelper.saveGlobalLimitsCounter(globalLimitsCounter);
		
		return withinEventsPerPeriodLimit;
	}
	
	/**
	 * Stores the timestamp on the loaded row. An SQLException is printed and swallowed, so callers
	 * get no signal that the write failed.
	 */
	public synchronized void setLastEventTimeMillis(GlobalLimitsCounter globalLimitsCounter, long timestampMillis) {
		try {
			GlobalLimitsCounter dbGlobalLimitsCounter = findGlobalLimitsCounter(globalLimitsCounter);
			if(dbGlobalLimitsCounter != null) {
				globalLimitsCounter = dbGlobalLimitsCounter;
			}
			
			globalLimitsCounter.setLastEventTimestamp(timestampMillis);
			dbHelper.saveGlobalLimitsCounter(globalLimitsCounter);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored last-event timestamp, inserting the given counter first if no row matches
	 * its globalId.
	 */
	public long getLastEventTimeMillis(GlobalLimitsCounter globalLimitsCounter) throws SQLException {
		GlobalLimitsCounter dbGlobalLimitsCounter = findGlobalLimitsCounter(globalLimitsCounter);
		if(dbGlobalLimitsCounter != null) {
			globalLimitsCounter = dbGlobalLimitsCounter;
		}
		return globalLimitsCounter.getLastEventTimestamp();
	}
	
	/**
	 * Drops history older than the period window and lowers the counter by the number dropped. The
	 * lookup key is a default-constructed GlobalLimitsCounter, and SQL errors are printed and
	 * swallowed.
	 */
	public synchronized void trimOutdatedHistoryElementsOfEventCounter() {
		try {
			GlobalLimitsCounter globalLimitsCounter = findGlobalLimitsCounter(new GlobalLimitsCounter());
			if(globalLimitsCounter != null) {
				// A period of zero or less clears all history and sets the counter to 0.
				if(globalLimitsCounter.getMaximumEventsPeriod() == 0 || globalLimitsCounter.getMaximumEventsPeriod() <= 0) {
					for(EventTime eventTime : globalLimitsCounter.getHistory()) {
						dbHelper.getEventTimeDao().delete(eventTime);
					}
					globalLimitsCounter.getHistory().clear();
					globalLimitsCounter.setCounter(0);
				} else {
					// The period is in seconds and is converted to milliseconds; a period of 3600
					// puts the cutoff at now minus 3,600,000 ms.
					Date earliestAcceptedEventTimeStamp = new Date(new Date().getTime()-(globalLimitsCounter.getMaximumEventsPeriod()*1000L));
					int countToDecrement = 0;
					
					Iterator<EventTime> itr = globalLimitsCounter.getHistory().iterator();
			        while (itr.hasNext()) {
			        	EventTime eventTime = itr.next();
			            // Entries strictly older than the cutoff are deleted from the table and
			            // removed through the iterator, which keeps the traversal valid while the
			            // collection shrinks.
			            if(eventTime.timestamp < earliestAcceptedEventTimeStamp.getTime()) {
			            	dbHelper.getEventTimeDao().delete(eventTime);
			                itr.remove();
			                countToDecrement++;
			            }
			        }
			        // Example: a counter of 7 with 3 expired entries becomes 4.
			        globalLimitsCounter.setCounter(globalLimitsCounter.getCounter()-countToDecrement);
				}
				dbHelper.saveGlobalLimitsCounter(globalLimitsCounter);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
