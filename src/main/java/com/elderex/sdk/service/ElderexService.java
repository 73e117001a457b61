/*
 * Runs as an Android Service that receives command intents and routes each one through
 * handleIntent to the SDK singleton and its area managers. The commands cover starting and
 * stopping geofence and beacon monitoring, restarting after the task is removed, and acting on
 * notification taps. onCreate binds the service to itself through the SDK's shared connection. The
 * restart and start-monitoring paths then poll on a Handler until that connection has set
 * sdk.elderexService, and only then touch the managers. The SDK holds the shared state: the
 * sdkStarted flag that guards a single unbind, and preferences that record which managers were
 * running and whether auto-restart is on. Diagnostic messages go through a logger class whose name
 * is rebuilt from byte tables and then called reflectively.
 */
package com.elderex.sdk.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexGeofenceManager;
import com.elderex.sdk.implementation.ElderexEvent;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogData;
import com.elderex.sdk.log.LogEventTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.GeofenceManager;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;
import com.elderex.sdk.obfuscated.ServiceHooks;

/**
 * Started service that is also bound by itself, so it keeps running until stopWhenUnbound releases
 * that binding and calls stopSelf; onStartCommand is the single entry point for command intents.
 */
public class ElderexService extends Service
{


    /**
     * Actions that handleIntent dispatches on; the restart action comes from the alarm set in
     * onTaskRemoved, and the SERVICE_RESTARTED pair is only ever broadcast by this service, never
     * handled by it.
     */
    public static final String ACTION_DISPLAY_WEB_PAGE = "com.elderex.sdk.service.ElderexService.action.DISPLAY_WEB_PAGE";
    public static final String ACTION_OPEN_SAMSUNG_WALLET = "com.elderex.sdk.service.ElderexService.action.OPEN_SAMSUNG_WALLET";
    public static final String ACTION_OPEN_DEEP_LINK = "com.elderex.sdk.service.ElderexService.action.OPEN_DEEP_LINK";
    public static final String ACTION_START_MONITORING_GEOFENCES = "com.elderex.sdk.service.ElderexService.action.START_MONITORING_GEOFENCES";
    public static final String ACTION_STOP_MONITORING_GEOFENCES = "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_GEOFENCES";
    public static final String ACTION_GEOFENCE_TRANSITION = "com.elderex.sdk.service.ElderexService.action.GEOFENCE_TRANSITION";
    public static final String ACTION_START_MONITORING_BEACONS = "com.elderex.sdk.service.ElderexService.action.START_MONITORING_BEACONS";
    public static final String ACTION_STOP_MONITORING_BEACONS = "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_BEACONS";
    public static final String ACTION_RESTART_SERVICE = "com.elderex.sdk.service.ElderexService.action.ACTION_RESTART_SERVICE";
    public static final String ACTION_SERVICE_RESTARTED = "com.elderex.sdk.service.ElderexService.action.ACTION_SERVICE_RESTARTED";
    public static final String ACTION_SERVICE_RESTARTED_WITH_EVENT = "com.elderex.sdk.service.ElderexService.action.ACTION_SERVICE_RESTARTED_WITH_EVENT";
    public static final String ACTION_GEOFENCE_MANAGER_STOPPED = "com.elderex.sdk.service.ElderexService.action.GEOFENCE_MANAGER_STOPPED";
    public static final String ACTION_BEACON_MANAGER_STOPPED = "com.elderex.sdk.service.ElderexService.action.BEACON_MANAGER_STOPPED";
    /**
     * Matched against the "customActionIndicator" string extra rather than the intent's action,
     * because the action slot then carries the notification's own custom action identifier.
     */
    public static final String ACTION_NOTIFICATION_CUSTOM_ACTION = "com.elderex.sdk.service.ElderexService.action.ACTION_NOTIFICATION_CUSTOM_ACTION";

    /**
     * Extras read by postLog and by the URL branches; the notification and area types are stored
     * as Serializable enums, the ids and URL as strings.
     */
    public static final String EXTRA_URL_KEY = "com.elderex.sdk.service.ElderexService.extra.URL";
    public static final String EXTRA_NOTIFICATION_TYPE = "com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE";
    public static final String EXTRA_AREA_TYPE = "com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE";
    public static final String EXTRA_BEACON_ID = "com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID";
    public static final String EXTRA_GEOFENCE_ID = "com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID";
    public static final String EXTRA_RULE_ID = "com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID";

    // Encoded class names of the logger reached through reflection, decoded at call time.
    private static final byte[] ENCODED_NAME = {71, -26, 22, -30, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61, -65, 13,
            -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
    private static int nameSeed = 217;
    private static final byte[] ENCODED_RESTART_NAME = {88, -9, -102, 105, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69,
            -15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
    private static int restartNameSeed = 40;
    private static final byte[] ENCODED_START_NAME = {101, 8, -27, 62, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7, -61, 65, -13,
            4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
    private static int startNameSeed = 107;

    /**
     * Parameter signatures for the reflective lookup in invokeLogger: tag and message; tag, format
     * and varargs array; tag, message and throwable. The arguments passed must line up with them
     * position by position.
     */
    private static final Class<?>[] MESSAGE_PARAMETERS = {String.class, String.class};
    private static final Class<?>[] FORMAT_PARAMETERS = {String.class, String.class, Object[].class};
    private static final Class<?>[] THROWABLE_PARAMETERS = {String.class, String.class, Throwable.class};

    /**
     * Counts 100 ms retries while a monitoring start waits for sdk.elderexService; volatile because
     * the retry runnable reads and writes it. After five retries it resets to 0 and that start
     * request is dropped.
     */
    volatile int waitCount = 0;

    /**
     * Set once in onCreate and read by every handler; the Service lifecycle runs onCreate before
     * any onStartCommand, so handlers can assume it is non-null.
     */
    protected ElderexSDK sdk;

    @Override
    public void onCreate()
    {
        // getInstance receives the service as context; all managers, preferences and the
        // connection below come from this one singleton.
        sdk = ElderexSDK.getInstance(this);
        Context context = getApplicationContext();
        Intent serviceIntent = new Intent(context, ElderexService.class);
        // The service binds to itself through the SDK's connection, so sdk.elderexService is only
        // set once that connection is established; the restart and start paths below poll for it.
        context.bindService(serviceIntent, sdk.serviceConnection, BIND_AUTO_CREATE);
        // Records that the self-binding is held, so stopWhenUnbound unbinds at most once even if
        // both manager-stopped actions arrive.
        sdk.sdkStarted = true;
        ServiceHooks.onServiceCreated(this);
    }

    /**
     * Records a log entry for a notification tap, but only when the intent carries a notification
     * type; taps without it are silently skipped.
     */
    private void postLog(Intent intent, LogActionTypeEnum logActionType) {
        Bundle extras = intent.getExtras();

        if (extras == null || extras.getSerializable(EXTRA_NOTIFICATION_TYPE) == null )
            return;
        try {
            LogItem logItem = new LogItem();
            LogData logData = new LogData();
            logData.setActionType(logActionType);
            logItem.setEvent(LogEventTypeEnum.log);
            logItem.setUdid(sdk.getDeviceId());
            // The cast assumes the extra is a LogTypeEnum; a different Serializable would throw
            // ClassCastException, which the generic catch below absorbs.
            LogTypeEnum notificationType = (LogTypeEnum)extras.getSerializable(EXTRA_NOTIFICATION_TYPE);
            logData.setType(notificationType);
            LogAreaTypeEnum areaType = (LogAreaTypeEnum) extras.getSerializable(EXTRA_AREA_TYPE);
            logData.setAreaType(areaType);
            // Any area type other than beacon, including a missing one (null), is treated as a
            // geofence and reads the geofence id.
            if (areaType  == LogAreaTypeEnum.beacon) {
                logData.setBeaconId(extras.getString(EXTRA_BEACON_ID));
            } else {
                logData.setGeofenceId(extras.getString(EXTRA_GEOFENCE_ID));
            }
            logData.setRuleId(extras.getString(EXTRA_RULE_ID));

            logItem.setData(logData);
            logItem.setEvent(LogEventTypeEnum.log);
            // Persists the entry through CollectLogData; a SQLException from storage is caught and
            // logged at level "d" rather than reaching handleIntent.
            CollectLogData.addLog(getApplicationContext(), logItem);
        } catch(SQLException e) {
            invokeLogger(serviceLoggerName(), "d", THROWABLE_PARAMETERS, "elderex.ElderexService", "postLog caught exception", e);
        } catch(Exception e) {
            invokeLogger(serviceLoggerName(), "d", THROWABLE_PARAMETERS, "elderex.ElderexService", "postLog caught exception", e);
        }
    }

    /**
     * Returns false for a null or unrecognised action and true for every recognised one;
     * onStartCommand ignores the result. Branch order matters: the named actions are tested before
     * the custom-action extra, so a custom action equal to one of them is handled as that action.
     */
    private boolean handleIntent(final String action, final Intent intent)
    {
        if(action == null)
            return false;

        // The action is wrapped in its own Object array so that it fills the single Object[]
        // parameter of the format signature.
        invokeLogger(serviceLoggerName(), "a", FORMAT_PARAMETERS, "elderex.ElderexService", "received intent with action %s", new Object[]{action});

        if(action.equals(ACTION_RESTART_SERVICE))
        {
            // The Handler is on the main looper and is created fresh for each restart intent, so
            // removeCallbacksAndMessages at the end clears only this runnable's own reposts.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The self-binding may not be connected yet right after a restart; the check
                    // repeats every 1000 ms with no retry limit. For example, if the connection
                    // arrives 2.5 s later, the third retry, at 3 s, proceeds.
                    if(sdk.elderexService == null)
                    {
                        handler.postDelayed(this, 1000);
                    }
                    else{
                        // Tells the host app, within its own package and even if that package is
                        // stopped, that the service is back, before any manager is restarted.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        broadcastIntent.setAction(ElderexService.ACTION_SERVICE_RESTARTED);
                        broadcastIntent.setPackage(ElderexService.this.getPackageName());
                        getApplicationContext().sendBroadcast(broadcastIntent);

                        // Only a manager recorded as running before is restarted, and only if its
                        // auto-restart setting allows it. A start() that returns false is logged
                        // as already running.
                        if(sdk.preferences.getBoolean("com.elderex.sdk.PREF_BEACON_MANAGER_WAS_RUNNING", false)) {
                            if(!ElderexBeaconManager.getInstance(sdk.getBeaconManager()).automaticRestartEnabled()) {
                                invokeLogger(restartLoggerName(), "b", MESSAGE_PARAMETERS, "elderex.ElderexService", "Automatic restart for Beacon Manager is disabled.");
                            }
                            else if(!ElderexBeaconManager.getInstance(sdk.getBeaconManager()).start()) {
                                invokeLogger(restartLoggerName(), "a", FORMAT_PARAMETERS, "elderex.ElderexService", "Beacon manager is already running.", new Object[0]);
                            }
                        }

                        if(sdk.preferences.getBoolean("com.elderex.sdk.PREF_GEOFENCE_MANAGER_WAS_RUNNING", false)) {
                            if(!ElderexGeofenceManager.getInstance(sdk.getGeofenceManager()).automaticRestartEnabled()) {
                                invokeLogger(restartLoggerName(), "b", MESSAGE_PARAMETERS, "elderex.ElderexService", "Automatic restart for Geofence Manager is disabled.");
                            }
                            else if(!ElderexGeofenceManager.getInstance(sdk.getGeofenceManager()).start()) {
                                invokeLogger(restartLoggerName(), "a", FORMAT_PARAMETERS, "elderex.ElderexService", "Geofence manager is already running.", new Object[0]);
                            }
                        }

                        // Drops any pending repost of this runnable, so once the managers are
                        // handled the restart work ends.
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }, 0);
        }

        else if(action.equals(ACTION_GEOFENCE_MANAGER_STOPPED))
        {
            // The service stops itself only when neither the geofence nor the beacon manager is
            // still monitoring.
            AreaManager geofenceManager = sdk.getGeofenceManager();
            // The service stops itself only when the manager that stopped was the last reason to
            // run, that is when neither manager is monitoring.
            if (((geofenceManager == null) || (!geofenceManager.monitoring)) && !sdk.getBeaconManager().monitoring)
                stopWhenUnbound();
        }

        else if(action.equals(ACTION_BEACON_MANAGER_STOPPED))
        {
            AreaManager beaconManager = sdk.getBeaconManager();
            if (((beaconManager == null) || (!beaconManager.monitoring)) && !sdk.getGeofenceManager().monitoring)
                stopWhenUnbound();
        }


        else if(action.equals(ACTION_DISPLAY_WEB_PAGE))
        {
            // A missing extras bundle and a missing URL extra both end up as a null URL, which is
            // only logged.
            Bundle extras = intent.getExtras();
            final String url = (extras == null ? null : extras.getString(EXTRA_URL_KEY));

            // The tap is logged before the URL check, so a tap is recorded even when there is
            // nothing to open.
            postLog(intent, LogActionTypeEnum.open_url);

            if(url == null)
            {
                String message = "No url extra for action %s";
                invokeLogger(serviceLoggerName(), "d", FORMAT_PARAMETERS, "elderex.ElderexService", message, new Object[]{action});
            }
            else
                sdk.displayWebPage(url);
        }

        else if(action.equals(ACTION_OPEN_SAMSUNG_WALLET))
        {
            // Same pattern as the web-page branch, logged as open_pbk, then handed to the SDK's
            // wallet opener.
            Bundle extras = intent.getExtras();
            final String url = (extras == null ? null : extras.getString(EXTRA_URL_KEY));

            postLog(intent, LogActionTypeEnum.open_pbk);

            if(url == null)
                invokeLogger(serviceLoggerName(), "d", FORMAT_PARAMETERS, "elderex.ElderexService", "No url extra for action %s", new Object[]{action});
            else
                sdk.openSamsungWallet(url);
        }

        else if(action.equals(ACTION_OPEN_DEEP_LINK))
        {
            // Same pattern again, logged as open_deeplink, with the URL passed to the SDK's
            // deep-link opener.
            Bundle extras = intent.getExtras();
            final String url = (extras == null ? null : extras.getString(EXTRA_URL_KEY));

            postLog(intent, LogActionTypeEnum.open_deeplink);

            if(url == null)
                invokeLogger(serviceLoggerName(), "d", FORMAT_PARAMETERS, "elderex.ElderexService", "NO url extra for action %s", new Object[]{action});
            else
                sdk.openDeepLink(url);
        }
        else if(intent.getStringExtra("customActionIndicator") != null && intent.getStringExtra("customActionIndicator").equals(ACTION_NOTIFICATION_CUSTOM_ACTION)) {
            // Reached for a notification action button; the intent carries the event, the
            // notification id to dismiss, and the custom action as its own action.
            Log.e("elderex.ElderexService", ACTION_NOTIFICATION_CUSTOM_ACTION);
            ElderexEvent event = intent.getParcelableExtra("event");
            NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Dismisses the tapped notification; a missing id falls back to 0.
            notificationManager.cancel(intent.getIntExtra("notificationId", 0));

            String customAction = intent.getAction();
            Log.e("elderex.ElderexService", "custom action: " + customAction);
            // A rule with a beacon is routed to the beacon manager, one with a geofence to the
            // geofence manager; a rule with neither leaves manager null, and nothing is
            // dispatched.
            AreaManager manager = null;
            if (event.rule().getBeacon() != null)
                manager = sdk.getBeaconManager();
            else if (event.rule().getElderexGeofence() != null)
                manager = sdk.getGeofenceManager();

            // With no delegate registered, the event and action identifier are broadcast to the
            // app as ACTION_SERVICE_RESTARTED_WITH_EVENT. Otherwise the delegate is called
            // directly.
            if (manager != null && manager.delegate == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                broadcastIntent.putExtra("customActionIdentifier", customAction);
                broadcastIntent.putExtra("event", event);
                broadcastIntent.setAction(ElderexService.ACTION_SERVICE_RESTARTED_WITH_EVENT);
                broadcastIntent.setPackage(ElderexService.this.getPackageName());
                getApplicationContext().sendBroadcast(broadcastIntent);
            } else if (manager != null) {
                ElderexAreaDelegate delegate = manager.delegate;
                if (delegate != null)
                    delegate.notificationActionTriggeredForEvent(event, customAction);
            }
            // Logged with a null action type, since a custom action maps to none of the
            // LogActionTypeEnum values used above.
            postLog(intent, null);
        }

        else if(action.equals(ACTION_GEOFENCE_TRANSITION))
        {
            // Transitions are passed on unchanged to the geofence manager, which reads them from
            // the intent; without a manager the intent is only logged.
            GeofenceManager geofenceManager = sdk.getGeofenceManager();
            if(geofenceManager == null)
                invokeLogger(serviceLoggerName(), "d", FORMAT_PARAMETERS, "elderex.ElderexService", "Geofence manager not available for action %s; who sent us this action?", new Object[]{action});
            else
                geofenceManager.processGeofenceTransition(intent);

            return true;
        }

        else if(action.equals(ACTION_START_MONITORING_GEOFENCES)
                || action.equals(ACTION_STOP_MONITORING_GEOFENCES)
                || action.equals(ACTION_START_MONITORING_BEACONS)
                || action.equals(ACTION_STOP_MONITORING_BEACONS))
        {
            // A start action sets startMonitoring, while a stop action leaves it false; the
            // geofence variants pick the geofence manager and the beacon variants the beacon
            // manager.
            AreaManager targetManager = null;
            boolean  startMonitoring = false;
            if(action.equals(ACTION_START_MONITORING_GEOFENCES))
            {
                targetManager = sdk.getGeofenceManager();
                startMonitoring = true;
            }
            else if(action.equals(ACTION_STOP_MONITORING_GEOFENCES))
                targetManager = sdk.getGeofenceManager();
            else if(action.equals(ACTION_START_MONITORING_BEACONS))
            {
                targetManager = sdk.getBeaconManager();
                startMonitoring = true;
            }
            else if(action.equals(ACTION_STOP_MONITORING_BEACONS))
                targetManager = sdk.getBeaconManager();

            if(targetManager == null)
                invokeLogger(serviceLoggerName(), "d", FORMAT_PARAMETERS, "elderex.ElderexService", "No manager for action %s; who sent us this action?", new Object[]{action});
            else {
                // Starting is deferred until the self-binding is connected, whereas stopping
                // happens at once.
                if(startMonitoring)
                {
                    // A Handler with no looper argument uses the calling thread's looper, which is
                    // the main looper here because onStartCommand runs on the main thread.
                    Handler handler = new Handler();
                    final AreaManager manager = targetManager;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The counter is shared by every pending start, so two starts waiting
                            // at once exhaust the retry budget together.
                            if(ElderexService.this.sdk.elderexService == null)
                            {
                                // Starting from 0, checks run at 0, 100, 200, 300 and 400 ms, each
                                // incrementing the counter. At 500 ms the counter is 5, so it
                                // resets and this start request is dropped without a log.
                                if(ElderexService.this.waitCount < 5) {
                                    invokeLogger(startLoggerName(), "b", MESSAGE_PARAMETERS, "elderex.ElderexService", "Waiting for establish connection with ElderexSDK");
                                    handler.postDelayed(this, 100);
                                    ElderexService.this.waitCount++;
                                }
                                else
                                    ElderexService.this.waitCount = 0;
                            }
                            else {
                                // Resets the counter for the next start, then runs startMonitoring
                                // on the main looper of the manager's own context.
                                ElderexService.this.waitCount = 0;
                                Handler handler = new Handler(manager.getContext().getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        manager.startMonitoring();
                                    }
                                });
                            }
                        }
                    }, 0);
                } else {
                    // The was-running flag is cleared with a synchronous commit before stopping,
                    // so a later restart will not bring this manager back; a beacon stop clears
                    // the beacon flag, a geofence stop the geofence flag.
                    sdk.preferences.edit().putBoolean(action.equals(ACTION_STOP_MONITORING_BEACONS) ? "com.elderex.sdk.PREF_BEACON_MANAGER_WAS_RUNNING" : "com.elderex.sdk.PREF_GEOFENCE_MANAGER_WAS_RUNNING", false).commit();
                    targetManager.stopMonitoring();
                }
            }
        }

        else
        {
            // Unrecognised actions are only logged; this is the only branch, apart from a null
            // action, that returns false.
            invokeLogger(serviceLoggerName(), "d", FORMAT_PARAMETERS, "elderex.ElderexService", "Unknown action %s; who sent us this action?", new Object[]{action});
            return false;
        }

        return true;
    }

    /**
     * Releases the binding onCreate made (while bound, stopSelf cannot end the service), then stops.
     * The SDK's connection is shared, so its other bindings in the same context go too.
     */
    private void stopWhenUnbound()
    {
        // unbindService is called only while the binding is recorded, because unbinding a
        // connection that is not bound throws IllegalArgumentException.
        if(sdk.sdkStarted) {
            getApplicationContext().unbindService(sdk.serviceConnection);
            sdk.sdkStarted = false;
        }
        // Once the self-binding is gone, stopSelf lets the system destroy the service, and
        // onDestroy then stops any manager still monitoring.
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Both preferences default to false, as in isAutoRestartEnabled, so the restart is scheduled only if
        // geofence or beacon auto-restart was turned on.
        boolean restartServiceNeeded = sdk.preferences.getBoolean("com.elderex.sdk.PREF_GEOFENCES_AUTO_RESTART_ENABLED", false);
        // Either setting alone is enough to schedule the restart.
        restartServiceNeeded = restartServiceNeeded || sdk.preferences.getBoolean("com.elderex.sdk.PREF_BEACONS_AUTO_RESTART_ENABLED", false);
        if(restartServiceNeeded)
        {
            // Targets this service with ACTION_RESTART_SERVICE, so the alarm reaches
            // onStartCommand and the restart branch of handleIntent.
            Intent restartService = new Intent(getApplicationContext(), ElderexService.class);
            restartService.setAction(ElderexService.ACTION_RESTART_SERVICE);
            restartService.setPackage(this.getPackageName());
            // Request code 1 with FLAG_ONE_SHOT yields a pending intent that can be sent only
            // once.
            PendingIntent pRestartService = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device, so the restart fires at the first wake
            // after sdk.autoRestartDelayMillis has passed.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + sdk.autoRestartDelayMillis, pRestartService);
        }

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // We need to handle this in order to handle Beacon & Geofence restart etc

        if(intent != null)
        {
            // A null intent is ignored; the system passes one only when redelivering to a sticky
            // service, which this service never asks to be.
            String action = intent.getAction();
            handleIntent(action, intent);
        }

        // Not sticky: after the process is killed the system does not recreate the service on its
        // own, so recovery relies on the alarm set in onTaskRemoved.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        {
            // Each manager is stopped only if it exists and is still monitoring. Unlike the stop
            // actions, this path does not clear the was-running preferences.
            AreaManager manager = sdk.getBeaconManager();
            if((manager != null) && (manager.monitoring))
                manager.stopMonitoring();
        }

        {
            AreaManager manager = sdk.getGeofenceManager();
            if((manager != null) && (manager.monitoring))
                manager.stopMonitoring();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind, including the self-binding from onCreate, receives the same LocalBinder
        // instance.
        return binder;
    }

    /** Calls a static logging method, looked up by name, on the class with the given name. */
    private static void invokeLogger(String className, String level, Class<?>[] parameterTypes, Object... arguments)
    {
        // Loads the class by name, finds the static method named by level with the given
        // signature, and invokes it with a null receiver. The result is unboxed as an Integer and
        // then discarded.
        try {
            ((Integer) ReflectiveBootstrap.loadClass(className).getMethod(level, parameterTypes).invoke(null, arguments)).intValue();
        } catch (Throwable e) {
            // Any failure is rethrown as its cause; for a call that throws, that cause is the
            // exception the logging method raised, rethrown unchecked.
            throw sneakyThrow(e.getCause());
        }
    }

    /**
     * Derives the key from one fixed element of the encoded table, offset by one, and passes it as
     * all three decode parameters.
     */
    private static String serviceLoggerName()
    {
        byte key = (byte) (ENCODED_NAME[26] - 1);
        return decodeName(key, key, key);
    }

    private static String restartLoggerName()
    {
        byte key = (byte) (ENCODED_RESTART_NAME[26] + 1);
        return decodeRestartName(key, key, key);
    }

    /**
     * Unlike the other two helpers, this passes the unoffset table element as the index key and
     * the offset one as the other keys.
     */
    private static String startLoggerName()
    {
        byte key = (byte) (ENCODED_START_NAME[26] + 1);
        return decodeStartName(key, key, ENCODED_START_NAME[26]);
    }

    /**
     * Builds a string of 3·lengthKey+26 characters. The first character comes from 99−2·valueKey,
     * and each following one subtracts the next table byte, read from index 4−2·indexKey onward.
     */
    private static String decodeName(byte lengthKey, short valueKey, int indexKey)
    {
        byte[] data = ENCODED_NAME;
        int length = lengthKey * 3 + 26;
        int value = 99 - valueKey * 2;
        int index = 3 - indexKey * 2;
        byte[] out = new byte[length];
        int last = length - 1;
        int position;
        if (data == null) {
            position = 0;
            value += -last;
        } else {
            position = 0;
        }
        // Each running value is cut to its low 8 bits when stored; the loop reads length−1 table
        // bytes in total.
        while (true) {
            out[position] = (byte) value;
            if (position == last) {
                // The high-byte constructor with 0 turns each byte into the character with that
                // code in the range 0 to 255.
                return new String(out, 0);
            }
            index++;
            byte delta = data[index];
            position++;
            value += -delta;
        }
    }

    /**
     * Builds a string of 26−2·lengthKey characters, starting from 99−3·valueKey. Each following
     * character adds the next table byte, read from index 4−3·indexKey onward.
     */
    private static String decodeRestartName(byte lengthKey, byte valueKey, short indexKey)
    {
        int index = 3 - indexKey * 3;
        int length = 26 - lengthKey * 2;
        byte[] data = ENCODED_RESTART_NAME;
        int value = 99 - valueKey * 3;
        byte[] out = new byte[length];
        int position;
        if (data == null) {
            position = 0;
            value = length + value;
        } else {
            position = 0;
        }
        while (true) {
            out[position] = (byte) value;
            position++;
            index++;
            if (position == length) {
                return new String(out, 0);
            }
            value += data[index];
        }
    }

    /**
     * Builds a string of 4·lengthKey+26 characters, starting from 4·valueKey+99. Each following
     * character adds the next table byte, read from index indexKey+5 onward.
     */
    private static String decodeStartName(byte lengthKey, int valueKey, byte indexKey)
    {
        int value = valueKey * 4 + 99;
        int length = lengthKey * 4 + 26;
        byte[] data = ENCODED_START_NAME;
        int index = indexKey + 4;
        byte[] out = new byte[length];
        int last = length - 1;
        int position;
        if (data == null) {
            position = 0;
            value = index + last;
        } else {
            position = 0;
        }
        while (true) {
            out[position] = (byte) value;
            if (position == last) {
                return new String(out, 0);
            }
            index++;
            byte delta = data[index];
            position++;
            value += delta;
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked exception leaves a method that
     * declares none; the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * A single binder for the service's lifetime, returned from onBind.
     */
    private final LocalBinder binder = new LocalBinder();

    public final class LocalBinder extends Binder
    {
        /**
         * Gives in-process clients the service instance directly; this works only within the same
         * process.
         */
        public ElderexService getService() { return ElderexService.this; }
    }
}
