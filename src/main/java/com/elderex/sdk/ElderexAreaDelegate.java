package com.elderex.sdk;

import android.location.Location;

import java.net.URL;

public interface ElderexAreaDelegate {

    /**
     * Status codes passed to statusChanged; keep the values unchanged, callers compare against
     * these ints.
     */
    public static final int SERVICE_UNAVAILABLE = 0;
    public static final int SERVICE_STARTED = 1;
    public static final int SERVICE_STOPPED = 2;
    public static final int SERVICE_STARTING = 3;

    /**
     * Decides whether the user should be notified locally about the given event.
     * @param event
     * @return true if the user should be notified
     */
    public boolean shouldNotifyUserForEvent(ElderexEvent event);

    /**
     * Called when the device enters a monitored area.
     * @param area
     */
    public void areaEntered(ElderexArea area);

    /**
     * Called when the device exits a monitored area.
     * @param area
     */
    public void areaExited(ElderexArea area);

    /**
     * Called to notify the user about the given event.
     * @param event
     */
    public void notifyUserForEvent(ElderexEvent event);

    /**
     * A url is sent from the delegate to notify a server.
     * @param url the url to send
     * @return true if the server notification has been successfully sent
     */
    public boolean notifyServer(URL url);

    /**
     * Called when the user picks an action on a notification; actionToken tells which action was
     * chosen.
     */
    public void notificationActionTriggeredForEvent(ElderexEvent event, String actionToken);

    /**
     * Called when the service status changes (one of the SERVICE_* values).
     */
    public boolean statusChanged(int status);

    /**
     * Called when the position of the device changes.
     *
     * @param location
     */
    public void positionChanged(Location location);

    /**
     * Called when a rule matches for the event, whether or not the user is then notified.
     */
    public void ruleFiredForEvent(ElderexEvent event);

}
