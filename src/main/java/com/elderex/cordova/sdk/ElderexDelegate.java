/*
 * Receives area callbacks from the beacon manager and passes entry events to the plugin. For an
 * entry event, ruleFiredForEvent sends the notification payload's "type" to the plugin, which
 * marks that type as delivered. shouldNotifyUserForEvent first checks login, then asks the plugin
 * whether the type is still undelivered. A delivered type therefore suppresses later user
 * notifications until the plugin's collections are reset. The other callbacks only log;
 * statusChanged and notifyServer return true.
 */
package com.elderex.cordova.sdk;

import static com.elderex.cordova.sdk.ElderexSDKCordova.TAG;

import android.location.Location;
import android.util.Log;

import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexEvent;

import java.net.URL;

import org.json.JSONObject;

public class ElderexDelegate implements ElderexAreaDelegate  {
    /**
     * Null when ElderexReceiver builds the delegate before any plugin action has run in this
     * process.
     */
    private ElderexSDKCordova plugin;

    public ElderexDelegate(ElderexSDKCordova plugin) {
        this.plugin = plugin;
    }

    @Override
    public void ruleFiredForEvent(ElderexEvent elderexEvent) {
        Log.i(TAG, "KUN-1");
        // Only entry events carry a notification payload here; its "type" field, or empty string
        // when absent, is what the plugin tracks.
        if(elderexEvent.eventKind() == ElderexEvent.ENTERED) {
            String payload = "";
            JSONObject jso = elderexEvent.notification().payload().optJSONObject("payload");
            if(jso != null) payload = jso.optString("type");
            plugin.receivePayload(payload);
        }
    }

    @Override
    public void notificationActionTriggeredForEvent(ElderexEvent elderexEvent, String actionToken) { Log.i(TAG, "KUN-2"); }

    @Override
    public void areaEntered(ElderexArea elderexArea) { Log.i(TAG, "KUN-3"); }

    @Override
    public void areaExited(ElderexArea elderexArea) { Log.i(TAG, "KUN-4"); }

    @Override
    public boolean statusChanged(int status) { Log.i(TAG, "KUN-6"); return true; }

    @Override
    public void positionChanged(Location location) { Log.i(TAG, "KUN-5"); }

    @Override
    public boolean notifyServer(URL url) {
        Log.i(TAG, "KUN-7");
        return true;
    }

    @Override
    public boolean shouldNotifyUserForEvent(ElderexEvent elderexEvent) {
        Log.e(TAG,"KUN shouldNotifyUserForEvent");

        Log.e(TAG,"KUN " + (plugin != null && plugin.getIsLogin()));
        // While logged out, or before any plugin call after a process restart, no user notification
        // is shown for any event.
        if(plugin == null || !plugin.getIsLogin()) return false;
        // Only entry events are checked against the plugin's delivered and blocked types.
        if(elderexEvent.eventKind() == ElderexEvent.ENTERED){
            String payload = "";
            JSONObject jso = elderexEvent.notification().payload().optJSONObject("payload");
            if(jso != null) payload = jso.optString("type");
            // shouldNotify also adds the type to the plugin's replay set, and a TreeSet keeps only
            // one copy when this line and the next both call it.
            Log.e(TAG, "KUN should notify due to called before:" + plugin.shouldNotify(payload));
            return plugin.shouldNotify(payload);
        }
        // Any event kind other than ENTERED is always notified while logged in.
        return true;
    }

    @Override
    public void notifyUserForEvent(ElderexEvent elderexEvent) {
        Log.i(TAG, "KUN-9");
    }
}
