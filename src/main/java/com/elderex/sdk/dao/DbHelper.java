/*
 * Stores geofences, beacon regions, their rules (each with one action and one antecedant), event
 * counters with their time history, and per-area-type metadata through ORMLite DAOs on an SQLite
 * database. Each DAO field is fetched lazily with getDao on first use and reset to null by close,
 * so the next use after a close fetches it again. Area saves write the area row, set each rule's
 * back-reference to the area, then write the rules. Deletes remove counters, then each rule's
 * action and antecedant, then the rules, and the area row last. The bulk save and update methods
 * are synchronized and run their steps through TransactionManager, so an exception in any step
 * rolls the whole batch back. Every failure report goes through a static method of a class loaded
 * by reflection, whose name is rebuilt from a byte table at run time.
 */
package com.elderex.sdk.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.area.Namespace;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.EventTime;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.ElderexNotificationsCounter;
import com.elderex.sdk.implementation.ElderexArea;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.log.LogBackup;
import com.elderex.sdk.obfuscated.BatteryStateReporter;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The SDK database, storing the areas, their rules, the event counters and the metadata
 *
 */
public class DbHelper extends OrmLiteSqliteOpenHelper
{
    // Geofences Dao
    public Dao<ElderexGeofence, String> geofenceDao = null;
    // BeaconRegion Dao
    public Dao<ElderexBeaconRegion, String> beaconRegionDao = null;
    // ElderexRule Dao
    public Dao<ElderexRule, String> ruleDao = null;
    // ElderexRule.Antecedant Dao
    public Dao<ElderexRule.Antecedant, Integer> antecedantDao = null;
    // ElderexRule.Action Dao
    public Dao<ElderexRule.Action, Integer> actionDao = null;
    // ElderexNotificationsCounter Dao
    public Dao<ElderexNotificationsCounter, Integer> notificationsCounterDao = null;
    // EventCounter Dao
    public Dao<EventCounter, Integer> eventCounterDao = null;
    // GlobalLimitsCounter Dao
    public Dao<GlobalLimitsCounter, Integer> globalLimitsCounterDao = null;
    // EventTime Dao
    public Dao<EventTime, Integer> eventTimeDao = null;
    // EventGroupCounter Dao
    public Dao<EventGroupCounter, Integer> eventGroupCounterDao = null;
    // Namespace Dao
    public Dao<Namespace, String> namespaceDao = null;
    // Metadata Dao
    private Dao<Metadata, String> metadataDao = null;
    // LogBackup Dao
    private Dao<LogBackup, Integer> logBackupDao = null;
    // Runtime exception dao
    private RuntimeExceptionDao<ElderexGeofence, Integer> geofenceRuntimeDao = null;

    /**
     * Creates a new dao helper for beacon and geofences rules storage
     *
     */
    public DbHelper(Context context)
    {
        // The last argument is the schema version. Opening a database stored with a different
        // version makes Android call onUpgrade, which drops and recreates every table, so all
        // stored areas, rules, counters and metadata are lost on any version change. The null
        // cursor factory selects the default cursors.
        super(context, "elderex.db", null, 23);
    }


    /**
     * Create the database objects, specifically tables, to store the required data.
     *
     * @param sqLiteDatabase The database
     * @param connectionSource A connection to the database
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource)
    {
        // A SQLException from table creation is reported and converted to a RuntimeException,
        // because onCreate cannot declare checked exceptions; opening the database then fails
        // instead of going on with some tables missing.
        try {
            // Arguments for the reflective call below: slot 0 is the tag and slot 1 the message.
            // They are filled in reverse order, but only their positions matter to the invoked
            // method.
            Object[] logArgs = new Object[2] ;
            logArgs[1] = "Database onCreate" ;
            logArgs[0] = "elderex.DbHelper" ;
            try
            {
                // Both decode keys come from entry 26 of the static byte table, so the rebuilt
                // class name depends on that entry as well as on the rest of the table. Method b
                // is looked up with two String parameters and invoked with a null target, so it
                // has to be static; its Integer result is unboxed and discarded.
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("b", String.class, String.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                // Any failure in loading, lookup or the call ends up here. getCause is taken so
                // that for an InvocationTargetException the exception raised inside the invoked
                // method is thrown on, unwrapped and without being declared.
                throw rethrow(reflectionError.getCause());
            }

            // One table per entity class. Counter and log tables come first and the rule table
            // last, the same order onUpgrade drops them in. createTable issues a plain CREATE
            // TABLE, so it fails with SQLException if the table already exists.
            TableUtils.createTable(connectionSource, EventCounter.class);
            TableUtils.createTable(connectionSource, EventTime.class);
            TableUtils.createTable(connectionSource, EventGroupCounter.class);
            TableUtils.createTable(connectionSource, GlobalLimitsCounter.class);
            TableUtils.createTable(connectionSource, LogBackup.class);
            TableUtils.createTable(connectionSource, Metadata.class);
            TableUtils.createTable(connectionSource, Namespace.class);
            TableUtils.createTable(connectionSource, ElderexBeaconRegion.class);
            TableUtils.createTable(connectionSource, ElderexGeofence.class);
            TableUtils.createTable(connectionSource, ElderexNotificationsCounter.class);
            TableUtils.createTable(connectionSource, ElderexRule.Action.class);
            TableUtils.createTable(connectionSource, ElderexRule.Antecedant.class);
            TableUtils.createTable(connectionSource, ElderexRule.class);
        }
        catch(SQLException e)
        {
            // Three-slot variant for method d, looked up with (String, String, Throwable): tag,
            // message and the SQLException that caused the failure.
            Object[] logArgs = new Object[3] ;
            logArgs[2] = e ;
            logArgs[1] = "Couldn't create database" ;
            logArgs[0] = "elderex.DbHelper" ;
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

            // Wrapped unchecked because the overridden onCreate cannot declare SQLException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Called when the database needs to be updated. Attempt to destroy all old tables and create a new set.
     *
     * @param db The database
     * @param connectionSource A connection to our database
     * @param oldVersion The old database version
     * @param newVersion The new database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        // Upgrades do not migrate anything: every mapped table is dropped and the finally block
        // recreates the schema by calling onCreate.
        try
        {
            Object[] logArgs = new Object[2];
            logArgs[1] = "Database onUpgrade";
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("b", String.class, String.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

            // The true flag tells ORMLite to ignore errors from each drop, so a table that does
            // not exist in the old schema does not stop the remaining drops.
            TableUtils.dropTable(connectionSource, EventCounter.class, true);
            TableUtils.dropTable(connectionSource, EventTime.class, true);
            TableUtils.dropTable(connectionSource, EventGroupCounter.class, true);
            TableUtils.dropTable(connectionSource, GlobalLimitsCounter.class, true);
            TableUtils.dropTable(connectionSource, LogBackup.class, true);
            TableUtils.dropTable(connectionSource, Metadata.class, true);
            TableUtils.dropTable(connectionSource, Namespace.class, true);
            TableUtils.dropTable(connectionSource, ElderexBeaconRegion.class, true);
            TableUtils.dropTable(connectionSource, ElderexGeofence.class, true);
            TableUtils.dropTable(connectionSource, ElderexNotificationsCounter.class, true);
            TableUtils.dropTable(connectionSource, ElderexRule.Action.class, true);
            TableUtils.dropTable(connectionSource, ElderexRule.Antecedant.class, true);
            TableUtils.dropTable(connectionSource, ElderexRule.class, true);


            // Three extra tables that no entity class here maps are dropped with raw SQL for old
            // schemas. The condition holds for every oldVersion below 18; for example 12 and 17
            // enter the block, while 18 or above skips it.
            if((oldVersion < 18) || (oldVersion == 17))
            {
                db.execSQL("DROP TABLE OpenInterval");
                db.execSQL("DROP TABLE WeekDay");
                db.execSQL("DROP TABLE Timezone");
            }
        }
        catch(SQLException e)
        {
            // Same report as in onCreate, with the SQLException passed as the third argument to
            // method d.
            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = "Can't drop databases";
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

            throw new RuntimeException(e);
        }
        finally
        {
            // Runs after the try block whatever its outcome, recreating every table that onCreate
            // creates.
            onCreate(db, connectionSource);
        }
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close()
    {
        // The superclass closes the connection first. All the DAO fields except geofenceRuntimeDao
        // are then cleared, so each lazy null check in this class fetches its DAO again with
        // getDao on the next use.
        super.close();

        geofenceDao = null;
        ruleDao = null;
        antecedantDao = null;
        actionDao = null;
        beaconRegionDao = null;
        notificationsCounterDao = null;
        eventCounterDao = null;
        eventTimeDao = null;
        eventGroupCounterDao = null;
        globalLimitsCounterDao = null;
        namespaceDao = null;
        metadataDao = null;
        logBackupDao = null;
    }

    /**
     * Inserts or updates all the rules of this area
     *
     * @param area The rule's area
     *
     * @throws SQLException
     */
    private void saveRules(ElderexArea area) throws SQLException
    {
        // Iterates over a copy of area.mRules, so the loop runs on a snapshot of the collection.
        // For each rule the rule row is written first, then its action, then its antecedant, each
        // with createOrUpdate, which inserts when no row has the entity's id and updates the row
        // otherwise. The first rule that fails is reported and its SQLException rethrown, so the
        // rules after it are not written.
        ArrayList<ElderexRule> rules = new ArrayList<ElderexRule>(area.mRules);
        for(ElderexRule rule : rules)
        {
            try
            {
                // create or update the rule
                if(ruleDao == null)
                {
                    ruleDao = getDao(ElderexRule.class);
                }

                ruleDao.createOrUpdate(rule);

                // create or update the rule's action
                if(actionDao == null)
                {
                    actionDao = getDao(ElderexRule.Action.class);
                }

                actionDao.createOrUpdate(rule.getAction());

                // create or update the rule's antecedant
                if(antecedantDao == null)
                {
                    antecedantDao = getDao(ElderexRule.Antecedant.class);
                }

                antecedantDao.createOrUpdate(rule.getAntecedant());
            }
            catch(SQLException e)
            {
                // %s formats the rule through its toString.
                String text = String.format("Couldn't create or update ElderexRule (%s)", rule);

                Object[] logArgs = new Object[3];
                logArgs[2] = e;
                logArgs[1] = text;
                logArgs[0] = "elderex.DbHelper";
                try
                {
                    byte firstKey = (byte) (encodedBytes[26] - 1);
                    byte secondKey = firstKey;
                    ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                }
                catch(Throwable reflectionError)
                {
                    throw rethrow(reflectionError.getCause());
                }

                // Rethrown after the report so the caller, and any transaction around it, sees the
                // failure.
                throw e;
            }
        }
    }

    /**
     * Inserts or updates a beacon entry in the database
     *
     * @param beacon The beacon to be inserted or updated
     *
     * @throws SQLException
     */
    public final void saveBeaconRegion(ElderexBeaconRegion beacon) throws SQLException
    {
	    // Order: the region row, then setBeacon on every rule, then saveRules, which writes each
	    // rule with its action and antecedant.
	    try
	    {
            // create the beacon entry in the database
            if(beaconRegionDao  == null)
            {
                beaconRegionDao = getDao(ElderexBeaconRegion.class);
            }

            beaconRegionDao.createOrUpdate(beacon);

            // link the rules to the beacon
            ArrayList<ElderexRule> rules = new ArrayList<ElderexRule>(beacon.mRules);
            for(ElderexRule rule : rules)
            {
                // The back-reference is set before the rules are written, so each rule row is
                // stored with this region set on it.
                rule.setBeacon(beacon);
            }

            // save all the rules
            saveRules(beacon);

        }
        catch(SQLException e)
        {
            String text = String.format("Couldn't create or update ElderexBeaconRegion (%s)", beacon);

            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = text;
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }
	        // Rethrown after the report so callers such as saveBeaconRegions and the update
	        // transaction abort.
	        throw e;
        }
    }

    /**
     * Inserts or updates a geofence entry in the database
     *
     * @param geofence The geofence to be inserted or updated
     *
     * @throws SQLException
     */
    public final void saveGeofence(ElderexGeofence geofence) throws SQLException
    {
        // This follows the same order as saveBeaconRegion: the geofence row first, then
        // setElderexGeofence on each rule, then the rules themselves.
        try
        {
            // create the geofence entry in the database
            if(geofenceDao  == null)
            {
                geofenceDao = getDao(ElderexGeofence.class);
            }

            geofenceDao.createOrUpdate(geofence);

            // link the rules to the geofence
            ArrayList<ElderexRule> rules = new ArrayList<ElderexRule>(geofence.mRules);
            for(ElderexRule rule : rules)
            {
                rule.setElderexGeofence(geofence);
            }

            // save all the rules
            saveRules(geofence);
        }
        catch(SQLException e)
        {
            String text = String.format("Couldn't create or update ElderexGeofence (%s)", geofence);

            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = text;
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

            throw e;
        }
    }

    /**
     * Writes the counter row, then each EventTime of its history with createOrUpdate. A null or
     * empty history writes the counter alone. The eventTimeDao check sits inside the loop, so that
     * DAO is fetched only when at least one history entry exists. History rows no longer in the
     * list are not deleted here; the method only inserts or updates.
     */
    public final void saveEventCounter(EventCounter counter) throws SQLException
    {
        try
        {
            // create the counter entry in the database
            if(eventCounterDao == null)
            {
                eventCounterDao = getDao(EventCounter.class);
            }

            eventCounterDao.createOrUpdate(counter);

            if(null!=counter.getHistory())
            {
                for(EventTime history : counter.getHistory())
                {
                    if(eventTimeDao == null)
                    {
                        eventTimeDao = getDao(EventTime.class);
                    }
                    eventTimeDao.createOrUpdate(history);
                }
            }
        }
        catch(SQLException e)
        {
            String text = String.format("Couldn't create or update EventCounter (%s)", counter);

            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = text;
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

            throw e;
        }
    }

    /**
     * Same two steps as saveEventCounter for a group counter: the counter row, then each EventTime
     * of a non-null history, through the eventTimeDao shared with the other counter savers.
     */
    public final void saveEventGroupCounter(EventGroupCounter counter) throws SQLException
    {
        try
        {
            // create the group counter entry in the database
            if(eventGroupCounterDao == null)
            {
                eventGroupCounterDao = getDao(EventGroupCounter.class);
            }

            eventGroupCounterDao.createOrUpdate(counter);

            if(null!=counter.getHistory())
            {
                for(EventTime history : counter.getHistory())
                {
                    if(eventTimeDao == null)
                    {
                        eventTimeDao = getDao(EventTime.class);
                    }
                    eventTimeDao.createOrUpdate(history);
                }
            }
        }
        catch(SQLException e)
        {
	        String text = String.format("Couldn't create or update EventGroupCounter (%s)", counter);

            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = text;
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

	        throw e;
        }
    }

    /**
     * Same two steps again for the global limits counter; a failure in the counter row or in any
     * history row is reported once with the counter's toString and rethrown.
     */
    public final void saveGlobalLimitsCounter(GlobalLimitsCounter counter) throws SQLException
    {
        try
        {
            // create the counter entry in the database
            if(globalLimitsCounterDao == null)
            {
                globalLimitsCounterDao = getDao(GlobalLimitsCounter.class);
            }

            globalLimitsCounterDao.createOrUpdate(counter);

            if(null!=counter.getHistory())
            {
                for(EventTime history : counter.getHistory())
                {
                    if(eventTimeDao == null)
                    {
                        eventTimeDao = getDao(EventTime.class);
                    }
                    eventTimeDao.createOrUpdate(history);
                }
            }
        }
        catch(SQLException e)
        {
            String text = String.format("Couldn't create or update GlobalLimitsCounter (%s)", counter);

            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = text;
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

            throw e;
        }
    }

    /**
     * Writes one Metadata row. createOrUpdate keys it on its String id, which
     * getMetadataForAreaKey matches against an area type, so there is one row per area type.
     */
    public final void saveMetadata(Metadata metaData) throws SQLException
    {
        try
        {
            // create the metadata entry in the database
            if(metadataDao == null)
            {
                metadataDao = getDao(Metadata.class);
            }

            metadataDao.createOrUpdate(metaData);

        }
        catch(SQLException e)
        {
            String text = String.format("Couldn't create or update Metadata (%s)", metaData);

            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = text;
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

            throw e;
        }
    }


    /**
     * Lazy accessor for code outside this class; it returns the same cached DAO that the save and
     * delete methods use, and after close it fetches a new one.
     */
    public Dao<EventCounter, Integer> getEventCounterDao() throws SQLException
    {
        if(eventCounterDao == null)
        {
            eventCounterDao = getDao(EventCounter.class);
        }
        return eventCounterDao;
    }

    /**
     * Lazy accessor for the EventTime DAO shared by all three counter savers.
     */
    public Dao<EventTime, Integer> getEventTimeDao() throws SQLException
    {
        if(eventTimeDao == null)
        {
            eventTimeDao = getDao(EventTime.class);
        }
        return eventTimeDao;
    }

    /**
     * Lazy accessor for the group counter DAO, also used by deleteAreaCounters and the update
     * transactions.
     */
    public Dao<EventGroupCounter, Integer> getEventGroupCounterDao() throws SQLException
    {
        if(eventGroupCounterDao == null)
        {
            eventGroupCounterDao = getDao(EventGroupCounter.class);
        }
        return eventGroupCounterDao;
    }

    /**
     * Lazy accessor for the global limits counter DAO.
     */
    public Dao<GlobalLimitsCounter, Integer> getGlobalLimitsCounterDao() throws SQLException
    {
        if(globalLimitsCounterDao == null)
        {
            globalLimitsCounterDao = getDao(GlobalLimitsCounter.class);
        }
        return globalLimitsCounterDao;
    }

    /**
     * Deletes the geofences of removeIds and saves the given ones with the metadata, in one
     * transaction (UpdateGeofencesTransaction). A null geofence list saves none.
     */
    public final synchronized void updateGeofences(List<String> removeIds, List<ElderexGeofence> geofences, Metadata metaData) throws SQLException
    {
        // removeIds is always copied, so it must not be null, since the ArrayList copy constructor
        // throws NullPointerException on null; a null geofence list becomes an empty copy. The
        // copies keep the transaction's lists apart from later changes by the caller. Being
        // synchronized, this call never runs at the same time as another bulk method on the same
        // helper.
        TransactionManager.callInTransaction(getConnectionSource(), new UpdateGeofencesTransaction(this, new ArrayList(removeIds), geofences == null ? new ArrayList() : new ArrayList(geofences), metaData));
    }

    /**
     * Replaces every stored geofence with the given list and saves the metadata, in one
     * transaction (SaveGeofencesTransaction).
     */
    public final synchronized void saveGeofences(List<ElderexGeofence> geofences, Metadata metaData) throws SQLException
    {
        // A null list becomes empty, in which case every stored geofence is deleted, none is
        // saved, and only the metadata is written.
        TransactionManager.callInTransaction(getConnectionSource(), new SaveGeofencesTransaction(this, geofences == null ? new ArrayList() : new ArrayList(geofences), metaData));
    }

    /**
     * Deletes the regions of removeIds and saves newRegions with the metadata, in one transaction
     * (UpdateBeaconRegionsTransaction, which takes the removed ids first).
     */
    public final synchronized void updateBeaconRegions(ArrayList newRegions, ArrayList removeIds, Metadata metaData) throws SQLException
    {
        // The lists are handed over as given, without copies, so the caller must leave them
        // unchanged until this call returns.
        TransactionManager.callInTransaction(getConnectionSource(), new UpdateBeaconRegionsTransaction(this, removeIds, newRegions, metaData));
    }

    /**
     * Replaces every stored beacon region inside one transaction: each region from
     * listBeaconRegions is deleted with its counters and rules, each given region is saved, and
     * the metadata is written last. SAVING_BEACONS_BEGIN is reported before the transaction
     * starts.
     */
    public final synchronized void saveBeaconRegions(final ArrayList beaconRegion, final Metadata metaData) throws Exception
    {
        // peekInstance is checked for null, so saving works when no reporter instance exists; the
        // check is repeated before each report instead of keeping the instance.
        if(BatteryStateReporter.peekInstance() != null)
        {
            BatteryStateReporter.peekInstance().reportEvent("SAVING_BEACONS_BEGIN");
        }

        try
        {
            // the body of the transaction
            Callable<Void> callTxn = new Callable<Void>()
            {
                // Runs on the transaction's connection; an exception thrown from any delete or
                // save here rolls back every delete done before it.
                @Override
                public Void call() throws Exception
                {
                    // delete each existing beacon and it's rules
                    List<ElderexBeaconRegion> beaconList = listBeaconRegions();

                    // listBeaconRegions returns an empty list when its query fails, so in that
                    // case no region is deleted before the new ones are saved.
                    for(ElderexBeaconRegion beacon : beaconList)
                    {
                        deleteBeaconRegion(beacon);
                    }

                    // insert each new beacon entry
                    for(Object beaconObject : beaconRegion)
                    {
                        // Elements of the raw list are cast, so an element that is not an
                        // ElderexBeaconRegion throws ClassCastException here and the transaction
                        // rolls back.
                        ElderexBeaconRegion beacon = (ElderexBeaconRegion)beaconObject;

                        saveBeaconRegion(beacon);
                    }

                    saveMetadata(metaData);

                    // must return null!
                    return null;
                }
            };


            // A SQLException from the transaction is logged and rethrown, so the caller learns
            // of the rollback and SAVING_BEACONS_END is not reported.
            TransactionManager.callInTransaction(getConnectionSource(), callTxn);
        }
        catch(SQLException e)
        {
            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] =  "Transaction failed in saveBeaconRegions";
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }
            throw e;
        }

        if(BatteryStateReporter.peekInstance() != null)
        {
            BatteryStateReporter.peekInstance().reportEvent("SAVING_BEACONS_END");
        }

    }

    /**
     * Deletes the specified rule from the database.
     *
     * @param rule The rule to be deleted.
     * @throws SQLException
     */
    private void deleteRule(ElderexRule rule) throws SQLException
    {
        // Deletes the action and the antecedant before the rule row itself. ORMLite's delete goes
        // by the entity's id and returns the number of rows removed, so a part that is already
        // gone does not raise an error.
        try
        {
            // delete the rule's action
            if(actionDao == null)
            {
                actionDao = getDao(ElderexRule.Action.class);
            }

            actionDao.delete(rule.getAction());

            // delete the rule's antecedant
            if(antecedantDao == null)
            {
                antecedantDao = getDao(ElderexRule.Antecedant.class);
            }

            antecedantDao.delete(rule.getAntecedant());

            // delete the rule
            if(ruleDao == null)
            {
                ruleDao = getDao(ElderexRule.class);
            }

            ruleDao.delete(rule);
        }
        catch(SQLException e)
        {
            String text = String.format("Couldn't delete ElderexRule (%s)", rule);

            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = text;
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

            throw e;
        }
    }

    /**
     * Removes the area's event counter, matched on area type, area id and the id of its first
     * rule. Then, when the area has a group id, it removes the group counter matched on area type
     * and group id. Last, it deletes every rule of the area through deleteRule. An area with no
     * rules makes get(0) throw IndexOutOfBoundsException before anything is deleted.
     */
    private void deleteAreaCounters(ElderexArea area) throws SQLException
    {
        ElderexRule checkRule = new ArrayList<ElderexRule>(area.mRules).get(0);

        if(eventCounterDao == null)
        {
            eventCounterDao = getDao(EventCounter.class);
        }

        // The first rule is element 0 of an ArrayList copy of mRules, so it is whichever rule the
        // collection's iterator yields first. The update transactions make the same choice, so the
        // counter they refresh is the one matched here.
        PreparedQuery<EventCounter> query = eventCounterDao.queryBuilder().where().eq("areaKey", area.getAreaType()).and().eq("areaId", area.id()).and().eq("ruleId", (new ArrayList<ElderexRule>(area.mRules)).get(0).id()).prepare();

        if(eventCounterDao == null)
        {
            eventCounterDao = getDao(EventCounter.class);
        }

        List<EventCounter> result = eventCounterDao.query(query);

        // Only the first match is deleted; if several counters share all three keys, the others
        // stay.
        if(null!=result && result.size()>0)
        {
            EventCounter counter = result.get(0);

            if(eventCounterDao  == null)
            {
                eventCounterDao = getDao(EventCounter.class);
            }

            eventCounterDao.delete(counter);
        }

        // The group counter is matched on area type and group id only, not on area id, so the row
        // removed here is the same one any other area of this type and group would match.
        if(area.groupId()!=null)
        {
            if(eventGroupCounterDao == null)
            {
                eventGroupCounterDao = getDao(EventGroupCounter.class);
            }

            PreparedQuery<EventGroupCounter> groupQuery = eventGroupCounterDao.queryBuilder().where().eq("areaKey", area.getAreaType()).and().eq("groupId", area.groupId()).prepare();

            if(eventGroupCounterDao == null)
            {
                eventGroupCounterDao = getDao(EventGroupCounter.class);
            }

            List<EventGroupCounter> groupResult = eventGroupCounterDao.query(groupQuery);
            if(null!=groupResult && groupResult.size()>0)
            {
                EventGroupCounter groupCounter = groupResult.get(0);

                if(eventGroupCounterDao  == null)
                {
                    eventGroupCounterDao = getDao(EventGroupCounter.class);
                }

                eventGroupCounterDao.delete(groupCounter);
            }

        }
        // delete the areas's rules
        ArrayList<ElderexRule> rules = new ArrayList<ElderexRule>(area.mRules);

        for(ElderexRule rule : rules)
        {
            deleteRule(rule);
        }
    }

    /**
     * Deletes the specified beacon from the database.
     *
     * @param beacon The beacon to be deleted from the database.
     *
     * @throws SQLException
     */
    public final void deleteBeaconRegion(ElderexBeaconRegion beacon) throws SQLException
	{
	    try
	    {
            // Counters and rules are removed before the region row. A SQLException is reported and
            // rethrown, so when this runs inside a transaction all of these deletes roll back
            // together.
            deleteAreaCounters(beacon);

	        // delete the beacon's rules
            ArrayList<ElderexRule> rules = new ArrayList<ElderexRule>(beacon.mRules);

            for(ElderexRule rule : rules)
            {
                deleteRule(rule);
            }

            // delete the beacon
            if (beaconRegionDao == null)
            {
                beaconRegionDao = getDao(ElderexBeaconRegion.class);
            }

            beaconRegionDao.delete(beacon);
	    }
	    catch(SQLException e)
	    {
		    String text = String.format("Couldn't delete ElderexBeaconRegion (%s)", beacon);

            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = text;
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

		    throw e;
	    }
    }

    /**
     * Deletes the specified geofence from the database.
     *
     * @param geofence The ElderexGeofence to be deleted.
     *
     * @throws SQLException
     */
    public final void deleteGeofence(ElderexGeofence geofence) throws SQLException
	{
	    try
	    {

            // Same order as deleteBeaconRegion: counters and rules first, the geofence row last.
            deleteAreaCounters(geofence);

            // delete the geofence rules
            ArrayList<ElderexRule> rules = new ArrayList<ElderexRule>(geofence.mRules);

            for(ElderexRule rule : rules)
            {
                deleteRule(rule);
            }

            // delete the geofence
            if (geofenceDao == null)
            {
                geofenceDao = getDao(ElderexGeofence.class);
            }

            geofenceDao.delete(geofence);
	    }
	    catch(SQLException e)
	    {
		    String text = String.format("Couldn't delete ElderexGeofence (%s)", geofence);

            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = text;
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

		    throw e;
	    }
    }

    /**
     * Returns every stored geofence. On SQLException the failure is reported and an empty list
     * returned, so a read error looks to the caller like an empty table.
     */
    public final List<ElderexGeofence> listGeofences()
    {
        List<ElderexGeofence> returnList = null;

        try
        {
            if (geofenceDao == null)
            {
                geofenceDao = getDao(ElderexGeofence.class);
            }

            returnList = geofenceDao.queryForAll();
        }
        catch(SQLException e)
        {
            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = "listGeofences error while querying all geofences";
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

            returnList = new ArrayList<ElderexGeofence>();
        }

        return returnList;
    }

    /**
     * Matches geofences whose id column is in ids. On SQLException the failure is reported and
     * returnList stays null, so callers must handle a null result, unlike with listGeofences.
     */
    public final List<ElderexGeofence> findGeofencesByIds(List<String> ids)
    {
        List<ElderexGeofence> returnList = null;

        try
        {
            if (geofenceDao == null)
            {
                geofenceDao = getDao(ElderexGeofence.class);
            }

            returnList = geofenceDao.query(geofenceDao.queryBuilder().where().in("id", ids).prepare());
        }
        catch(SQLException e)
        {
            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = "findGeofencesByIds error while querying geofences by id";
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }
        }

        return returnList;
    }

    /**
     * Returns every stored beacon region, or an empty list after reporting a query failure;
     * saveBeaconRegions relies on that to skip deletes when the read fails.
     */
    public final List<ElderexBeaconRegion> listBeaconRegions()
    {
        List<ElderexBeaconRegion> returnList = null;

        try
        {
            if (beaconRegionDao == null)
            {
                beaconRegionDao = getDao(ElderexBeaconRegion.class);
            }

            returnList = beaconRegionDao.queryForAll();
        }
        catch(SQLException e)
        {
            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = "listBeaconRegions error while querying all beacon regions";
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

            returnList = new ArrayList<ElderexBeaconRegion>();
        }

        return returnList;
    }

    /**
     * Matches regions whose id column is in ids. After a reported SQLException the result is null
     * rather than an empty list.
     */
    public final List<ElderexBeaconRegion> findBeaconRegionsByIds(List<String> ids)
    {
        List<ElderexBeaconRegion> returnList = null;

        try
        {
            if (beaconRegionDao == null)
            {
                beaconRegionDao = getDao(ElderexBeaconRegion.class);
            }

            returnList = beaconRegionDao.query(beaconRegionDao.queryBuilder().where().in("id", ids).prepare());
        }
        catch(SQLException e)
        {
            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = "findBeaconRegionsByIds error while querying beacon regions by id";
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }
        }

        return returnList;
    }

    /**
     * Looks up the Metadata row whose id equals the area type. When no row exists or the query
     * fails, it returns a new, unsaved Metadata for that type, so it never returns null.
     */
    public final Metadata getMetadataForAreaKey(String areaType)
    {
        Metadata metadata = null;
        try
        {
            if (metadataDao == null)
            {
                metadataDao = getDao(Metadata.class);
            }

            // queryForFirst returns null when no row matches, which the next check replaces with a
            // fresh instance.
            metadata = metadataDao.queryForFirst(metadataDao.queryBuilder().where().eq("id", areaType).prepare());

            if(metadata == null)
            {
                metadata = new Metadata(areaType);
            }
        }
        catch(SQLException e)
        {
            Object[] logArgs = new Object[3];
            logArgs[2] = e;
            logArgs[1] = "getMetadataForAreaKey failed";
            logArgs[0] = "elderex.DbHelper";
            try
            {
                byte firstKey = (byte) (encodedBytes[26] - 1);
                byte secondKey = firstKey;
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(firstKey, secondKey, (byte) secondKey)).getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
            }
            catch(Throwable reflectionError)
            {
                throw rethrow(reflectionError.getCause());
            }

            metadata = new Metadata(areaType);
        }

        return metadata;
    }

    /**
     * Byte table read by decodeString. The decode keys at every call site in this class are also
     * derived from entry 26, so changing any entry changes the rebuilt class name.
     */
    private static final byte[] encodedBytes = {111, -17, -88, -36, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
    private static int decodeSeed = 155;

    // Rebuilds a string from the encoded byte table
    private static String decodeString(byte valueKey, short lengthKey, int offsetKey) {
        // Builds a string of lengthKey * 4 + 26 characters. The first byte is 99 - 2 * valueKey;
        // each following byte is the previous value minus the next table entry, read from index
        // offsetKey * 2 + 4 onward. The int value is narrowed to a byte at each store, so it wraps
        // modulo 256. The table must hold length - 1 entries from the start index, or the read
        // throws ArrayIndexOutOfBoundsException.
        int index = offsetKey * 2 + 4;
        byte[] source = encodedBytes;
        int length = lengthKey * 4 + 26;
        int value = 99 - valueKey * 2;
        byte[] dst = new byte[length];
        int last = length - 1;
        int dstIndex;
        if (source == null) {
            index++;
            value += -last;
            dstIndex = 0;
        } else {
            dstIndex = 0;
        }
        while (true) {
            dst[dstIndex] = (byte) value;
            int next = dstIndex + 1;
            if (dstIndex == last) {
                // The String(byte[], int) constructor with high byte 0 turns each byte into a
                // character between 0 and 255, without any charset.
                return new String(dst, 0);
            }
            byte delta = source[index];
            index++;
            value += -delta;
            dstIndex = next;
        }
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception leave a method that does not declare
        // it. The RuntimeException return type is never produced; it lets callers write throw
        // rethrow(...) so the compiler sees that branch end.
        throw (T) thrown;
    }
}
