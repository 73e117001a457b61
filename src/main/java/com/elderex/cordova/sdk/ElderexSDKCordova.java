/*
 * Cordova plugin that starts and stops Elderex beacon monitoring and relays entry-event payload
 * types to JavaScript. execute dispatches each action, and registerCallback must come first
 * because receivePayload and repeatPayloads send through that kept callback. start requests fine
 * location permission when it is missing and continues in onRequestPermissionResult. Two
 * collections track types: map holds types already delivered or blocked, and payloads holds every
 * type the delegate asked about, which is re-sent on each resume. setIsLogin replaces both
 * collections.
 */
package com.elderex.cordova.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexGeofenceManager;
import com.elderex.sdk.ElderexSDK;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ElderexSDKCordova extends CordovaPlugin {
    public static final String TAG = "ElderexSDKCordova";

    /**
     * Request code that onRequestPermissionResult matches to pick out this plugin's location
     * request.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 555;

    private String namespace;
    /**
     * Kept callback from registerCallback, and every payload result is sent with keepCallback so
     * JavaScript keeps receiving on it.
     */
    private CallbackContext callback;
    /**
     * Callback of a start that waits for the permission answer, completed by the repeated start or
     * by the error on refusal.
     */
    private CallbackContext startCallback;

    /**
     * Read by ElderexDelegate, and while false no user notification is shown.
     */
    public boolean isLogin = false;
    /**
     * A type mapped to true is suppressed, for example after setBlockedPayload("x")
     * shouldNotify("x") returns false.
     */
    public Map<String, Boolean> map = new HashMap<String, Boolean>();
    /**
     * TreeSet, so replay is sorted and without duplicates, for example adds of "b", "a", "b"
     * replay as "a", "b".
     */
    public Set<String> payloads = new TreeSet<String>();

    private boolean foreground = false;

    @Override
    public void onDestroy() {
        foreground = false;
    }

    @Override
    public void onStart() {
        foreground = true;
    }

    @Override
    public void onStop() {
        foreground = false;
    }

    @Override
    public void onPause(boolean multitasking) {
        foreground = false;
    }

    @Override
    public void onResume(boolean multitasking) {
        // Each resume re-sends every type queried since the last setIsLogin.
        repeatPayloads();
        foreground = true;
    }

    @Override
    public void pluginInitialize() {

    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Results for other request codes are ignored here.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            Log.i (TAG,  "Received response for Camera permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location permission has been granted, monitoring can be started

                start(startCallback);
            } else {
                Log.i(TAG, "Location permission was NOT granted.");
                // On refusal the start fails, and a dialog is shown.
                startCallback.error("Location permission was NOT granted");
                final AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
                builder.setTitle("Location Permission NOT granted");
                builder.setMessage("We will only use your location information to help us improve your gaming experience.");
                builder.setPositiveButton(android.R.string.ok, null);
                // Dismissing does nothing more, because the start has already failed.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Either shows a rationale dialog whose dismissal makes the request, or requests at once, and
     * in both cases the answer arrives in onRequestPermissionResult.
     */
    private void requestLocationPermission() {
        Log.i (TAG,  "Location Permission has NOT been granted. Requesting permission.");

        Activity activity = cordova.getActivity();
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            Log.i(TAG, "Displaying Location permission rationale to provide additional context.");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("This app needs location access");
            builder.setMessage("Please grant location access so this app can detect beacons.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Because the request waits for dismissal, the user reads the rationale before
                    // the system prompt appears.
                    cordova.requestPermission(ElderexSDKCordova.this, LOCATION_PERMISSION_REQUEST, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            });
            builder.show();
        } else {

            // Location permission has not been granted yet. Request it directly.
            cordova.requestPermission(this, LOCATION_PERMISSION_REQUEST, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Marks the type as delivered, then sends it to JavaScript, for example after
     * receivePayload("promo") shouldNotify("promo") returns false until setIsLogin replaces map.
     */
    public void receivePayload(String payload){
        map.put(payload, true);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, payload);
        pluginResult.setKeepCallback(true);
        callback.sendPluginResult(pluginResult);
    }

    /**
     * payloads is not cleared here, so the same types are sent again on every resume until
     * setIsLogin.
     */
    private void repeatPayloads(){
        for(String s : payloads){
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, s);
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);
        }
    }

    /**
     * Records the type for replay, then allows the notification when the key is absent or maps to
     * false, and denies it only when it maps to true.
     */
    public boolean shouldNotify(String payload){
        payloads.add(payload);
        return map.get(payload) == null || map.get(payload).booleanValue() == false;
    }

    public boolean getIsLogin(){
        Log.e(TAG, "KUN Execute getIsLogin " + isLogin);
        return isLogin;
    }

    public boolean isForeground(){
        return foreground;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Recognized actions return true before their callbacks complete, while false for unknown
        // actions makes Cordova report an invalid action.
        Log.e(TAG, "KUN execute: action = " + action + " # args = " + args.length());

        // Every action refreshes the instance ElderexReceiver reaches through Bar.
        Bar.getBar().setSelf(this);

        if(action.equals("registerCallback")) {
            // Stored and never completed here, so the same context can receive many payload
            // results.
            callback = callbackContext;
        }else if (action.equals("setAppNamespace")) {
            String namespace = args.getString(0);
            this.setAppNamespace(namespace, callbackContext);
        }else if(action.equals("setIsLogin")){
            // getBoolean throws JSONException when the argument is missing or not boolean, which
            // propagates out of execute.
            boolean loggedIn = args.getBoolean(0);
            this.setIsLogin(loggedIn, callbackContext);
        }
        else if(action.equals("setBlockedPayload")) {
            String payload = args.getString(0);
            this.setBlockedPayload(payload, callbackContext);
        }
        else if (action.equals("start")) {
            this.start(callbackContext);
        }
        else if (action.equals("stop")) {
            this.stop(callbackContext);
        }
        else {
            Log.e(ElderexSDKCordova.TAG, "Unknown action received (action = " + action + ")");
            return false;
        }

        return true;
    }

    private void setAppNamespace(String namespace, CallbackContext callbackContext) {
        Log.d(ElderexSDKCordova.TAG, "setAppNamespace");
        this.namespace = namespace;
        ElderexSDK elderexSDK = getElderexSDK();
        elderexSDK.setNamespace(namespace);
        callbackContext.success();
    }



    /**
     * Without permission this stores the callback and returns, and onRequestPermissionResult calls
     * start again once permission is granted.
     */
    private void start(CallbackContext callbackContext) {
        Log.d(ElderexSDKCordova.TAG, "start");

        // Check if the Location permission has already been granted
        int permissionCheck = ActivityCompat.checkSelfPermission(cordova.getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Location permission is not granted
            startCallback = callbackContext;
            requestLocationPermission();
        } else {
            ElderexSDK elderexSDK = getElderexSDK();
            ElderexBeaconManager beaconManager = elderexSDK.getBeaconManager();
            // Each start builds a new delegate bound to this instance, replacing any earlier
            // delegate.
            ElderexDelegate delegate = new ElderexDelegate(this);
            beaconManager.setAreaDelegate(delegate);
            beaconManager.setEnableAutomaticUserNotificationSending(true);
            // Turns off the SDK's own restart; ElderexReceiver restarts monitoring on service
            // broadcasts instead.
            beaconManager.setAutomaticRestart(false);
            beaconManager.start();
            // Success means monitoring was started, not that any beacon was found.
            callbackContext.success();
        }
    }

    /**
     * Stops each manager only if it exists and reports monitoring, so a stop while idle still
     * succeeds.
     */
    private void stop(CallbackContext callbackContext) {
        Log.d(ElderexSDKCordova.TAG, "stop");

        ElderexSDK elderexSDK = getElderexSDK();
        ElderexGeofenceManager geofenceManager = elderexSDK.getGeofenceManager();
        ElderexBeaconManager beaconManager = elderexSDK.getBeaconManager();

        if (geofenceManager != null && geofenceManager.isMonitoring()) {
            geofenceManager.stop();
        }

        if (beaconManager != null && beaconManager.isMonitoring()) {
            beaconManager.stop();
        }

        callbackContext.success();
    }

    private Context getContext() {
        return this.cordova.getActivity().getApplicationContext();
    }

    /**
     * Uses the same getSharedInstance call as ElderexReceiver, so both configure the beacon
     * manager obtained from it.
     */
    public ElderexSDK getElderexSDK() {
        Context context = this.getContext();
        return ElderexSDK.getSharedInstance(context);
    }

    /**
     * Replacing both collections makes a login or logout forget every delivered, blocked and
     * queried type.
     */
    private void setIsLogin(boolean loggedIn, CallbackContext callbackContext) {
        map = new HashMap<String, Boolean>();
        payloads = new TreeSet<String>();
        Log.d(ElderexSDKCordova.TAG, "KUN Is Login!! " + loggedIn);
        isLogin = loggedIn;
        callbackContext.success();
    }

    /**
     * Suppresses a type without sending it, and the next setIsLogin undoes this, so it must follow
     * setIsLogin to stay in effect.
     */
    private void setBlockedPayload(String payload, CallbackContext callbackContext) {
        map.put(payload, true);
        Log.d(ElderexSDKCordova.TAG, "KUN BLOCKED PAYLOAD:" + payload);
        callbackContext.success();
    }
}
