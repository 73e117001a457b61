/*
 * Base class for managers of monitored areas (geofences and beacon regions). It keeps each
 * manager's settings in the SDK's shared preferences under a prefix from the subclass, clears the
 * stored rules, areas and counters when the namespace changes, and drives fetching through a
 * FetchManager that it builds on first use. The constructor loads the saved namespace and trace
 * flag; later calls start the background service, begin monitoring and track which area ids are
 * active. Rule events pass through personalizeEvent, which fills {token} placeholders from user
 * properties, and then go to the optional delegate or, when there is none, to notifyUser, which
 * opens a URL or posts a system notification. Each user-facing step also appends an action or
 * open_notif log entry through CollectLogData.
 */
package com.elderex.sdk.obfuscated;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexEvent;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.ElderexUser;
import com.elderex.sdk.area.Namespace;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.EventTime;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.ElderexNotificationsCounter;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.helper.NetworkChangeReceiver;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogData;
import com.elderex.sdk.log.LogEventTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.service.ElderexService;
import com.elderex.sdk.util.Network;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AreaManager {
    /**
     * Byte table read only by decodeString. Its entry at index 26 also sets the key that the three
     * report helpers pass in, so changing any entry changes the class name they load.
     */
    private static final byte[] ENCODED_BYTES = {101, 8, -27, 62, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61, -65, 13,
            -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};

    /**
     * Tag used for every table-clearing error that changeNamespace reports.
     */
    private static final String DB_TAG = "elderex.DbHelper";

    /**
     * Shared SDK object. It supplies the preferences, network helper, service connection and debug
     * log used throughout this class.
     */
    public ElderexSDK sdk;

    protected Context context;
    /**
     * Created in the constructor. Its DAO fields are filled on first use, wherever a table is
     * touched, and then reused.
     */
    public DbHelper dbHelper;
    /**
     * Optional listener. When it is null, notifyUserForEvent shows notifications itself,
     * notifyServer returns true and notifyStatusChanged returns false.
     */
    public ElderexAreaDelegate delegate;
    /**
     * Last position passed to updateLocation. It may be null.
     */
    public Location lastLocation;
    public HashMap<String, String> attributes;

    /**
     * Built on first use by getMonitor and stopped by finalize only if it was ever built.
     */
    FetchManager monitor;
    /**
     * Copied from changeNamespace's getAtStart argument. It is separate from the FetchManager's
     * own forceFetch flag.
     */
    boolean forceFetch = false;

    /**
     * Cache of the "latestUpdateFromServer" preference, filled on the first getLatestUpdate call
     * that finds a positive value.
     */
    private Date latestUpdate;

    /**
     * Never null, because changeNamespace maps null to "" and loadPreferences reads the preference
     * with a "" default.
     */
    public String namespace = "";
    public boolean traceLogging = false;
    /**
     * Set by startMonitoring and cleared by stopMonitoring. startService and stopService read it
     * to decide whether to send their intents.
     */
    public boolean monitoring = false;
    public boolean inactive;
    /**
     * Set to true at the end of every changeNamespace call, whether or not the namespace changed.
     */
    public boolean initialized;
    /**
     * Prepended to every preference key and used as the area key when the namespace row is stored.
     * Two managers returning the same prefix would share every setting. The constructor calls it,
     * through loadPreferences, before any subclass fields are assigned, so it must not depend on
     * them.
     */
    protected abstract String getPreferencePrefix();
    /**
     * Switches the manager to a namespace and, when the namespace differs from the stored one,
     * wipes all referential and counter tables, records the namespace for this area key and forces
     * a refetch. For example, with "shop" stored, passing "SHOP" clears nothing but stores the new
     * casing, while passing "mall" clears every table and wakes the monitor.
     */
    public final void changeNamespace(String namespace, boolean getAtStart)
    {
        this.forceFetch = getAtStart;

        // Mapping null to "" keeps both the case-insensitive comparison and the stored value
        // non-null.
        if (namespace == null) {
            namespace = "";
        }

        // With no stored value this returns "", so a first call with "" or null counts as the same
        // namespace and deletes nothing.
        String oldNamespace = getStringPreference("namespace");
        boolean sameNamespace = oldNamespace.equalsIgnoreCase(namespace);

        this.namespace = namespace;
        // The new namespace is committed before any table is cleared, so it persists even if some
        // deletions fail.
        putStringPreference("namespace", namespace);

        if (!sameNamespace) // if namespace has changed we delete the data from referential table
        {
            // delete all rows from the referential and counter tables
            DbHelper helper = this.dbHelper;
            try {
                if (helper.geofenceDao == null) {
                    helper.geofenceDao = helper.getDao(ElderexGeofence.class);
                }
                helper.geofenceDao.deleteBuilder().delete();
            } catch (SQLException e) {
                reportError(DB_TAG, "Couldn't delete all rows from table \"geofence\"", e);
            }
            try {
                if (helper.ruleDao == null) {
                    helper.ruleDao = helper.getDao(ElderexRule.class);
                }
                helper.ruleDao.deleteBuilder().delete();
            } catch (SQLException e) {
                reportError(DB_TAG, "Couldn't delete all rows from table \"rule\"", e);
                // The rule table failure is reported twice: once with the exception attached and
                // once with the exception text built into the message.
                String message = String.format("while deleting all rows from (table \"rule\") caught (exception %s)", e);
                reportError(DB_TAG, message);
            }
            try {
                if (helper.antecedantDao == null) {
                    helper.antecedantDao = helper.getDao(ElderexRule.Antecedant.class);
                }
                helper.antecedantDao.deleteBuilder().delete();
            } catch (SQLException e) {
                reportError(DB_TAG, "Couldn't delete all rows from table \"antecedant\"", e);
            }
            try {
                if (helper.actionDao == null) {
                    helper.actionDao = helper.getDao(ElderexRule.Action.class);
                }
                helper.actionDao.deleteBuilder().delete();
            } catch (SQLException e) {
                reportError(DB_TAG, "Couldn't delete all rows from table \"action\"", e);
            }
            try {
                if (helper.beaconRegionDao == null) {
                    helper.beaconRegionDao = helper.getDao(ElderexBeaconRegion.class);
                }
                helper.beaconRegionDao.deleteBuilder().delete();
            } catch (SQLException e) {
                reportError(DB_TAG, "Couldn't delete all rows from table \"beacon\"", e);
            }
            try {
                if (helper.globalLimitsCounterDao == null) {
                    helper.globalLimitsCounterDao = helper.getDao(GlobalLimitsCounter.class);
                }
                helper.globalLimitsCounterDao.deleteBuilder().delete();
            } catch (SQLException e) {
                reportError(DB_TAG, "Couldn't delete all rows from table \"global counter counter\"", e);
            }
            try {
                if (helper.notificationsCounterDao == null) {
                    helper.notificationsCounterDao = helper.getDao(ElderexNotificationsCounter.class);
                }
                helper.notificationsCounterDao.deleteBuilder().delete();
            } catch (SQLException e) {
                reportError(DB_TAG, "Couldn't delete all rows from table \"counter\"", e);
            }
            try {
                if (helper.eventCounterDao == null) {
                    helper.eventCounterDao = helper.getDao(EventCounter.class);
                }
                helper.eventCounterDao.deleteBuilder().delete();
            } catch (SQLException e) {
                reportError(DB_TAG, "Couldn't delete all rows from table \"event\"", e);
            }
            try {
                if (helper.eventTimeDao == null) {
                    helper.eventTimeDao = helper.getDao(EventTime.class);
                }
                helper.eventTimeDao.deleteBuilder().delete();
            } catch (SQLException e) {
                reportError(DB_TAG, "Couldn't delete all rows from table \"eventTime\"", e);
            }
            try {
                if (helper.eventGroupCounterDao == null) {
                    helper.eventGroupCounterDao = helper.getDao(EventGroupCounter.class);
                }
                helper.eventGroupCounterDao.deleteBuilder().delete();
            } catch (SQLException e) {
                reportError(DB_TAG, "Couldn't delete all rows from table \"eventCount\"", e);
            }

            // store the namespace for this area key
            DbHelper namespaceHelper = this.dbHelper;
            // The prefix serves as the key, so createOrUpdate keeps one namespace row per manager
            // and replaces it on each change.
            String areaKey = getPreferencePrefix();
            String currentNamespace = this.namespace;
            try {
                if (namespaceHelper.namespaceDao == null) {
                    namespaceHelper.namespaceDao = namespaceHelper.getDao(Namespace.class);
                }
                namespaceHelper.namespaceDao.createOrUpdate(new Namespace(areaKey, currentNamespace));
            } catch (SQLException e) {
                reportError(DB_TAG, "setNamespaceForAreaKey failed", e);
            }
            // The monitor's forceFetch flag plus wakeUp make the FetchManager reload the data that
            // was just deleted. getMonitor builds the monitor if it does not exist yet.
            this.sdk.writeDebugLog("elderex.ElderexAreaManager forceFetchAreas");
            getMonitor().forceFetch = true;
            getMonitor().wakeUp();

        }
        this.initialized = true;
    }
    /**
     * Ids of areas passed to activateArea and not yet to deactivateArea. Being a set, a repeated
     * activation is stored once, and removing an unknown id does nothing.
     */
    private HashSet<String> activeAreaIds = new HashSet<>();


    /**
     * Subclasses decide which areas belong to them.
     */
    public abstract boolean containsArea(ElderexArea area);



    /**
     * Subclass-specific path used when querying for areas.
     */
    public abstract String getQueryPath();

    public abstract ArrayList getAreas();

    /**
     * Alias for startService, returning its result.
     */
    public boolean activate() {
        return startService();
    }

    /**
     * Binds to ElderexService on every call and marks the SDK as bound. It starts the log posting
     * loop and sends the start intent with the current namespace only while monitoring is false,
     * and returns true only in that case. The monitoring flag itself is changed only by
     * startMonitoring and stopMonitoring.
     */
    public boolean startService() {
        boolean started = false;
        this.context.bindService(new Intent(this.context, ElderexService.class), sdk.serviceConnection, Context.BIND_AUTO_CREATE);
        sdk.serviceBound = true;
        if(!this.monitoring) {
            LogPostRequest.getInstance().startLoop(this.context);
            Intent intent = new Intent(this.context, ElderexService.class);
            intent.setAction(getStartAction());
            intent.putExtra("namespace", this.namespace);
            this.context.startService(intent);
            started = true;
        }
        return started;
    }

    /**
     * Does something only while monitoring is true: it stops the log loop and delivers the
     * subclass stop action to the service through startService. It does not clear the monitoring
     * flag.
     */
    public final void stopService() {
        if(this.monitoring) {
            LogPostRequest.getInstance().stopLoop(this.context);
            Intent intent = new Intent(this.context, ElderexService.class);
            intent.setAction(getStopAction());
            this.context.startService(intent);

            String message = String.format("%s monitoring stopped", getManagerName());
            reportMessage(TAG, message);
        }
    }

    protected abstract String getManagerName();
    protected abstract String getStartAction();
    protected abstract String getStopAction();

    /**
     * The area counts as active when its id is in activeAreaIds, so two area objects with the same
     * id give the same answer.
     */
    public boolean isAreaActive(ElderexArea area) {
        this.sdk.writeDebugLog(TAG + String.format("areaIsActive: %s", area.id()));
        return this.activeAreaIds.contains(area.id());
    }

    /**
     * Logs a notify_user action, then picks the delivery. If the app is in the foreground and the
     * payload has no "androidNotificationActions", the URL is opened at once; otherwise a system
     * notification is posted so that its buttons can be shown. A missing key or a payload that
     * cannot be read leaves hasActions false.
     */
    public final void notifyUser(ElderexEvent event) {
        boolean hasActions = false;
        try {
            JSONArray actions = event.notification().payload().getJSONArray("androidNotificationActions");
            if (actions != null && actions.length() > 0) {
                hasActions = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            AreaManager.logAction(this.context, this.sdk, event, LogActionTypeEnum.notify_user);

            Context context = this.context;
            ActivityManager.RunningAppProcessInfo processInfo;
            boolean isInForeground = false;
            // A null process list is treated as background, which routes the event to a posted
            // notification.
            final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            if (runningAppProcesses != null) {
                final String packageName = context.getPackageName();
                for (Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator(); iterator.hasNext(); ) {
                    processInfo = iterator.next();
                    // The app counts as foreground only when a process whose name equals the
                    // package name is at IMPORTANCE_FOREGROUND.
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(packageName)) {
                        isInForeground = true;
                        break;
                    }
                }
            }
            if (isInForeground && !hasActions) {
                openNotificationUrl(this.context, this.sdk, event);
            } else {
                sendNotification(event.notification(), event);
            }
        }

        catch (Exception ex) {
            String message = String.format("Caught exception in notifyUserForEvent (%s)", event);
            reportError(TAG, message, ex);
        }
    }
    /**
     * Requires sdk.preferences to be set already, because loadPreferences reads it before the
     * DbHelper is created.
     */
    public AreaManager(Context context, ElderexSDK sdk) {
        this.context = context;
        this.sdk = sdk;
        //load saved namespace and trace message from preferences
        loadPreferences();

        dbHelper = new DbHelper(this.context);

        this.sdk.writeDebugLog("ElderexAreaManager created");
    }

    /**
     * Stops the monitor only if one was built, without calling getMonitor, which would create one.
     */
    @Override
    public void finalize() {
        if (monitor != null)
            monitor.stop();
    }

    /**
     * On first call it also creates the SDK's shared Network helper if missing, then wraps it with
     * the subclass fetcher. Later calls return the same FetchManager.
     */
    public final FetchManager getMonitor() {
        if (monitor == null) {
            Context context = this.context;
            ElderexSDK sdk = this.sdk;
            if (sdk.network == null) {
                sdk.network = new Network(sdk.context);
            }
            AreaFetcherImpl fetcher = this.createFetcher();
            monitor = new FetchManager(context, sdk.network, fetcher);
        }
        return monitor;
    }

    public abstract void setAutoRestartEnabled(boolean enabled);

    public abstract boolean isAutoRestartEnabled();

    /**
     * A missing key yields "", which is what changeNamespace compares against.
     */
    final String getStringPreference(String key) {
        return sdk.preferences.getString(getPreferencePrefix() + key, "");
    }

    public final String getStringPreferenceOrDefault(String key, String def) {
        return sdk.preferences.getString(getPreferencePrefix() + key, def);
    }

    /**
     * The commit is synchronous, so a following read through the same preferences sees the new
     * value.
     */
    final void putStringPreference(String key, String value) {
        SharedPreferences.Editor editor = sdk.preferences.edit();
        editor.putString(getPreferencePrefix() + key, value);
        editor.commit();
    }

    public final boolean getBooleanPreference(String key, boolean def) {
        return sdk.preferences.getBoolean(getPreferencePrefix() + key, def);
    }

    public final void putBooleanPreference(String key, boolean value) {
        SharedPreferences.Editor editor = sdk.preferences.edit();
        editor.putBoolean(getPreferencePrefix() + key, value);
        editor.commit();
    }

    /**
     * The trace flag falls back to the field's current value, which is false for a newly built
     * manager.
     */
    protected void loadPreferences() {
        this.namespace = getStringPreference("namespace");
        this.traceLogging = getBooleanPreference("traceMessageLoggingIsEnabled", this.traceLogging);
    }

    public abstract int getAreaCount();

    /**
     * On API 23 and later, returns null without the fine location permission. If the support
     * library lacks checkSelfPermission, it logs a message and continues without the check.
     * Otherwise it asks for the best enabled provider, with no altitude or bearing required, and
     * falls back to GPS when there is none.
     */
    public Location getLastKnownLocation() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
            } catch (NoSuchMethodError e) {
                reportMessage(TAG, "Cannot check ACCESS_FINE_LOCATION permission. ContextCompat.checkSelfPermission method not found");
            }
        }

        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        String provider = locationManager.getBestProvider(criteria, true);

        return locationManager.getLastKnownLocation(provider != null ? provider : LocationManager.GPS_PROVIDER);
    }

    /**
     * A null location is stored but not passed on to the delegate.
     */
    protected void updateLocation(Location location) {
        this.lastLocation = location;
        if (location != null) {
            this.notifyPositionChanged(location);
        }
    }

    public final Context getContext() {
        return this.context;
    }
    /**
     * Builds an open_notif log entry carrying the area type, the area id in the beacon or geofence
     * field, the rule id and the device id. An area type of "B", in any case, means beacon;
     * anything else means geofence. Only a missing notification skips the entry; other failures
     * inside are reported rather than thrown.
     */
    private static void appendOpenNotificationLog(Context context, ElderexSDK sdk, ElderexEvent event) throws Throwable {
        final String message = "displayNotification";
        sdk.writeDebugLog(TAG + String.format(" %s", message));

        // without a notification there is nothing to log
        if (event.notification() != null) {
            try {
                LogItem log = new LogItem();

                LogData data = log.getData();
                data.setType(LogTypeEnum.open_notif);
                com.elderex.sdk.implementation.ElderexArea area = (com.elderex.sdk.implementation.ElderexArea) event.area();
                LogAreaTypeEnum type = area.getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
                data.setAreaType(type);
                if (type == LogAreaTypeEnum.beacon) {
                    data.setBeaconId(area.id());
                } else {
                    data.setGeofenceId(area.id());
                }
                data.setRuleId(event.rule().id());
                log.setUdid(sdk.getDeviceId());
                log.setData(data);
                log.setEvent(LogEventTypeEnum.log);

                CollectLogData.addLog(context, log);

            } catch (Exception ex) {
                String logMessage = "Caught an exception while logging open_notif event";
                reportError(TAG, logMessage, ex);
            }

        }
    }
    /**
     * Records an action log for the event's area, typed beacon for area type "B" and geofence
     * otherwise. The rule id is added only when the event has a rule. The area must be the
     * implementation ElderexArea, because of the cast.
     */
    private static void logAction(Context context, ElderexSDK sdk, ElderexEvent event, LogActionTypeEnum actionType) {
        final LogItem log = new LogItem(LogTypeEnum.action, actionType, sdk.getDeviceId());
        log.getData().setForTypeAction(actionType, ((com.elderex.sdk.implementation.ElderexArea) event.area()).getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence, event.area().id());

        if (event.rule() != null) {
            log.getData().setRuleId(event.rule().id());
        }

        CollectLogData.addLog(context, log);
    }
    /**
     * Opens only the first non-empty target, in the order web page, passbook, deep link, and logs
     * the matching action. When all three are empty, nothing is opened or logged. It goes through
     * ElderexSDK.getInstance rather than the sdk argument.
     */
    private static void openNotificationUrl(Context context, ElderexSDK sdk, ElderexEvent event) {
        ElderexNotification notification = event.notification();
        if (!TextUtils.isEmpty(notification.webPageUrl())) {
            ElderexSDK.getInstance(sdk.context).displayWebPage(notification.webPageUrl());
            AreaManager.logAction(context, sdk, event, LogActionTypeEnum.open_url);
        } else if (!TextUtils.isEmpty(notification.passbookUrl())) {
            ElderexSDK.getInstance(sdk.context).openSamsungWallet(notification.passbookUrl());
            AreaManager.logAction(context, sdk, event, LogActionTypeEnum.open_pbk);
        } else if (!TextUtils.isEmpty(notification.deepLinkUrl())) {
            ElderexSDK.getInstance(sdk.context).openDeepLink(notification.deepLinkUrl());
            AreaManager.logAction(context, sdk, event, LogActionTypeEnum.open_deeplink);
        }
    }
    /**
     * Builds and posts the system notification. It fills a missing title, assigns a new
     * notification id, personalizes the text, adds action buttons and a tap intent, then posts, at
     * once or after a big icon loads. The event must have a rule and an implementation ElderexArea
     * whenever actions or URLs are present, since their intents read both.
     */
    private void sendNotification(ElderexNotification notification, ElderexEvent event) {

        this.sdk.writeDebugLog(TAG + " " + "sendNotification");

        if (notification == null) {
            return;
        }

        //the title falls back to the app name when there is neither a title nor a text
        if ((notification.title() == null || notification.title().equals(""))
                && (notification.shortText() == null || notification.shortText().equals(""))) {
            // When both title and text are empty, the app label becomes the title: the localized
            // string if labelRes is set, otherwise the non-localized label.
            Context c = this.context;
            ApplicationInfo applicationInfo = c.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            notification.setTitle(stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : c.getString(stringId));
        }

        //increases the identifier of the notifications registered
        SharedPreferences sharedPref = this.sdk.preferences;
        // The counter is shared by all managers. With 4 stored, this notification uses 5 and
        // stores 5. The value is both the notification id and the PendingIntent request code, so
        // each new notification gets its own slot and intents.
        int idNotification = sharedPref.getInt("notificationId", 0) + 1;
        SharedPreferences.Editor editor = sdk.preferences.edit();
        editor.putInt("notificationId", idNotification);
        editor.commit();

        //personalise text, title and payload with the user properties
        if (notification.shortText() != null) {
            ElderexUser user = this.sdk.new User();
            Map properties = user.properties();
            final String newShortText = AreaManager.replaceTokensByPattern(notification.shortText(), properties);
            notification.setShortText(newShortText);
            final String newTitle = AreaManager.replaceTokensByPattern(notification.title(), properties);
            notification.setTitle(newTitle);

            try {
                String payloadString = event.notification().payload().toString();
                String newPayloadString = AreaManager.replaceTokens(payloadString, properties);
                event.notification().setPayload(new JSONObject(newPayloadString));
            } catch (JSONException e) {
                // do nothing
            }
        }

        // Default sound, and the notification is dismissed when tapped.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this.context)
                        .setContentText(notification.shortText())
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setSmallIcon(notification.icon())
                        .setContentTitle(notification.title());

        try {
            // Each entry becomes a button whose intent targets ElderexService, with the entry's
            // actionIdentifier as the intent action. The extras carry the notification id, the
            // event and the fields needed for an open_notif log. An entry without actionIdentifier
            // or actionTitle throws, which stops adding further buttons but still posts the
            // notification.
            JSONArray notificationActions = event.notification().payload().getJSONArray("androidNotificationActions");
            if (notificationActions != null && notificationActions.length() > 0) {

                for (int i = 0; i < notificationActions.length(); i++) {

                    JSONObject notifAction = notificationActions.getJSONObject(i);
                    String actionIdentifier = notifAction.getString("actionIdentifier");
                    String actionTitle = notifAction.getString("actionTitle");

                    Intent intent = new Intent(this.context, ElderexService.class);
                    intent.setAction(actionIdentifier);
                    intent.putExtra("notificationId", Integer.valueOf(idNotification));
                    intent.putExtra("customActionIndicator", "com.elderex.sdk.service.ElderexService.action.ACTION_NOTIFICATION_CUSTOM_ACTION");
                    intent.putExtra("event", event);
                    intent.putExtra("com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE", LogTypeEnum.open_notif);
                    com.elderex.sdk.implementation.ElderexArea elderexArea = (com.elderex.sdk.implementation.ElderexArea) event.area();
                    LogAreaTypeEnum type = elderexArea.getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
                    intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE", type);
                    intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID", event.rule().id());
                    if (type == LogAreaTypeEnum.beacon) {
                        intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID", elderexArea.id());
                    } else if (type == LogAreaTypeEnum.geofence) {
                        intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID", elderexArea.id());
                    }
                    // Buttons share the notification's request code but differ by intent action,
                    // so they resolve to distinct PendingIntents.
                    builder.addAction(0, actionTitle, PendingIntent.getService(this.context, idNotification, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //the content intent opens the first url that is given
        if (!TextUtils.isEmpty(notification.webPageUrl())) {
            Intent intent = new Intent(this.context, ElderexService.class);
            intent.setAction("com.elderex.sdk.service.ElderexService.action.DISPLAY_WEB_PAGE");
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.URL", notification.webPageUrl());
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE", LogTypeEnum.open_notif);
            com.elderex.sdk.implementation.ElderexArea elderexArea = (com.elderex.sdk.implementation.ElderexArea) event.area();
            LogAreaTypeEnum type = elderexArea.getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE", type);
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID", event.rule().id());
            if (type == LogAreaTypeEnum.beacon) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID", elderexArea.id());
            } else if (type == LogAreaTypeEnum.geofence) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID", elderexArea.id());
            }
            builder.setContentIntent(PendingIntent.getService(this.context, idNotification, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (!TextUtils.isEmpty(notification.passbookUrl())) {
            Intent intent = new Intent(this.context, ElderexService.class);
            intent.setAction("com.elderex.sdk.service.ElderexService.action.OPEN_SAMSUNG_WALLET");
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.URL", notification.passbookUrl());
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE", LogTypeEnum.open_notif);
            com.elderex.sdk.implementation.ElderexArea elderexArea = (com.elderex.sdk.implementation.ElderexArea) event.area();
            LogAreaTypeEnum type = elderexArea.getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE", type);
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID", event.rule().id());
            if (type == LogAreaTypeEnum.beacon) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID", elderexArea.id());
            } else if (type == LogAreaTypeEnum.geofence) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID", elderexArea.id());
            }
            builder.setContentIntent(PendingIntent.getService(this.context, idNotification, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (!TextUtils.isEmpty(notification.deepLinkUrl())) {
            Intent intent = new Intent(this.context, ElderexService.class);
            intent.setAction("com.elderex.sdk.service.ElderexService.action.OPEN_DEEP_LINK");
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.URL", notification.deepLinkUrl());
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE", LogTypeEnum.open_notif);
            com.elderex.sdk.implementation.ElderexArea elderexArea = (com.elderex.sdk.implementation.ElderexArea) event.area();
            LogAreaTypeEnum type = elderexArea.getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE", type);
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID", event.rule().id());
            if (type == LogAreaTypeEnum.beacon) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID", elderexArea.id());
            } else if (type == LogAreaTypeEnum.geofence) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID", elderexArea.id());
            }
            builder.setContentIntent(PendingIntent.getService(this.context, idNotification, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Maximum priority, and it alerts only once even if the same id is posted again.
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        String bigIconLink = notification.bigIconUrl();

        // With a big icon URL, the notification is posted later from the ImageLoaderTask callback. The
        // big-picture style is used on success, and the text style if loading fails.
        if (bigIconLink != null) {
            new ImageLoaderTask(new ImageLoaderTask.ImageLoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .setBigContentTitle(notification.title())
                            .setSummaryText(notification.shortText())
                            .bigPicture(bitmap));
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(idNotification, builder.build());
                }

                @Override
                public void onFailure() {
                    builder.setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(notification.title())
                            .bigText(notification.shortText()));
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(idNotification, builder.build());
                }
            }).execute(bigIconLink);
        } else {
            // Without a big icon URL, the notification is posted immediately with the expandable
            // text style.
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(notification.title())
                    .bigText(notification.shortText()));
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(idNotification, builder.build());
        }
    }
    /**
     * Rewrites the event's notification in place and returns the same event. Title and text use
     * pattern replacement, so unknown tokens become "null". The payload uses literal replacement
     * with JSON escaping, so unknown tokens stay. The event must have a notification.
     */
    final ElderexEvent personalizeEvent(ElderexEvent event) {

        ElderexUser user = this.sdk.new User();
        Map properties = user.properties();
        final String newShortText = AreaManager.replaceTokensByPattern(event.notification().shortText(), properties);
        event.notification().setShortText(newShortText);
        final String newTitle = AreaManager.replaceTokensByPattern(event.notification().title(), properties);
        event.notification().setTitle(newTitle);

        try {
            String payloadString = event.notification().payload().toString();
            String newPayloadString = AreaManager.replaceTokens(payloadString, properties);
            // If the rewritten payload does not parse as JSON, the original payload is kept.
            event.notification().setPayload(new JSONObject(newPayloadString));
        } catch (JSONException e) {
            // do nothing
        }

        return event;
    }
    /**
     * Replaces each literal "{key}" with the property value escaped as JSON string content. For
     * the value He said "hi", quote gives "He said \"hi\"", and stripping the outer quotes inserts
     * He said \"hi\". Tokens with no matching property are left as they are.
     */
    private static String replaceTokens(String string, Map<String, String> properties) {
        if (properties != null) {
            for (String key : properties.keySet()) {
                // The value is escaped as JSON string content, since the text is a JSON payload.
                String value = JSONObject.quote(properties.get(key));
                string = string.replace("{" + key + "}", value.substring(1, value.length() - 1));
            }
        }
        return string;
    }
    /**
     * Replaces each {…} token, matched lazily so the shortest brace pair wins, with the matching
     * property, or "null" if none. The matcher restarts on the new string after each replacement.
     * Example: "Hi {firstName}, {city}" with firstName Ann and no city becomes "Hi Ann, null". A
     * null input is returned as it is.
     */
    private static String replaceTokensByPattern(String string, Map<String, String> properties) {
        if (string != null) {
            Pattern pattern = Pattern.compile("\\{(.*?)\\}");
            Matcher matcher = pattern.matcher(string);
            while (matcher.find()) {
                String tokens = matcher.group();
                String jsonKey = tokens.substring(1, tokens.length() - 1);
                String replacement = null;
                if (properties != null) {
                    replacement = properties.get(jsonKey);
                }
                if (replacement == null) {
                    replacement = "null"; // unknown tokens become the text "null"
                }

                // quoteReplacement keeps any $ or \ in the value literal instead of treating it as
                // a group reference.
                string = matcher.replaceFirst(Matcher.quoteReplacement(replacement));
                matcher = pattern.matcher(string);
            }
        }
        return string;
    }
    private static final String TAG = "elderex.ElderexAreaManager";

    /**
     * Registers one network-change receiver on the SDK, shared by all managers and created only if
     * none exists yet, then starts the monitor and marks this manager as monitoring.
     */
    public void startMonitoring(){
        this.sdk.writeDebugLog(TAG + " " + "startMonitoring");

        if( this.sdk.networkChangeReceiver == null) {
            this.sdk.networkChangeReceiver = new NetworkChangeReceiver(new com.elderex.sdk.implementation.NetworkRetryListener(sdk));
            this.sdk.context.registerReceiver(this.sdk.networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        FetchManager monitor = this.getMonitor();
        monitor.start();
        this.monitoring = true;

    }

    /**
     * Stops the monitor, building it first if needed, and always returns true. The shared network
     * receiver stays registered.
     */
    public boolean stopMonitoring(){
        this.sdk.writeDebugLog(TAG + " " + "stopMonitoring");
        this.getMonitor().stop();
        this.monitoring = false;
        return true;
    }
    /**
     * Called once per manager, by getMonitor, to supply the fetcher for the FetchManager.
     */
    protected abstract AreaFetcherImpl createFetcher();

    /**
     * Logs the decision and returns the argument unchanged. Subclasses can override it to veto or
     * force a fetch.
     */
    public boolean shouldFetchAreas(boolean shouldFetch) {
        this.sdk.writeDebugLog(TAG + String.format(" shouldFetchAreas: %s", shouldFetch ? "YES" : "NO"));
        return shouldFetch;
    }
    /**
     * A missing or zero stored time returns null, meaning no server update has been recorded. Once
     * a positive value is found it is cached and the preference is not read again.
     */
    final Date getLatestUpdate() {
        if( this.latestUpdate == null ){
            long dateLong = this.sdk.preferences.getLong(getPreferencePrefix() + "latestUpdateFromServer", 0L);
            if(dateLong > 0) {
                this.latestUpdate = new Date(dateLong);
            }
        }

        return this.latestUpdate;
    }

    /**
     * Updates both the cache and the stored milliseconds. The date must not be null, since its
     * time is read.
     */
    final void setLatestUpdate(Date date) {
        this.latestUpdate = date;
        long time = date.getTime();
        SharedPreferences.Editor editor = this.sdk.preferences.edit();
        editor.putLong(getPreferencePrefix() + "latestUpdateFromServer", time);
        editor.commit();
    }


    /**
     * Always returns true. A repeated id is stored once.
     */
    protected boolean activateArea(com.elderex.sdk.implementation.ElderexArea area) {
        final String message = " activateArea(area %s)";
        this.sdk.writeDebugLog(TAG + String.format(message, area.id()));

        this.activeAreaIds.add(area.id());
        return true;
    }

    /**
     * Always returns true, even when the id was not active.
     */
    protected boolean deactivateArea(com.elderex.sdk.implementation.ElderexArea area) {
        final String message = " deactivateArea(area %s)";
        this.sdk.writeDebugLog(TAG + String.format(message, area.id()));

        this.activeAreaIds.remove(area.id());

        return true;
    }

    /**
     * Returns the delegate's answer, or false when there is no delegate or the delegate throws.
     */
    public boolean notifyStatusChanged(int status) {
        ElderexAreaDelegate delegate = this.delegate;
        this.sdk.writeDebugLog(TAG + String.format(" statusChanged(%s)", status) + "delegate = " + (delegate != null ? "true" : "false"));
        if( delegate != null) {
            try {
                return delegate.statusChanged(status);
            }
            catch (Exception ex) {
                String message = String.format("Caught an exception in %s.statusChanged(%s)", delegate, status);
                reportError(TAG, message, ex);
            }
        }

        return false;
    }
    /**
     * Does nothing without a delegate or a location. Exceptions from the delegate are reported,
     * not passed on.
     */
    public void notifyPositionChanged(Location location) {
        ElderexAreaDelegate delegate = this.delegate;
        if( delegate != null && location != null) {
            try {
                delegate.positionChanged(location);
            }
            catch (Exception ex) {
                String message = String.format("Caught an exception in %s.positionChanged(%s)", delegate, location);
                reportError(TAG, message, ex);
            }
        }
    }

    /**
     * Returns true when there is no delegate, so the server call goes ahead by default, and false
     * when the delegate throws. Otherwise it returns the delegate's choice.
     */
    public boolean notifyServer(URL url, com.elderex.sdk.implementation.ElderexArea elderexArea, ElderexRule rule) {
        ElderexAreaDelegate delegate = this.delegate;
        this.sdk.writeDebugLog(TAG + String.format(" notifyServer(%s)", url) + "delegate = " + (delegate != null ? "true" : "false"));

        boolean continue_ = true;
        if(delegate != null) {
            try {
                continue_ = delegate.notifyServer(url);
            }
            catch (Exception ex) {
                String message = String.format("Caught an exception in %s.notifyServer(%s)", delegate, url);
                reportError(TAG, message, ex);

                continue_ = false;
            }
        }

        return continue_;
    }


    /**
     * The delegate runs later on the main thread. The try covers only posting the task, so an
     * exception thrown by areaEntered is not caught here.
     */
    final void notifyAreaEntered(com.elderex.sdk.implementation.ElderexArea area) {

        final ElderexAreaDelegate delegate = this.delegate;
        if( delegate != null) {
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.areaEntered(area);
                    }
                });
            }
            catch (Exception ex) {
                String message = String.format("Caught an exception in %s.areaEntered(%s)", delegate, area);
                reportError(TAG, message, ex);
            }
        }

    }

    /**
     * Same main-thread posting as notifyAreaEntered, and the same limit on what the try catches.
     */
    final void notifyAreaExited(com.elderex.sdk.implementation.ElderexArea area) {

        final ElderexAreaDelegate delegate = this.delegate;
        if( delegate != null) {
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.areaExited(area);
                    }
                });
            }
            catch (Exception ex) {
                String message = String.format("Caught an exception in %s.areaExited(%s)", delegate, area);
                reportError(TAG, message, ex);
            }
        }

    }

    /**
     * The event is personalized even when there is no delegate, because personalizeEvent changes
     * the notification in place.
     */
    public void notifyRuleFired(ElderexEvent event, ElderexRule rule) {
        ElderexAreaDelegate delegate = this.delegate;
        this.sdk.writeDebugLog(TAG + String.format(" ruleFiredForEvent(%d)", event.eventKind()) + "delegate = " + (delegate != null ? "true" : "false"));

        event = this.personalizeEvent(event);

        if( delegate != null) {
            try {
                delegate.ruleFiredForEvent(event);
            }
            catch (Exception ex) {
                String message = String.format("Caught an exception in %s.ruleFiredForEvent(%s)", delegate, event);
                reportError(TAG, message, ex);
            }
        }
    }

    /**
     * With no delegate, the user is notified directly.
     */
    public void notifyUserForEvent(ElderexEvent event, ElderexRule rule) {
        // Personalizes before delivery, so both the delegate and notifyUser receive the filled-in
        // text. Exceptions from either are reported rather than thrown.
        ElderexAreaDelegate delegate = this.delegate;
        this.sdk.writeDebugLog(TAG + String.format(" notifyUserForEvent(%d)", event.eventKind()) + "delegate = " + (delegate != null ? "true" : "false"));

        event = this.personalizeEvent(event);
        try {
            if( delegate != null) {
                delegate.notifyUserForEvent(event);
            }
            else {
                notifyUser(event);
            }
        }
        catch (Exception ex) {
            String message = String.format("Caught an exception in %s.notifyUserForEvent(%s)", delegate, event);
            reportError(TAG, message, ex);
        }
    }

    /**
     * A null event is ignored. The log uses the SDK from requireInstance, not this manager's sdk
     * field.
     */
    public final void logOpenNotification(ElderexEvent event) throws Throwable {

        // append log of type `open_notif` that contains details of received notification event
        if( event != null) {
            try {
                AreaManager.appendOpenNotificationLog(this.context, ElderexSDK.requireInstance(), event);
            }
            catch (Exception ex) {
                String message = "Could not append `open_notif` log.";
                reportError(TAG, message, ex);
            }
        }
    }

    /**
     * Used when the user acts on a delivered event. With notification actions, the notification is
     * posted again so that the buttons are available. Without them, an open_notif entry is logged
     * and the URL is opened directly, with no foreground check. Any failure while reading the
     * actions counts as having none.
     */
    public final void displayNotification(ElderexEvent event) throws Throwable {
        boolean hasActions = false;
        if (event != null) {
            //check if transition has actions to display;
            try {
                JSONArray actions = event.notification().payload().getJSONArray("androidNotificationActions");
                if(actions != null && actions.length() > 0 ){
                    hasActions = true;
                }
            }
            catch (Exception ex) {}

            if(hasActions){
                sendNotification(event.notification(), event);
            }
            else{
                AreaManager.appendOpenNotificationLog(this.context, this.sdk, event);
                try {
                    ElderexSDK elderexSdk = ElderexSDK.requireInstance();
                    AreaManager.openNotificationUrl(this.context, elderexSdk, event);
                }
                catch (Exception ex) {
                    String message = "Error while displaying notification.";
                    reportError(TAG, message, ex);
                }
            }
        }

    }

    /**
     * Passes the log entry to CollectLogData with this manager's context.
     */
    public final void addLog(LogItem log) {
        CollectLogData.addLog(this.context, log);
    }

    // the following helpers call the reflectively resolved class with a tag and a message
    private static void reportError(String tag, String message, Throwable throwable) {
        // The arguments are placed in the tag, message, throwable order of the looked-up method's
        // parameters. Its result is unboxed to an int and then discarded.
        try {
            Object[] args = new Object[3];
            args[2] = throwable;
            args[1] = message;
            args[0] = tag;
            // The key comes from table entry 26 minus one and is passed as all three decodeString
            // arguments.
            byte key = (byte) (ENCODED_BYTES[26] - 1);
            byte keyCopy = (byte) key;
            ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, keyCopy, (byte) keyCopy))
                    .getMethod("d", String.class, String.class, Throwable.class).invoke(null, args)).intValue();
        } catch (Throwable e) {
            // Any failure is rethrown unchecked, as the cause of the reflective failure rather
            // than the wrapper.
            throw AreaManager.<RuntimeException>sneakyThrow(e.getCause());
        }
    }

    /**
     * Same lookup and rethrow as the three-argument form, with a method taking only a tag and a
     * message.
     */
    private static void reportError(String tag, String message) {
        try {
            Object[] args = new Object[2];
            args[1] = message;
            args[0] = tag;
            byte key = (byte) (ENCODED_BYTES[26] - 1);
            byte keyCopy = (byte) key;
            ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, keyCopy, (byte) keyCopy))
                    .getMethod("d", String.class, String.class).invoke(null, args)).intValue();
        } catch (Throwable e) {
            throw AreaManager.<RuntimeException>sneakyThrow(e.getCause());
        }
    }

    /**
     * Same as the two-argument reportError, but invokes a different method on the looked-up class.
     */
    private static void reportMessage(String tag, String message) {
        try {
            Object[] args = new Object[2];
            args[1] = message;
            args[0] = tag;
            byte key = (byte) (ENCODED_BYTES[26] - 1);
            byte keyCopy = (byte) key;
            ((Integer) ReflectiveBootstrap.loadClass(decodeString(key, keyCopy, (byte) keyCopy))
                    .getMethod("b", String.class, String.class).invoke(null, args)).intValue();
        } catch (Throwable e) {
            throw AreaManager.<RuntimeException>sneakyThrow(e.getCause());
        }
    }

    // decodes a string from ENCODED_BYTES
    private static String decodeString(byte first, short count, int offset) {
        byte[] data = ENCODED_BYTES;
        // The output has 26 minus four times count bytes; for example, a count of 1 gives 22. The
        // first byte is 99 minus twice first, and each following byte subtracts the next table
        // entry, read from index offset*2+4 onward.
        int value = 99 - first * 2;
        int index = offset * 2 + 4;
        int size = 26 - count * 4;
        byte[] out = new byte[size];
        int last = size - 1;
        int position;
        if (data == null) {
            position = -1;
            value = index + -last;
            index++;
        } else {
            position = -1;
        }
        while (true) {
            position++;
            out[position] = (byte) value;
            if (position == last) {
                // This String constructor takes each byte as the low eight bits of one char, with
                // the given high byte of zero.
                return new String(out, 0);
            }
            value += -data[index];
            index++;
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked, so the throwable propagates even if it is
        // checked. The RuntimeException return type lets callers write throw before the call.
        throw (T) thrown;
    }
}
