package com.elderex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.implementation.ResetEventCountersRunnable;
import com.elderex.sdk.implementation.StartGeofenceMonitorRunnable;
import com.elderex.sdk.implementation.FetchAdvertisingIdTask;
import com.elderex.sdk.implementation.StartBeaconMonitorRunnable;
import com.elderex.sdk.log.LogPermissionTypeEnum;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;
import com.elderex.sdk.obfuscated.RequestSpec;
import com.elderex.sdk.obfuscated.FetchManager;
import com.elderex.sdk.obfuscated.AreaManager;

import java.net.URL;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main class of the Public API.
 * Allows to create an Elderex SDK instance.
 */
public class ElderexSDK {
    private static ElderexSDK sharedInstance;
    private static com.elderex.sdk.implementation.ElderexSDK implementationInstance;

    // Encoded strings, decoded at runtime by decryptString
    private static final byte[] encodedStrings = new byte[] {18, 84, 36, -83, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
    private static int keyOffset = 33;
    /**
     * Builds a string from the byte table as a running sum: the first byte is 99 + seed*2, and
     * each following byte adds the next table element to it. The output is 26 - lengthSelector*4
     * bytes long, so a lengthSelector of 0 gives 26 bytes. Reading starts one past 3 -
     * offsetSelector*2, so an offsetSelector of 0 reads table indices 4 to 28. That is exactly the
     * 25 additions 26 bytes need, and exactly the end of the 29-byte table. Selectors that ask for
     * more bytes or start later run past the table and throw.
     */
    private static String decryptString(byte seed, int lengthSelector, int offsetSelector) {

        int _key = 99 + seed*2;
        byte[] _encoded = encodedStrings;
        byte[] resultString = new byte[26 - lengthSelector*4];
        int _size = resultString.length - 1;
        byte[] decoded;
        int _index = 3 - offsetSelector*2;
        int _position;
        if(_encoded == null){
            _position = 0;
            decoded = _encoded;
            _key += _size;
        } else {
            _position = 0;
            decoded = _encoded;
        }
        while(true){
            // The byte is written before the position check, so the last byte is stored without
            // reading another element.
            resultString[_position] = (byte) _key;
            _index++;
            if (_position == _size) {
                break;
            } else {
                byte _elem = decoded[_index];
                _position++;
                _key += _elem;
            }
        }
        // This constructor fills the high byte of each char with 0, so each output char is one
        // byte of the result.
        return new String(resultString, 0);
    }


    /**
     * Allows to determine the SDK version name string.
     *
     * @return SDK version name string
     */
    public static String getVersion() {
        return "2.7.1";
    }

    /**
     * Allows to determine the SDK version code.
     *
     * @return SDK version code
     */
    public static int getVersionCode() {
        return 174;
    }

    /**
     * Allows to get or create an Elderex SDK instance.
     * The application context of the given context is used.
     *
     * @param clientContext An Android context
     * @return An Elderex SDK instance
     */
    public static ElderexSDK getSharedInstance(Context clientContext) {
        return getSharedInstance(clientContext, null);
    }

    /**
     * Allows to get or create an Elderex SDK instance.
     * The application context of the given context is used.
     *
     * @param clientContext An Android context
     * @param overrideBaseURL A custom base URL for the Elderex backend (server URL)
     * @return An Elderex SDK instance
     */
    public static ElderexSDK getSharedInstance(Context clientContext, String overrideBaseURL) {
        // The override URL only takes effect on the call that first creates the implementation.
        // Later calls return the same instance and ignore a different URL.
        if (implementationInstance == null) {
            implementationInstance = com.elderex.sdk.implementation.ElderexSDK.getOrCreateInstance(clientContext.getApplicationContext(),
                    overrideBaseURL);
        }

        if (sharedInstance == null) {
            sharedInstance = new ElderexSDK();
        }

        return sharedInstance;
    }

    /**
     * Removes the receiver and the scheduled callback, and unbinds the service.
     * */
    public void release() throws Throwable {
        com.elderex.sdk.implementation.ElderexSDK implementation = implementationInstance;
        try {
            // Unregistering a receiver that was never registered throws. That is swallowed so the
            // rest of the release still runs.
            implementation.context.unregisterReceiver(implementation.networkChangeReceiver);
        } catch (Exception e) {
            // the receiver was not registered
        }
        implementation.networkChangeReceiver = null;
        if (implementation.handler != null) {
            implementation.handler.removeCallbacks(implementation.periodicResetRunnable);
        }
        try {
            Context context = implementation.context;
            // The log loop is stopped and the flag cleared only when a bind was recorded, so
            // calling release twice does not unbind twice.
            if (implementation.serviceBound) {
                context.unbindService(implementation.serviceConnection);
                LogPostRequest.getInstance().stopLoop(context);
                implementation.serviceBound = false;
            }
        } catch (IllegalArgumentException e) {
            // the service was not bound
        }
    }

    /**
     * Sets the proximity application namespace.
     * When the namespace changes, it is stored and the permission and Bluetooth states are logged again.
     *
     * @param namespace A string identifier for a proximity application
     */
    public void setNamespace(String namespace) {
        com.elderex.sdk.implementation.ElderexSDK implementation = implementationInstance;
        // Namespaces are compared ignoring case, so a change of case alone counts as no change and
        // is not stored.
        implementation.namespaceChanged = !namespace.equalsIgnoreCase(implementation.preferences.getString("namespace", ""));
        if (implementation.namespaceChanged) {
            SharedPreferences.Editor editor = implementation.preferences.edit();
            editor.putString("namespace", namespace);
            editor.putBoolean("GLOBAL_LIMITS_FETCHED", false);
            editor.commit();
            // An empty namespace is stored, but the change hook is only run for a non-empty one.
            if (!namespace.equalsIgnoreCase("")) {
                implementation.fetchApplicationLimits();
            }
            // Location, notification and Bluetooth states are stored and logged again only when
            // the namespace actually changed.
            boolean locationEnabled = implementation.hasLocationPermission();
            SharedPreferences.Editor locationEditor = implementation.preferences.edit();
            locationEditor.putBoolean("locationServicesPermissionEnabled", locationEnabled);
            locationEditor.commit();
            implementation.logPermissionChange(LogPermissionTypeEnum.permission_location, locationEnabled);
            boolean notificationsEnabled = RequestSpec.areNotificationsEnabled(implementation.context);
            SharedPreferences.Editor notificationsEditor = implementation.preferences.edit();
            notificationsEditor.putBoolean("notificationsPermissionEnabled", notificationsEnabled);
            notificationsEditor.commit();
            implementation.logPermissionChange(LogPermissionTypeEnum.permission_notifications, notificationsEnabled);
            // A device without Bluetooth hardware has no default adapter; its Bluetooth counts as off.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean bluetoothEnabled = adapter != null && adapter.isEnabled();
            SharedPreferences.Editor bluetoothEditor = implementation.preferences.edit();
            bluetoothEditor.putBoolean("bluetoothEnabled", bluetoothEnabled);
            bluetoothEditor.commit();
            implementation.logBluetoothState(bluetoothEnabled);
        }
        AreaManager beaconAreaManager = implementation.getBeaconManager();
        // Managers are updated on every call. The changed flag lets them tell a repeat call from a
        // real switch. Managers that are missing or inactive are skipped.
        if (beaconAreaManager != null && !beaconAreaManager.inactive) {
            beaconAreaManager.changeNamespace(namespace, implementation.namespaceChanged);
        }
        AreaManager geofenceAreaManager = implementation.getGeofenceManager();
        if (geofenceAreaManager != null && !geofenceAreaManager.inactive) {
            geofenceAreaManager.changeNamespace(namespace, implementation.namespaceChanged);
        }
        // The log endpoint contains the namespace, so it is rebuilt on every call, including one
        // with an empty namespace.
        String logUrl = implementation.baseUrl + "/u_applications/" + namespace + "/log_multi";
        LogPostRequest.getInstance().setNamespace(namespace);
        LogPostRequest.getInstance().setBaseServerUrl(logUrl);
        // User information is sent on every call, even when the namespace did not change.
        implementation.registerUser(null);
    }

    /**
     * Allows to determine the proximity application namespace.
     *
     * @return The current proximity application namespace
     */
    public String namespace() {
        return implementationInstance.preferences.getString("namespace", "");
    }

    /**
     * Enables or disables the SDK File Log feature.
     * This is for debugging purpose. The setting is stored.
     *
     * @param enabled
     *  true if SDK File Log is enabled, false otherwise
     */
    public void setFileLogEnabled(boolean enabled) {
        com.elderex.sdk.implementation.ElderexSDK implementation = implementationInstance;
        implementation.fileLogEnabled = enabled;
        SharedPreferences.Editor editor = implementation.preferences.edit();
        editor.putBoolean("FileLogEnabled", enabled);
        editor.commit();
    }

    /**
     * Allows to retrieve SDK File Log content.
     * @return A string including the SDK File Log content
     */
    public String debugFileContent() {
        return implementationInstance.readDebugLog();
    }

    /**
     * Allows to clear the SDK File Log completely.
     * @param context Android context to use
     */
    public void clearDebugFile(Context context) {
        com.elderex.sdk.implementation.ElderexSDK.deleteDebugLog(context);
    }

    /**
     * Has no effect.
     * @param disabled ignored
     */
    public void setWifiBleFixDisabled(boolean disabled) {
    }

    /**
     * Sets the region exit minimum delay.
     * @param value minimum delay
     */
    public void setRegionExitMinDelay(int value) {
        implementationInstance.regionExitMinDelayMinutes = value;
    }

    /**
     * Restart delay in milliseconds
     * @param value delay in milliseconds
     */
    public void setAutoRestartDelayMillis(long value) {
        implementationInstance.autoRestartDelayMillis = value;
    }

    /**
     * Set the event period to aggregate them in a batch before sending.
     * @param eventLogPeriod Period between sending events to the server.
     */
    public void setEventLogPeriod(Integer eventLogPeriod) {
        com.elderex.sdk.implementation.ElderexSDK.setEventLogPeriod(eventLogPeriod);
    }

    /**
     * Reset global counter of events. An SQL error is logged.
     */
    public void resetGlobalCounter() throws Throwable {
        com.elderex.sdk.implementation.ElderexSDK implementation = implementationInstance;
        try {
            GlobalLimitsCounterPersistor.getInstance(implementation.context).resetGlobalCounter();
        } catch (SQLException e) {
            try {
                Object[] logArguments = new Object[3];
                logArguments[2] = e;
                logArguments[1] = "Couldn't reset global counter due to an SQL exception";
                logArguments[0] = "elderex.ElderexSDK";
                // The log class name is built at runtime from the table. Its static d(tag,
                // message, throwable) method is called through reflection.
                byte selector = (byte) (encodedStrings[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decryptString(selector, selector, selector))
                        .getMethod("d", String.class, String.class, Throwable.class)
                        .invoke(null, logArguments)).intValue();
            } catch (Throwable e1) {
                // Reflective invoke wraps an exception thrown by the target, so the cause is
                // rethrown to expose the original error.
                throw e1.getCause();
            }
        }
    }

    /**
     * Reset all counters for events, on a background thread
     */
    public void resetAllEventsCounters() {
        com.elderex.sdk.implementation.ElderexSDK implementation = implementationInstance;
        // Counters are reset off the calling thread. This method returns before the reset
        // finishes.
        new Thread(new ResetEventCountersRunnable(implementation)).start();
    }

    /**
     * Object representing user information, such as their userId, tags and properties
     */
    public ElderexUser userInformation() {
        com.elderex.sdk.implementation.ElderexSDK implementation = implementationInstance;
        return implementation.new User();
    }

    /**
     * Setter method for user information, and sends the user information
     * @param user The user to update; null goes back to the default user
     * @param completedCallback A callback to be executed after the user registration.
     */
    public void setUserInformation(ElderexUser user, ElderexCompletionCallback completedCallback) throws Throwable {
        com.elderex.sdk.implementation.ElderexSDK implementation = implementationInstance;
        if (user == null) {
            String userData = implementation.buildUserData();
            SharedPreferences.Editor editor = implementation.preferences.edit();
            editor.putString("user.data", userData);
            editor.commit();
        } else {
            try {
                JSONObject userData = new JSONObject(implementation.buildUserData());
                // Fields are layered on top of the default user data, so keys not set here keep
                // their default values.
                userData.put("ext_id", user.userId());
                Collection<String> tags = user.tags();
                Map<String, String> properties = user.properties();
                // Tags are copied into the properties object as well, but only when properties
                // exist and are not empty. They are always set at the top level.
                if (properties != null && properties.size() > 0) {
                    JSONObject propertiesData = new JSONObject(properties);
                    propertiesData.put("tags", new JSONArray(tags));
                    userData.put("properties", propertiesData);
                }
                userData.put("tags", new JSONArray(tags));
                String encoded = userData.toString();
                SharedPreferences.Editor editor = implementation.preferences.edit();
                editor.putString("user.data", encoded);
                editor.commit();
            } catch (Exception e) {
                try {
                    Object[] logArguments = new Object[3];
                    logArguments[2] = e;
                    logArguments[1] = "Couldn't encode user information, erasing previous ones (back to default user)";
                    logArguments[0] = "elderex.ElderexSDK";
                    byte selector = (byte) (encodedStrings[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decryptString(selector, selector, selector))
                            .getMethod("d", String.class, String.class, Throwable.class)
                            .invoke(null, logArguments)).intValue();
                } catch (Throwable e1) {
                    // If logging itself fails, the error is rethrown and the fallback to the
                    // default user below is skipped.
                    throw e1.getCause();
                }
                // On an encoding failure, the stored user falls back to the default rather than
                // keeping the previous data.
                String userData = implementation.buildUserData();
                SharedPreferences.Editor editor = implementation.preferences.edit();
                editor.putString("user.data", userData);
                editor.commit();
            }
        }
        // Runs for a null user, for a valid user and after the fallback alike. The callback is
        // passed on in every case.
        implementation.registerUser(completedCallback);
    }

    /**
     * @return the {@link com.elderex.sdk.ElderexGeofenceManager}
     */
    public ElderexGeofenceManager getGeofenceManager() {
        return ElderexGeofenceManager.getInstance(implementationInstance.getGeofenceManager());
    }

    /**
     * @return the {@link com.elderex.sdk.ElderexBeaconManager}
     */
    public ElderexBeaconManager getBeaconManager() {
        return ElderexBeaconManager.getInstance(implementationInstance.getBeaconManager());
    }

    /**
     * Display a web page
     * @param webpage
     */
    public void displayWebPage(URL webpage) {
        implementationInstance.displayWebPage(webpage.toString());
    }

    /**
     * Display a web page
     * @param webpage
     */
    public void displayWebPage(String webpage) {
        implementationInstance.displayWebPage(webpage);
    }

    /**
     * Open a Samsung Wallet object
     * @param walletUrl
     */
    public void openSamsungWallet(URL walletUrl) {
        implementationInstance.openSamsungWallet(walletUrl.toString());
    }

    /**
     * Open a Samsung Wallet object
     * @param walletUrl
     */
    public void openSamsungWallet(String walletUrl) {
        implementationInstance.openSamsungWallet(walletUrl);
    }

    /**
     * Open a Deep Link
     * @param deepLink
     */
    public void openDeepLink(URL deepLink) {
        implementationInstance.openDeepLink(deepLink.toString());
    }

    /**
     * Open a Deep Link
     * @param deepLink
     */
    public void openDeepLink(String deepLink) {
        implementationInstance.openDeepLink(deepLink);
    }

    /**
     * Date of the next fetch
     * @return Date value
     */
    public Date nextFetchTime() {
        // Returns a new object, so a caller that changes the returned date does not change the
        // stored fetch time.
        return new java.sql.Date(implementationInstance.nextFetchTime.getTime());
    }

    /**
     * Set date of the next fetch
     * @param nextFetchTime Date value to set
     */
    public void setNextFetchTime(Date nextFetchTime) {
        com.elderex.sdk.implementation.ElderexSDK implementation = implementationInstance;
        implementation.nextFetchTime = new java.sql.Date(nextFetchTime.getTime());
        String value = implementation.iso8601Format.format(nextFetchTime);
        SharedPreferences.Editor editor = implementation.preferences.edit();
        editor.putString("nextFetchTime", value);
        editor.commit();
    }

    /**
     * Fetch period (in seconds)
     * @return fetch period
     */
    public int fetchPeriodSeconds() {
        return implementationInstance.fetchPeriodSeconds;
    }

    /**
     * Set fetch period (in seconds); values that are not positive are ignored
     * @param seconds value to set in seconds
     */
    public void setFetchPeriodSeconds(int seconds) {
        com.elderex.sdk.implementation.ElderexSDK implementation = implementationInstance;
        // Zero and negative periods are dropped without any effect. Nothing is stored or
        // rescheduled.
        if (seconds > 0) {
            implementation.fetchPeriodSeconds = seconds;
            SharedPreferences.Editor editor = implementation.preferences.edit();
            editor.putInt("fetchPeriodSeconds", seconds);
            editor.commit();
            if (implementation.beaconManager != null) {
                implementation.beaconManager.getMonitor().wakeUp();
            }
            if (implementation.geofenceManager != null) {
                implementation.geofenceManager.getMonitor().wakeUp();
            }
        }
    }

    /**
     * Force fetch Areas from the server
     */
    public void fetchAreas() {
        com.elderex.sdk.implementation.ElderexSDK implementation = implementationInstance;
        if (implementation.beaconManager != null) {
            FetchManager fetchManager = implementation.beaconManager.getMonitor();
            // The force flag is set before rescheduling so the rescheduled fetch sees it. The
            // primary and secondary sources are handled independently.
            fetchManager.forceFetch = true;
            fetchManager.wakeUp();
            new Thread(new StartBeaconMonitorRunnable(implementation)).start();
        }
        if (implementation.geofenceManager != null) {
            FetchManager fetchManager = implementation.geofenceManager.getMonitor();
            fetchManager.forceFetch = true;
            fetchManager.wakeUp();
            new Thread(new StartGeofenceMonitorRunnable(implementation)).start();
        }
    }

    /**
     * Set the flag to collect the advertising ID.
     * Enabling it when it was disabled starts the collection task.
     * @param enable 'true' to enable, 'false' to disable. Default : 'false'.
     */
    public void enableAdvertisingIdCollection(boolean enable) {
        com.elderex.sdk.implementation.ElderexSDK implementation = implementationInstance;
        // The previous value is read before it is overwritten, so the collection task starts only
        // on a change from disabled to enabled. Enabling twice does not start it twice.
        boolean wasEnabled = implementation.preferences.getBoolean("advertising_tracking_mode_enabled", false);
        SharedPreferences.Editor editor = implementation.preferences.edit();
        editor.putBoolean("advertising_tracking_mode_enabled", enable);
        editor.commit();
        if (enable && !wasEnabled) {
            new FetchAdvertisingIdTask(implementation).execute(new Void[0]);
        }
    }
}
