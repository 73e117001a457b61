/*
 * Keeps one shared SDK object per process, built from the first context given to getInstance or
 * getOrCreateInstance and from values saved in the "com.elderex.sdk.PREFERENCE_ELDEREX"
 * preferences. The constructor restores the limits, fetch and logging settings and points
 * LogPostRequest at the namespace's log URL, then starts its loop. It schedules an hourly
 * permission check on a Handler, then either starts FetchAdvertisingIdTask or registers the user
 * at once. Registration, limits fetching and logging are shared with FetchAdvertisingIdTask,
 * NetworkRetryListener and GlobalLimitsListener through preference keys such as "namespace",
 * "user.data" and "GLOBAL_LIMITS_FETCHED", the userInfoUpdated field and the static limitsFetching
 * flag. Log lines go to a class that ReflectiveBootstrap loads by a name that a decode helper
 * rebuilds from a byte table, and many methods rethrow any Throwable unchecked through
 * sneakyThrow.
 */
package com.elderex.sdk.implementation;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.volley.VolleyError;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.ElderexUser;
import com.elderex.sdk.WebActivity;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dto.GlobalLimitsResponse;
import com.elderex.sdk.helper.NetworkChangeReceiver;
import com.elderex.sdk.helper.UserRegistrationMgr;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogPermissionTypeEnum;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.log.LogState;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.DeviceIdentifier;
import com.elderex.sdk.obfuscated.GeofenceManager;
import com.elderex.sdk.obfuscated.GlobalLimitsParser;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;
import com.elderex.sdk.obfuscated.RequestSpec;
import com.elderex.sdk.obfuscated.ResponseListener;
import com.elderex.sdk.obfuscated.WalletTicketHelper;
import com.elderex.sdk.obfuscated.BeaconManager;
import com.elderex.sdk.obfuscated.VolleyRequester;
import com.elderex.sdk.service.ElderexService;
import com.elderex.sdk.util.Network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that holds the Android context, stored settings, network helpers and the
 * beacon and geofence managers. Most state is read back from the "com.elderex.sdk.PREFERENCE_ELDEREX"
 * preferences when the instance is built.
 */
public class ElderexSDK {
    private static int seed;
    /**
     * Byte table read only by the static decode at the end of the class; initEncodedData fills it
     * from the static initializer, so it is set before any method can read it.
     */
    private static byte[] encodedData;
    /**
     * Set once by getOrCreateInstance and never reset in this class, so the first context and base
     * URL are kept for the life of the process.
     */
    private  static ElderexSDK instance;
    public Context context;
    public ServiceConnection serviceConnection;
    /**
     * Built reflectively in the constructor from the context; this class only stores it.
     */
    private Application.ActivityLifecycleCallbacks activityCallbacks;
    /**
     * Created on demand by the constructor or requestUserRegistration and also handed to
     * LogPostRequest, so both use the same object.
     */
    public Network network;
    /**
     * Passed to changeNamespace by getGeofenceManager and getBeaconManager while a manager is
     * still uninitialized.
     */
    public boolean forceRefresh = false;
    public long autoRestartDelayMillis = 30000;
    public String baseUrl = "https://manager.elderex.com";
    public ElderexService elderexService;
    public BeaconManager beaconManager;
    public GeofenceManager geofenceManager;
    /**
     * Static guard that lets only one limits request run at a time: fetchApplicationLimits sets it
     * before starting its thread and GlobalLimitsListener clears it in onResponse or onError;
     * while it is true, further fetchApplicationLimits calls do nothing.
     */
    private static boolean limitsFetching = false;
    /**
     * Restored from "globalDailyNumberOfNotifications" in the constructor, with 0 as the default.
     */
    private int globalDailyNotifications = 0;
    /**
     * Restored from "maximumDailyNumberOfNotificationsAllowed" in the constructor, with 10 as the
     * default.
     */
    private int maximumDailyNotifications = 10;
    /**
     * Period in seconds: 60*60 = 3600, one hour, unless "fetchPeriodSeconds" holds another value.
     */
    public int fetchPeriodSeconds = 60*60;
    /**
     * Restored from "FileLogEnabled"; writeDebugLog writes nothing while it is false.
     */
    public boolean fileLogEnabled = false;
    /**
     * Parsed in the constructor from "nextFetchTime" with iso8601Format, and set to the current
     * time when parsing fails.
     */
    public Date nextFetchTime;
    private GlobalLimitsListener limitsListener;
    public SharedPreferences preferences;
    public boolean sdkStarted;
    public boolean serviceBound;
    public boolean namespaceChanged;
    public NetworkChangeReceiver networkChangeReceiver;
    /**
     * Created in the constructor with the no-argument Handler constructor, so it is bound to the
     * Looper of the thread that builds the SDK; that thread must have a Looper or the constructor
     * throws.
     */
    public Handler handler;

    /**
     * Becomes true once a registration reports success; FetchAdvertisingIdTask and
     * NetworkRetryListener read it to avoid registering the same user again.
     */
    boolean userInfoUpdated = false;

    public long regionExitMinDelayMinutes = 1;

    /**
     * The 'T' and 'Z' are quoted literals and no time zone is set, so text is read and written in
     * the device's default time zone rather than UTC.
     */
    public SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Re-posts itself on handler every hour; the first run is posted at the end of the
     * constructor.
     */
    public Runnable periodicResetRunnable;

    static {
        // Fills the byte table before any decode call can read it.
        initEncodedData();
        limitsFetching = false;
    }

    /**
     * Receives the limits response: parses it, copies each limit present into the stored
     * GlobalLimitsCounter and saves the counter. It then records success in preferences and clears
     * limitsFetching so another fetch may start.
     */
    static final class GlobalLimitsListener implements ResponseListener {
        /**
         * Byte table read only by this class's own decode.
         */
        private static final byte[] encodedData = {124, -122, 5, -42, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7,
                -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
        private static int seed = 177;

        private GlobalLimitsParser limitsParser = new GlobalLimitsParser();
        private Context context;

        public GlobalLimitsListener(Context context) {
            this.context = context;
        }

        @Override
        public final void onResponse(final JSONObject response) throws Exception {
            GlobalLimitsResponse globalLimitsResponse;
            // The parser returns an Object that is cast here; a parse error propagates out of
            // onResponse before anything is saved.
            globalLimitsResponse = (GlobalLimitsResponse)limitsParser.parse(response.toString());
            // Starts from the persisted counter, so limits absent from the response keep the
            // values the returned counter already holds.
            GlobalLimitsCounter globalLimitsCounter = GlobalLimitsCounterPersistor.getInstance(context).findGlobalLimitsCounter(new GlobalLimitsCounter());
            if (globalLimitsResponse.max_events!=null) {
                globalLimitsCounter.setMaximumEventCount(Integer.valueOf(globalLimitsResponse.max_events));
            }
            if (globalLimitsResponse.max_events_period!=null) {
                globalLimitsCounter.setMaximumEventsPeriod(Integer.valueOf(globalLimitsResponse.max_events_period));
            }
            if (globalLimitsResponse.min_interval!=null) {
                // The response value is multiplied by 1000, so a min_interval of 30 is stored as
                // 30000.
                globalLimitsCounter.setMinInterval(Integer.valueOf(globalLimitsResponse.min_interval) * 1000);
            }
            final DbHelper dbHelper = new DbHelper(context);
            // The counter is saved before the preference flag is set, so "GLOBAL_LIMITS_FETCHED"
            // is true only after the counter has been written.
            dbHelper.saveGlobalLimitsCounter(globalLimitsCounter);

            // Throws when no SDK has been created yet; onResponse declares Exception, so the
            // failure propagates to whatever invokes the listener.
            ElderexSDK instance = ElderexSDK.requireInstance();

            SharedPreferences.Editor preferencesEditor = instance.preferences.edit();
            // NetworkRetryListener reads this flag to skip further limits requests once one has succeeded.
            preferencesEditor.putBoolean("GLOBAL_LIMITS_FETCHED", true);

            // commit writes synchronously, so the flag is on disk before limitsFetching is
            // cleared.
            preferencesEditor.commit();

            // Clearing the shared flag lets the next fetchApplicationLimits call start a new
            // request.
            limitsFetching = false;
        }

        @Override
        public final void onError(VolleyError volleyError, String url) {
            try {
                Object[] formatArgs = {url, volleyError};
                try {
                    Object[] args = new Object[3];
                    args[2] = formatArgs;
                    args[1] = "Got error while requesting application limits (url %s) (exception %s)";
                    args[0] = "elderex.ElderexSDK";
                    // The key comes from the table itself and is passed to decode for all three
                    // parameters, which rebuilds the name of the class to load.
                    byte key = (byte) (encodedData[26] + 1);
                    byte keyCopy = key;
                    ((Integer) ReflectiveBootstrap.loadClass(decode(key, keyCopy, (byte) keyCopy))
                            .getMethod("d", String.class, String.class, Object[].class).invoke(null, args)).intValue();
                } catch (Throwable reflectionError) {
                    // Method.invoke wraps an exception thrown by the called method in
                    // InvocationTargetException; rethrowing the cause surfaces the original error
                    // instead of the wrapper.
                    throw reflectionError.getCause();
                }
                limitsFetching = false;
            } catch (Throwable thrown) {
                // Rethrows the Throwable unchecked, so the error leaves onError even though the
                // method declares no checked exceptions.
                throw sneakyThrow(thrown);
            }
        }

        // Decodes a class name from the encoded bytes
        private static String decode(short positionKey, short lengthKey, int valueKey) {
            int length = lengthKey * 2 + 26;
            int position = 3 - positionKey * 3;
            byte[] data = encodedData;
            int value = valueKey * 4 + 99;
            byte[] result = new byte[length];
            int index;
            if (data == null) {
                value += length;
                index = 0;
            } else {
                index = 0;
            }
            while (true) {
                int next = index + 1;
                result[index] = (byte) value;
                if (next == length) {
                    return new String(result, 0);
                }
                position++;
                value += data[position];
                index = next;
            }
        }

        /**
         * The cast to the type parameter is erased at run time, so any Throwable, checked or not,
         * is thrown as it is; the method never returns, and its RuntimeException return type only
         * lets callers write throw sneakyThrow(...).
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * User view built from the JSON stored under "user.data". It is an inner class, so it needs an
     * existing ElderexSDK whose preferences are already set.
     */
    public final class User implements ElderexUser {
        /**
         * Byte table read only by this class's decode; as an instance field, each User holds its
         * own copy.
         */
        private final byte[] encodedData = {109, -120, -93, 73, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61,
                -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
        private int seed = 125;

        /**
         * Captures the enclosing SDK so the constructor can read its preferences and call
         * buildUserData.
         */
        private ElderexSDK sdk = ElderexSDK.this;

        /**
         * Read from "ext_id"; null when the stored JSON has no such key or cannot be decoded.
         */
        private String userExtId;

        /**
         * Null, not empty, when the stored JSON has no "tags" array.
         */
        private HashSet<String> tags;

        private HashMap<String, String> properties;

        @Override
        public final String userId() {
            return userExtId;
        }

        @Override
        public final Map<String, String> properties() {
            // Returns the field itself, so callers see and can change the same map; null when no
            // properties were stored.
            return properties;
        }

        @Override
        public final Collection<String> tags() {
            return tags;
        }

        /**
         * Create a default user from stored settings, or defensive default if such datas are corrupted
         */
        public User() {
            try {
                // The default is built eagerly on every construction, even when "user.data" is
                // stored. buildUserData puts no ext_id, tags or properties, so a user built from
                // it has all three null.
                String userDataJson = sdk.preferences.getString("user.data", sdk.buildUserData());
                try {
                    JSONObject userDataObj = new JSONObject(userDataJson);
                    // optString with a null fallback keeps a missing ext_id as null rather than an
                    // empty string.
                    userExtId = userDataObj.optString("ext_id", null);
                    tags = parseUserTags(userDataObj.optJSONArray("tags"));
                    properties = parseUserProperties(userDataObj.optJSONObject("properties"));
                } catch (Exception e) {
                    try {
                        Object[] args = new Object[3];
                        args[2] = e;
                        args[1] = "Couldn't decode user information, using default User object";
                        args[0] = "elderex.ElderexSDK";
                        // This call site uses table entry 26 minus one as its key, while the other
                        // call sites in this document add one.
                        byte key = (byte) (encodedData[26] - 1);
                        byte keyCopy = key;
                        ((Integer) ReflectiveBootstrap.loadClass(decode(key, keyCopy, (byte) keyCopy))
                                .getMethod("a", String.class, String.class, Throwable.class).invoke(null, args))
                                .intValue();
                    } catch (Throwable reflectionError) {
                        throw reflectionError.getCause();
                    }
                    // After a decode error all three fields are null, the same result as stored
                    // data with none of these keys.
                    userExtId = null;
                    tags = null;
                    properties = null;
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // Decodes a class name from the encoded bytes
        private String decode(byte lengthKey, short offsetKey, short valueKey) {
            int offset = 4 - offsetKey * 4;
            int length = lengthKey * 2 + 26;
            byte[] data = encodedData;
            int value = 99 - valueKey * 2;
            byte[] result = new byte[length];
            int last = length - 1;
            int index;
            int position;
            if (data == null) {
                index = 0;
                position = offset;
                position++;
                value = last + -offset;
            } else {
                index = 0;
                position = offset;
            }
            while (true) {
                result[index] = (byte) value;
                if (index == last) {
                    return new String(result, 0);
                }
                byte delta = data[position];
                index++;
                position++;
                value += -delta;
            }
        }

        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Returns the ElderexSDK instance created by a previous call to getOrCreateInstance
     * @return the ElderexSDK instance
     * @throws Exception if no instance has been created yet
     */
    public static ElderexSDK requireInstance() throws Exception {
        if (instance == null) {
            throw new Exception("ElderexSDK should be initialized with a context first.");
        }

        return instance;
    }

    /**
     * Get ElderexSDK instance, and create the singleton instance if needed
     * @param context context used to create the singleton instance if needed
     * @return the ElderexSDK instance
     */
    public static synchronized ElderexSDK getInstance(Context context) {
        return ElderexSDK.getOrCreateInstance(context, null);
    }

    /**
     * Get ElderexSDK instance, and create the singleton instance with base
     * url set if needed
     * @param context context used to create the singleton instance if needed
     * @param baseUrl base url of the Elderex API
     */
    public static synchronized ElderexSDK getOrCreateInstance(Context context, String baseUrl) {
        if (instance == null) {
            synchronized (ElderexSDK.class) {
                if (instance == null) {
                    instance = new ElderexSDK(context, baseUrl);
                }
            }
        }

        return instance;
    }

    /**
     * Creates the SDK instance and restores its stored state
     * @param context Context
     * @param baseUrl base url of the Elderex API, or null to keep the stored one
     */
    private ElderexSDK(Context context, String baseUrl) {
        try {
            // hourly check of the location and notifications permissions
            periodicResetRunnable = new Runnable() {
                @Override
                public final void run() {
                    // On API 23 (M) and later the location state is rechecked and logged when it
                    // changes; the notification state is rechecked on every run.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        updateLocationPermissionState();
                    }
                    updateNotificationPermissionState();
                    // Reposting this same Runnable makes the check repeat every hour for as long
                    // as the handler's Looper runs.
                    handler.postDelayed(this, DateUtils.HOUR_IN_MILLIS);
                }
            };
            // Only keeps the bound service reference. Disconnection does not clear elderexService.
            serviceConnection = new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder must be the service's LocalBinder; any other binder type raises
                    // ClassCastException here.
                    elderexService = ((ElderexService.LocalBinder) service).getService();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                }
            };
            sdkStarted = false;
            try {
                // Invokes the static method "d" that takes an int, with the value 4, on the class
                // whose name decode rebuilds, before the context is stored.
                Object[] args = {4};
                byte key = (byte) (encodedData[26] + 1);
                ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                        .getMethod("d", int.class).invoke(null, args);
            } catch (Throwable reflectionError) {
                // Rethrows the invoked method's own exception rather than the reflection wrapper;
                // the outer catch then rethrows it unchecked.
                throw reflectionError.getCause();
            }

            this.context = context;
            // retrieve simple storage shared preferences (not the settings!)
            preferences = context.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);

            // A base URL given on creation is saved, so later processes that create the SDK with
            // null keep using it.
            if (baseUrl != null) {
                // save the url when it is provided on creation
                this.baseUrl = baseUrl;
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putString("elderexApiBaseUrl", this.baseUrl);
                preferencesEditor.commit();
            }

            try {
                // Builds the lifecycle callbacks reflectively, through a constructor that takes a
                // Context.
                Object[] args = {context};
                byte key = (byte) (encodedData[26] + 1);
                byte keyCopy = key;
                activityCallbacks = (Application.ActivityLifecycleCallbacks) ReflectiveBootstrap
                        .loadClass(decode(key, keyCopy, (byte) keyCopy))
                        .getDeclaredConstructor(Context.class).newInstance(args);
            } catch (Throwable reflectionError) {
                throw reflectionError.getCause();
            }
            // set custom base url from stored shared preferences, if one exists
            this.baseUrl = preferences.getString("elderexApiBaseUrl", this.baseUrl);

            // Shared preferences early initialization
            globalDailyNotifications = preferences.getInt("globalDailyNumberOfNotifications", globalDailyNotifications);
            maximumDailyNotifications = preferences.getInt("maximumDailyNumberOfNotificationsAllowed", maximumDailyNotifications);
            try {
                // When "nextFetchTime" is missing, the fallback is Date.toString() text, which
                // does not match the pattern, so parsing fails and the catch sets the current
                // time.
                nextFetchTime = iso8601Format.parse(preferences.getString("nextFetchTime", new Date().toString()));
            } catch (ParseException e) {
                nextFetchTime = new Date();
            }
            fetchPeriodSeconds = preferences.getInt("fetchPeriodSeconds", fetchPeriodSeconds);
            fileLogEnabled =  preferences.getBoolean("FileLogEnabled", fileLogEnabled);

            limitsListener = new GlobalLimitsListener(this.context);
            // With no saved namespace the log URL becomes the base URL plus
            // "/u_applications//log_multi", and registerUser later reports an error.
            String namespace = preferences.getString("namespace", "");
            String url = this.baseUrl + "/u_applications/" + namespace + "/log_multi";
            LogPostRequest.getInstance().setNamespace(namespace);
            LogPostRequest.getInstance().setBaseServerUrl(url);

            // The assignment inside the conditional also stores the new Network in this.network,
            // so requestUserRegistration reuses it.
            LogPostRequest.getInstance().setNetwork(this.network == null? this.network = new Network(this.context): this.network);
            // Starts LogPostRequest's loop with the context given to the constructor.
            LogPostRequest.getInstance().startLoop(context);

            // Automatically send advertising id if it is not already done.
            if(preferences.getBoolean("advertising_tracking_mode_enabled", false)) {
                // In tracking mode the task registers the user itself once it has the advertising
                // id, so no registration is started here.
                new FetchAdvertisingIdTask(this).execute(new Void[0]);
            } else {
                // Without tracking mode the user is registered at once; success sets
                // userInfoUpdated, and failure is only logged.
                registerUser(new ElderexCompletionCallback() {
                    // Byte table read only by this callback's decode.
                    private final byte[] encodedData = {124, 110, -117, -28, 12, -2, -63, 71, -19, 19, -17, 17, -71,
                            69, -15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
                    private int seed = 44;

                    @Override
                    public final void onSuccess() {
                        // Lets NetworkRetryListener and FetchAdvertisingIdTask avoid registering the same user again.
                        userInfoUpdated = true;
                    }

                    @Override
                    public final void onError(String message) {
                        try {
                            String line = "Could not update user information. " + message;
                            try {
                                Object[] args = new Object[2];
                                args[1] = line;
                                args[0] = "elderex.ElderexSDK";
                                byte key = (byte) (encodedData[26] + 1);
                                byte keyCopy = key;
                                ((Integer) ReflectiveBootstrap.loadClass(decode(key, keyCopy, (byte) keyCopy))
                                        .getMethod("b", String.class, String.class).invoke(null, args)).intValue();
                            } catch (Throwable reflectionError) {
                                throw reflectionError.getCause();
                            }
                        } catch (Throwable thrown) {
                            throw sneakyThrow(thrown);
                        }
                    }

                    // Decodes a class name from the encoded bytes
                    private String decode(int valueKey, short lengthKey, int offsetKey) {
                        byte[] data = encodedData;
                        int length = 26 - lengthKey * 2;
                        int offset = 4 - offsetKey * 3;
                        int value = 99 - valueKey * 2;
                        byte[] result = new byte[length];
                        int position;
                        int index;
                        if (data == null) {
                            position = offset;
                            position++;
                            value = offset + value;
                            index = 0;
                        } else {
                            position = offset;
                            index = 0;
                        }
                        while (true) {
                            int next = index + 1;
                            result[index] = (byte) value;
                            if (next == length) {
                                return new String(result, 0);
                            }
                            byte delta = data[position];
                            position++;
                            value += delta;
                            index = next;
                        }
                    }

                    private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                });
            }

            // Created after registration has been started, then used to schedule the first
            // permission check one hour from now.
            handler = new Handler();
            handler.postDelayed(periodicResetRunnable, DateUtils.HOUR_IN_MILLIS);

            // fileLogEnabled was restored above, so this line follows the stored setting.
            writeDebugLog("Elderex SDK start");
            // Version and version code come from the public ElderexSDK class in the parent
            // package, not from this class.
            String versionLine = "Using Elderex Contextual Interactions SDK " + com.elderex.sdk.ElderexSDK.getVersion() + " ("
                    + com.elderex.sdk.ElderexSDK.getVersionCode() + ")";
            try {
                Object[] args = new Object[2];
                args[1] = versionLine;
                args[0] = "elderex.ElderexSDK";
                byte key = (byte) (encodedData[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                        .getMethod("b", String.class, String.class).invoke(null, args)).intValue();
            } catch (Throwable reflectionError) {
                throw reflectionError.getCause();
            }
        } catch (Throwable thrown) {
            // Any failure in the constructor, reflective ones included, leaves it unchecked, so
            // getOrCreateInstance throws and instance stays null.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Copies each key of the JSON object into a map of strings. Null input gives null, and a
     * JSONException is logged and replaces the partly filled map with an empty one. It is static,
     * so User reaches it through the outer class and it logs with the outer byte table.
     */
    private static HashMap parseUserProperties(final JSONObject source) {
        try {
            HashMap properties;
            if (source == null) {
                properties = null;
            } else {
                try {
                    properties = new HashMap(source.length());
                    Iterator<String> keys = source.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        properties.put(key, source.getString(key));
                    }
                } catch (JSONException e) {
                    try {
                        Object[] args = new Object[3];
                        args[2] = e;
                        args[1] = "Couldn't decode user properties";
                        args[0] = "elderex.ElderexSDK";
                        byte key = (byte) (encodedData[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, args))
                                .intValue();
                    } catch (Throwable reflectionError) {
                        throw reflectionError.getCause();
                    }
                    properties = new HashMap<String, String>();
                }
            }
            return properties;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same pattern for tags: a null array gives null and a bad entry gives an empty set. Duplicate
     * strings collapse, so ["a","a","b"] yields two tags.
     */
    private static HashSet parseUserTags(final JSONArray source) {
        try {
            HashSet tags;
            if (source == null) {
                tags = null;
            } else {
                try {
                    final int count = source.length();
                    tags = new HashSet(count);
                    for (int i = 0; i < count; i++) {
                        tags.add(source.getString(i));
                    }
                } catch (JSONException e) {
                    try {
                        Object[] args = new Object[3];
                        args[2] = e;
                        args[1] = "Couldn't decode user tags";
                        args[0] = "elderex.ElderexSDK";
                        byte key = (byte) (encodedData[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, args))
                                .intValue();
                    } catch (Throwable reflectionError) {
                        throw reflectionError.getCause();
                    }
                    tags = new HashSet<String>();
                }
            }
            return tags;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns 0 when the context is null or the package's application info cannot be found;
     * otherwise it returns the icon resource id declared for the application.
     */
    public static int getAppIconResId(Context context) {
        int resId = 0;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            try {
                resId = packageManager.getApplicationInfo(packageName, 0).icon;
            } catch (PackageManager.NameNotFoundException nameEx) {
                // silently ignore
            }
        }
        return resId;
    }

    /**
     * True only when the fine-location permission counts as granted and location is switched on in
     * system settings. On API 23 and later, a granted permission with the location mode off gives
     * false; before API 23 only the settings decide.
     */
    public final boolean hasLocationPermission() {
        try {
            boolean permissionIsGiven = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    permissionIsGiven = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                } catch (NoSuchMethodError nsmError) {
                    try {
                        Object[] args = new Object[3];
                        args[2] = nsmError;
                        args[1] = "Cannot check ACCESS_FINE_LOCATION permission. ContextCompat.checkSelfPermission method not found";
                        args[0] = "elderex.ElderexSDK";
                        byte key = (byte) (encodedData[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                                .getMethod("b", String.class, String.class, Throwable.class).invoke(null, args))
                                .intValue();
                    } catch (Throwable reflectionError) {
                        throw reflectionError.getCause();
                    }
                    // the location settings alone decide then
                    permissionIsGiven = true;
                }
            } else {
                // Pre 6 the permission is always given to the app
                permissionIsGiven = true;
            }
            if (permissionIsGiven) {
                permissionIsGiven = isLocationEnabled(context);
            }
            return permissionIsGiven;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The stored value defaults to false, so on a first run a device with location on logs a
     * granted change, while one with location off logs nothing. The current value is written on
     * every call.
     */
    public final void updateLocationPermissionState() {
        boolean storedLocationEnabled = preferences.getBoolean("locationServicesPermissionEnabled", false);
        boolean locationEnabled = hasLocationPermission();
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("locationServicesPermissionEnabled", locationEnabled);
        preferencesEditor.commit();
        if (locationEnabled != storedLocationEnabled) {
            logPermissionChange(LogPermissionTypeEnum.permission_location, locationEnabled);
        }
    }

    /**
     * Same as updateLocationPermissionState, but for notifications, using
     * RequestSpec.areNotificationsEnabled and its own preference key.
     */
    private void updateNotificationPermissionState() {
        boolean storedNotificationsEnabled = preferences.getBoolean("notificationsPermissionEnabled", false);
        boolean notificationsEnabled = RequestSpec.areNotificationsEnabled(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("notificationsPermissionEnabled", notificationsEnabled);
        preferencesEditor.commit();
        if (storedNotificationsEnabled != notificationsEnabled) {
            logPermissionChange(LogPermissionTypeEnum.permission_notifications, notificationsEnabled);
        }
    }

    /**
     * From API 19 (KITKAT) the location mode setting decides, and a missing setting counts as off;
     * on older versions any non-empty list of allowed providers counts as on.
     */
    private static boolean isLocationEnabled(Context context) {
        //Get the location mode from the database in Settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Avoids repeating the manufacturer. With manufacturer "acme" and model "acme X1" only the
     * model goes through RequestSpec.capitalize; with model "X1" the result is the capitalized
     * manufacturer, a space and "X1".
     */
    private static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return RequestSpec.capitalize(model);
        } else {
            return RequestSpec.capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Builds device and SDK details as a new JSON object on each call and does not store it. If a
     * put fails, the error is logged and the keys added so far are still returned.
     */
    public final String buildUserData() {
        try {
            JSONObject userData = new JSONObject();
            try {
                if(preferences.getBoolean("advertising_tracking_mode_enabled", false)) {
                    // Falls back to an empty string if the id has not yet been stored by
                    // FetchAdvertisingIdTask.
                    userData.put("advertising_id", preferences.getString("advertisingId", ""));
                } else {
                    userData.put("advertising_id", "00000000-0000-0000-0000-000000000000");
                }
                userData.put("advertising_tracking_mode_enabled", preferences.getBoolean("advertising_tracking_mode_enabled", false));
                // getDisplayLanguage gives the language's display name in the default locale, not
                // a language code.
                userData.put("language", Locale.getDefault().getDisplayLanguage());
                userData.put("model", getDeviceModel());
                userData.put("system_name", "Android");
                userData.put("system_version", Build.VERSION.RELEASE);
                userData.put("system_build_number", Build.ID);
                // system_api_id holds the numeric API level, while system_version holds the
                // release text.
                userData.put("system_api_id", Build.VERSION.SDK_INT);
                userData.put("sdk_name", "Contextual Interactions SDK");
                userData.put("sdk_version", com.elderex.sdk.ElderexSDK.getVersion() + " (" + com.elderex.sdk.ElderexSDK.getVersionCode() + ")");
            } catch (Exception e) {
                try {
                    Object[] args = new Object[3];
                    args[2] = e;
                    args[1] = "Couldn't encode user information, erasing previous ones (back to default user)";
                    args[0] = "elderex.ElderexSDK";
                    byte key = (byte) (encodedData[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                            .getMethod("d", String.class, String.class, Throwable.class).invoke(null, args)).intValue();
                } catch (Throwable reflectionError) {
                    throw reflectionError.getCause();
                }
            }
            return userData.toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Gets the manager on first use; while it reports itself uninitialized, every call reapplies
     * the saved namespace with forceRefresh.
     */
    public final GeofenceManager getGeofenceManager() {
        if (geofenceManager == null) {
            geofenceManager = GeofenceManager.getInstance(context, this);
        }
        if (geofenceManager != null && !geofenceManager.initialized) {
            geofenceManager.changeNamespace(preferences.getString("namespace", ""), forceRefresh);
        }
        return geofenceManager;
    }

    /**
     * Same lazy lookup and namespace refresh as getGeofenceManager, for the beacon manager.
     */
    public final BeaconManager getBeaconManager() {
        if (beaconManager == null) {
            beaconManager = BeaconManager.getInstance(context, this);
        }
        if (beaconManager != null && !beaconManager.initialized) {
            beaconManager.changeNamespace(preferences.getString("namespace", ""), forceRefresh);
        }
        return beaconManager;
    }

    /**
     * Logs the URL, then opens WebActivity with it as the "webpage" extra.
     */
    public final void displayWebPage(final String url) {
        try {
            Object[] formatArgs = {url};
            try {
                Object[] args = new Object[3];
                args[2] = formatArgs;
                args[1] = "(displayWebPage (url %s))";
                args[0] = "elderex.ElderexSDK";
                byte key = (byte) (encodedData[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                        .getMethod("a", String.class, String.class, Object[].class).invoke(null, args)).intValue();
            } catch (Throwable reflectionError) {
                throw reflectionError.getCause();
            }
            Intent webIntent = new Intent(context, WebActivity.class);
            webIntent.putExtra("webpage", url);
            // FLAG_ACTIVITY_NEW_TASK is required because the stored context may be an application
            // context, which cannot start an activity without it.
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Logs the URL. If WalletTicketHelper reports the wallet app installed, it sends a request for
     * the URL with the helper as the response listener; otherwise it only logs an error line.
     */
    public final void openSamsungWallet(final String url) {
        try {
            Object[] formatArgs = {url};
            try {
                Object[] args = new Object[3];
                args[2] = formatArgs;
                args[1] = "(openSamsungWallet (url %s))";
                args[0] = "elderex.ElderexSDK";
                byte key = (byte) (encodedData[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                        .getMethod("a", String.class, String.class, Object[].class).invoke(null, args)).intValue();
            } catch (Throwable reflectionError) {
                throw reflectionError.getCause();
            }
            WalletTicketHelper wallet = WalletTicketHelper.getInstance(context);
            if (WalletTicketHelper.isWalletInstalled(context)) {
                new VolleyRequester(context).sendRequest(new RequestSpec(url, wallet));
            } else {
                try {
                    Object[] args = new Object[2];
                    args[1] = "openSamsungWallet is not available.";
                    args[0] = "elderex.ElderexSDK";
                    byte key = (byte) (encodedData[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                            .getMethod("e", String.class, String.class).invoke(null, args)).intValue();
                } catch (Throwable reflectionError) {
                    throw reflectionError.getCause();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Logs the URL, then opens it with ACTION_VIEW in a new task.
     */
    public final void openDeepLink(final String url) {
        try {
            Object[] formatArgs = {url};
            try {
                Object[] args = new Object[3];
                args[2] = formatArgs;
                args[1] = "(openDeepLink: (url: %s))";
                args[0] = "elderex.ElderexSDK";
                byte key = (byte) (encodedData[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                        .getMethod("a", String.class, String.class, Object[].class).invoke(null, args)).intValue();
            } catch (Throwable reflectionError) {
                throw reflectionError.getCause();
            }
            Uri uriLink = Uri.parse(url);
            Intent intentLink = new Intent(Intent.ACTION_VIEW, uriLink);
            intentLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Starting only when at least one activity matches avoids the
            // ActivityNotFoundException that startActivity throws for an unhandled intent;
            // otherwise the missing handler is logged.
            if (context.getPackageManager().queryIntentActivities( intentLink , PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                context.startActivity(intentLink);
            } else {
                String message = String.format("There is no app installed for handling this deep link: %s", url);
                try {
                    Object[] args = new Object[2];
                    args[1] = message;
                    args[0] = "elderex.ElderexSDK";
                    byte key = (byte) (encodedData[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                            .getMethod("e", String.class, String.class).invoke(null, args)).intValue();
                } catch (Throwable reflectionError) {
                    throw reflectionError.getCause();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns, in order of preference, the contents of the "UUID_FILE_NAME" file in the app's
     * files directory, the id from DeviceIdentifier, or a random UUID written to that file when
     * first needed. Only the UUID path writes the file, and once it exists later calls return its
     * value before asking DeviceIdentifier. I/O errors are wrapped in RuntimeException.
     */
    public final String getDeviceId() {
        File uuidFile = new File(context.getFilesDir(), "UUID_FILE_NAME");
        try {
            if (uuidFile.exists()) {
                return readFile(uuidFile);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // DeviceIdentifier is initialized with the context once, before its id is first read.
        if (!DeviceIdentifier.isInitialized()) {
            DeviceIdentifier.initialize(context);
        }
        String id = DeviceIdentifier.getId();
        // A null or empty id falls through to the UUID file.
        if (id == null || id.equals("")) {
            try {
                if (!uuidFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(uuidFile);
                    UUID uuid = UUID.randomUUID();
                    String uniqueID = uuid.toString();
                    fos.write(uniqueID.getBytes());
                    fos.close();
                }
                // Reading the file back makes this call and every later one return the same text.
                return readFile(uuidFile);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            return id;
        }
    }

    /**
     * Reads the whole file into memory and decodes it with the platform default charset; the file
     * length is cast to int.
     */
    private static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] buf = new byte[(int) f.length()];
        f.readFully(buf);
        f.close();
        return new String(buf);
    }

    /**
     * Registers through UserRegistrationMgr at the base URL plus
     * "/u_app_users/find_or_create_by_udid". When offline the callback gets an error at once and
     * nothing is queued here; NetworkRetryListener retries registration when told the network is
     * back.
     */
    private void requestUserRegistration(ElderexCompletionCallback callback, String namespace, String deviceId, String userData) {
        UserRegistrationMgr registrationMgr = UserRegistrationMgr.getInstance(this.context);
        String url = this.baseUrl + "/u_app_users/find_or_create_by_udid";
        if (this.network == null) {
            this.network = new Network(this.context);
        }

        if (this.network.networkConnectionIsAvailable()) {
            registrationMgr.registerUser(url, deviceId, namespace, userData, callback);
        } else if (callback != null) {
            callback.onError("Could not register user. No network connection");
        }
    }

    /**
     * Registers the user remotely
     */
    public final void registerUser(ElderexCompletionCallback callback) {
        try {
            String namespace = preferences.getString("namespace", "");
            // Nothing is sent without a saved namespace; the callback, if given, gets an error
            // instead.
            if (namespace.isEmpty()) {
                if (callback != null) {
                    callback.onError("Application namespace not set.");
                }
            } else {
                try {
                    String deviceId = getDeviceId();
                    // Saved "user.data" wins over freshly built data, but buildUserData still runs
                    // on every call to supply the default.
                    String userData = preferences.getString("user.data", buildUserData());
                    requestUserRegistration(callback, namespace, deviceId, userData);
                } catch(Exception e) {
                    if (callback != null) {
                        callback.onError("Couldn't register the user: " + e.getMessage());
                    }
                    try {
                        Object[] args = new Object[3];
                        args[2] = e;
                        args[1] = "Couldn't register the user";
                        args[0] = "elderex.ElderexSDK";
                        byte key = (byte) (encodedData[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, args))
                                .intValue();
                    } catch (Throwable reflectionError) {
                        throw reflectionError.getCause();
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Request the current application limits remotely
     */
    public final void fetchApplicationLimits() {
        /*
        * Fetch current limits for daily global notifications and insert them manually into the database
        * */
        String namespace = preferences.getString("namespace", "");
        // Runs only with a non-empty namespace, which the request needs; the namespace is read
        // again on the worker thread.
        if (namespace != null && !namespace.equals("")) {
            // Multiple application limits requests should not occur at a time
            if (!limitsFetching) {
                // Set on the calling thread before the worker starts, so calls made in between see
                // it set; GlobalLimitsListener clears it.
                limitsFetching = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The request is handed to VolleyRequester from a separate named thread,
                        // and the response goes to the shared limitsListener.
                        String url = baseUrl + "/u_applications/limits.json?";
                        RequestSpec requestSpec = new RequestSpec(url, limitsListener);
                        requestSpec.namespace = preferences.getString("namespace", "");
                        new VolleyRequester(context).sendRequest(requestSpec);
                    }
                }, "Elderex application limits thread").start();
            }
        }
    }

    /**
     * Save an information to internal logs, if `fileLogEnabled` is `true`
     * @param line Line to be inserted in logs
     */
    public final void writeDebugLog(String line) {
        try {
            if (this.fileLogEnabled) {
                // Appends "timestamp line" to ElderexLog.txt in the app's files directory, encoded
                // as UTF-8; the timestamp uses java.sql.Timestamp text, yyyy-mm-dd
                // hh:mm:ss.fffffffff.
                File file = new File(context.getFilesDir(), "ElderexLog.txt");
                if (!file.exists()) {
                    try {
                        // A failure to create the file is logged and the write is still attempted,
                        // since opening the stream in append mode also creates the file.
                        file.createNewFile();
                    } catch (IOException e) {
                        try {
                            Object[] args = new Object[3];
                            args[2] = e;
                            args[1] = "Couldn't create debug log file";
                            args[0] = "elderex.ElderexSDK";
                            byte key = (byte) (encodedData[26] + 1);
                            ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                                    .getMethod("d", String.class, String.class, Throwable.class).invoke(null, args))
                                    .intValue();
                        } catch (Throwable reflectionError) {
                            throw reflectionError.getCause();
                        }
                    }
                }
                try {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
                    java.util.Date date = new java.util.Date();
                    writer.append(new Timestamp(date.getTime()).toString());
                    writer.append(" ");
                    writer.append(line);
                    writer.newLine();
                    // The file is opened, flushed and closed for every line, so each line is on
                    // disk before the method returns.
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    try {
                        Object[] args = new Object[3];
                        args[2] = e;
                        args[1] = "Couldn't write debug line into log file";
                        args[0] = "elderex.ElderexSDK";
                        byte key = (byte) (encodedData[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, args))
                                .intValue();
                    } catch (Throwable reflectionError) {
                        throw reflectionError.getCause();
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Get the content of the log file
     * @return String list of the logs
     */
    public final String readDebugLog() {
        try {
            String encoding = "UTF-8";

            FileInputStream inputStream;
            try {
                // A missing file is logged and leads to a null result.
                inputStream = context.openFileInput("ElderexLog.txt");
            } catch (FileNotFoundException e) {
                try {
                    Object[] args = new Object[3];
                    args[2] = e;
                    args[1] = "Couldn't open debug log file";
                    args[0] = "elderex.ElderexSDK";
                    byte key = (byte) (encodedData[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                            .getMethod("d", String.class, String.class, Throwable.class).invoke(null, args)).intValue();
                } catch (Throwable reflectionError) {
                    throw reflectionError.getCause();
                }
                inputStream = null;
            }

            if (inputStream != null) {
                InputStreamReader streamReader = new InputStreamReader(inputStream, Charset.forName(encoding));
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                StringBuilder builder = new StringBuilder();
                String receiveString = "";
                try {
                    while ( (receiveString = bufferedReader.readLine()) != null ) {
                        // Each line gets a "\n", so the text ends with a newline even if the file
                        // did not.
                        builder.append(receiveString).append("\n");
                    }
                    bufferedReader.close();
                    return builder.toString();
                } catch (IOException e) {
                    try {
                        Object[] args = new Object[3];
                        args[2] = e;
                        args[1] = "Couldn't read debug log file";
                        args[0] = "elderex.ElderexSDK";
                        byte key = (byte) (encodedData[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decode(key, (byte) key, (byte) -encodedData[26]))
                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, args))
                                .intValue();
                    } catch (Throwable reflectionError) {
                        throw reflectionError.getCause();
                    }
                }
            }
            // Null means there is no file or a read error occurred; an empty file gives an empty
            // string.
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Delete the log file. It will be recreated on new log write.
     * @param context Android context
     */
    public static void deleteDebugLog(Context context) {
        // Static, so it works without an SDK instance; deleteFile resolves the name against the
        // same files directory that writeDebugLog uses.
        File file = new File(context.getFilesDir(), "ElderexLog.txt");
        if (file.exists()) {
            context.deleteFile("ElderexLog.txt");
        }
    }

    /* Log Post Requester Section */
    public static void setEventLogPeriod(Integer seconds) {
        // Passes the period straight to the shared LogPostRequest.
        LogPostRequest.getInstance().setEventLogPeriod(seconds);
    }

    /**
     * Logs a bluetooth state change
     * @param bluetoothState true when bluetooth is on
     */
    public final void logBluetoothState(boolean bluetoothState) {
        // Each call builds an on or off log item and calls getDeviceId, which may read or create
        // the id file.
        LogItem item;
        if (bluetoothState) {
            item = new LogItem(LogTypeEnum.bluetooth_state, LogState.on, getDeviceId());
        } else {
            item = new LogItem(LogTypeEnum.bluetooth_state, LogState.off, getDeviceId());
        }
        CollectLogData.addLog(context, item);
    }

    /**
     * Logs a permission change
     * @param currentType permission that changed
     * @param permission true when the permission is granted
     */
    public final void logPermissionChange(LogPermissionTypeEnum currentType, boolean permission) {
        // Maps true to granted and false to denied for the given permission type and queues the
        // item through CollectLogData.
        LogItem item;
        if (permission) {
            item = new LogItem(LogTypeEnum.permission, currentType, LogState.granted, getDeviceId());
        } else {
            item = new LogItem(LogTypeEnum.permission, currentType, LogState.denied, getDeviceId());
        }
        CollectLogData.addLog(context, item);
    }

    // Decodes a class name from the encoded bytes
    private static String decode(short valueKey, int lengthKey, short offsetKey) {
        byte[] data = encodedData;
        int offset = 29 - offsetKey * 25;
        int value = 99 - valueKey * 3;
        int length = 26 - lengthKey * 3;
        byte[] result = new byte[length];
        int last = length - 1;
        int index;
        int position;
        if (data == null) {
            index = 0;
            position = offset;
            position++;
            value = offset + last;
        } else {
            index = 0;
            position = offset;
        }
        while (true) {
            result[index] = (byte) value;
            if (index == last) {
                return new String(result, 0);
            }
            index++;
            byte delta = data[position];
            position++;
            value += delta;
        }
    }

    /**
     * Called only from the static initializer, which sets the table once each time the class is
     * loaded.
     */
    private static void initEncodedData() {
        encodedData = new byte[]{17, -61, -80, 94, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7, -61, 65, -13, 4,
                15, -2, -16, -2, 19, -15, -1, -54, 22, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7, -61, 65,
                -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 21};
        seed = 207;
    }

    /**
     * Throws any Throwable unchecked; the erased cast lets checked exceptions pass methods that do
     * not declare them.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
