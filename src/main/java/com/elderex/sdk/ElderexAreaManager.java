package com.elderex.sdk;

import android.location.Location;

import com.elderex.sdk.obfuscated.AreaManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Public front over an AreaManager; every call forwards to it or reads its fields directly, so
 * this class holds no state of its own.
 */
public class ElderexAreaManager {

    private AreaManager implementation;

    /**
     * Protected so only subclasses build it; the implementation must not be null, since every
     * method dereferences it.
     */
    protected ElderexAreaManager(AreaManager managerImplementation) {
        implementation = managerImplementation;
    }

    /**
     * Set a Elderex Area Delegate
     */
    public void setAreaDelegate(ElderexAreaDelegate areaDelegate) {
        // Stored on the implementation, so a delegate set here replaces any set through another
        // wrapper on the same implementation.
        implementation.delegate = areaDelegate;
    }


    /**
     * @return  the current set delegate
     */
    public ElderexAreaDelegate areaDelegate() {
        return implementation.delegate;
    }


    /**
     * Starts monitoring areas.
     * <p/>
     * Returns a boolean : true if start was a success, false if start has failed.
     */
    public boolean start() {
        // Whether monitoring really began can be checked afterwards with isMonitoring().
        return implementation.activate();
    }


    /**
     * Stops monitoring areas.
     */
    public void stop() {
        implementation.stopService();
    }


    /**
     * Checks whether the sdk has been started monitoring areas or not.
     */
    public boolean isMonitoring() {
        return implementation.monitoring;
    }


    /**
     * Enables the elderex sdk to post notifications in the android notification bar.
     */
    public void setEnableAutomaticUserNotificationSending(boolean enable) {
        // Log tag and message are joined into one string, so the tag prefixes the key and YES or
        // NO.
        implementation.sdk.writeDebugLog(new StringBuilder("elderex.ElderexAreaManager")
                .append(String.format("com.elderex.sdk.PREF_AUTO_USER_NOTIFICATION_SENDING_ENABLED: %s",
                enable ? "YES" : "NO")).toString());
        // Saved as a preference, so the choice outlives the process; the getter defaults to true
        // when it was never set.
        implementation.putBooleanPreference("com.elderex.sdk.PREF_AUTO_USER_NOTIFICATION_SENDING_ENABLED", enable);
    }


    /**
     * Checks whether the elderex sdk is allowed to show notifications in the android notification bar.
     */
    public boolean automaticUserNotificationSendingIsEnabled() {
        // Defaults to true: automatic user notifications are on until turned off.
        return implementation.getBooleanPreference("com.elderex.sdk.PREF_AUTO_USER_NOTIFICATION_SENDING_ENABLED", true);
    }


    /**
     * Enables the elderex sdk to post notifications on the server.
     */
    public void setEnableAutomaticServerNotificationSending(boolean enable) {
        implementation.sdk.writeDebugLog(new StringBuilder("elderex.ElderexAreaManager")
                .append(String.format("com.elderex.sdk.PREF_AUTO_SERVER_NOTIFICATION_SENDING_ENABLED: %s",
                enable ? "YES" : "NO")).toString());
        implementation.putBooleanPreference("com.elderex.sdk.PREF_AUTO_SERVER_NOTIFICATION_SENDING_ENABLED", enable);
    }


    /**
     * Checks whether the elderex sdk is allowed to publish notifications to the server or not.
     */
    public boolean automaticServerNotificationSendingIsEnabled() {
        // Defaults to true: automatic server notifications are on until turned off.
        return implementation.getBooleanPreference("com.elderex.sdk.PREF_AUTO_SERVER_NOTIFICATION_SENDING_ENABLED", true);
    }


    /**
     * Enables the logging of your monitoring session processes
     */
    public void setEnableTraceMessageLogging(boolean enable) {
        // Field and preference are both set: the field serves reads now, the preference keeps the
        // value across restarts.
        implementation.traceLogging = enable;
        implementation.putBooleanPreference("traceMessageLoggingIsEnabled", enable);
    }


    /**
     * Checks whether trace message logging is enabled.
     */
    public boolean traceMessageLoggingIsEnabled() {
        // Reads the field, not the saved preference.
        return implementation.traceLogging;
    }


    /**
     * Returns the latest position detected by the manager.
     */
    public Location currentPosition() {
        // May be null until a first position has been received.
        return implementation.lastLocation;
    }


    /**
     * Returns the list of areas.
     */
    public List<ElderexArea> areas() {
        return implementation.getAreas();
    }


    /**
     * Checks whether the given area is monitored.
     *
     * @param area
     */
    public boolean areaIsMonitored(ElderexArea area) {
        return implementation.containsArea(area);
    }

    /**
     * Checks whether the given area is active.
     *
     * @param area
     */
    public boolean areaIsActive(ElderexArea area) {
        return implementation.isAreaActive(area);
    }


    /**
     * Notifies the user about the given event.
     *
     * @param event
     */
    public void notifyUserForEvent(ElderexEvent event) {
        implementation.notifyUser(event);
    }


    /**
     * Returns the last known position.
     */
    public Location getLastKnownPosition() {
        return implementation.getLastKnownLocation();
    }


    /**
     * Add a header param used in the notification's request.
     * Null or empty keys and values are ignored.
     *
     * @param key
     * @param value
     */
    public void addCustomHeaderForServerNotification(String key, String value) {
        // Null or empty key or value is dropped silently; a repeated key overwrites the earlier
        // value.
        if (key != null && !key.equals("") && value != null && !value.equals("")) {
            if (implementation.attributes == null) {
                // The map is created lazily on the first valid header.
                implementation.attributes = new HashMap<>();
            }
            implementation.attributes.put(key, value);
        }
    }


    /**
     * get a map of header for the notification
     */
    public Map<String, String> getCustomHeadersForServerNotification() {
        // Returns the live map, not a copy; null if no header was ever added.
        return implementation.attributes;
    }


    /**
     * Remove all custom header parameters
     */
    public void clearCustomHeadersForServerNotification() {
        // Clears in place, leaving an empty map rather than null.
        if (implementation.attributes != null) {
            implementation.attributes.clear();
        }
    }


    /**
     * Executes the default actions for the given event.
     *
     * @param event
     */
    public void executeDefaultActionsForEvent(ElderexEvent event) throws Throwable {
        // Any Throwable from the implementation reaches the caller unchanged.
        implementation.displayNotification(event);
    }


    /**
     * Reports that the default actions have been executed for the given event.
     *
     * @param event
     */
    public void defaultActionsExecutedForEvent(ElderexEvent event) throws Throwable {
        implementation.logOpenNotification(event);
    }


    /**
     * Returns the number of rules.
     */
    public int getNumberOfRules() {
        return implementation.getAreaCount();
    }


    /**
     * Enables or disables the automatic restart of the sdk.
     *
     * @param enable
     */
    public void setAutomaticRestart(boolean enable) {
        implementation.setAutoRestartEnabled(enable);
    }


    /**
     * Check if automatic restart is enabled
     */
    public boolean automaticRestartEnabled() {
        return implementation.isAutoRestartEnabled();
    }
}
