package com.elderex.cordova.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.elderex.beacon.UBeaconTest;
import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.SdkTestSupport;
import com.elderex.sdk.service.ElderexService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The Cordova host's part, as an app's activity and cordova.js do it: a CordovaWebViewImpl with the
 * SystemWebViewEngine, the plugin registered as config.xml's feature, and exec/poll through the
 * CordovaBridge prompt protocol; plus the backend replacement and the Bluetooth LE scanner.
 */
final class CordovaHost {
    /**
     * Must equal the feature name in the PluginEntry and the service name in every exec.
     */
    static final String SERVICE = "ElderexSDKCordova";
    private static final String ORIGIN = "file:///android_asset/www/index.html";

    final SdkTestSupport support = new SdkTestSupport();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    final CordovaWebViewImpl webView;
    private final int secret;
    private int callbackId;

    CordovaHost() throws Exception {
        // Set before anything reaches the beacon monitor, whose init needs this feature.
        shadowOf(support.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // the SDK the plugin reaches with getSharedInstance(context) talks to the backend replacement
        ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        CordovaPreferences preferences = new CordovaPreferences();
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences));
        // config.xml: <feature name="ElderexSDKCordova"><param name="android-package" value="com.elderex.cordova.sdk.ElderexSDKCordova"/></feature>
        webView.init(cordova, Collections.singletonList(new PluginEntry(SERVICE, ElderexSDKCordova.class.getName(), false)), preferences);
        cordova.onCordovaInit(webView.getPluginManager());
        // plugin.xml's <receiver>, which the Cordova build merges into the app's manifest
        IntentFilter restarts = new IntentFilter(ElderexService.ACTION_SERVICE_RESTARTED);
        restarts.addAction(ElderexService.ACTION_SERVICE_RESTARTED_WITH_EVENT);
        restarts.addAction(ElderexService.ACTION_RESTART_SERVICE);
        support.app.registerReceiver(new ElderexReceiver(), restarts);
        // cordova.js: bridgeSecret = +prompt('', 'gap_init:' + nativeToJsBridgeMode), here POLLING (0)
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    /** What the WebView does with JS prompt(message, defaultValue): the host's chrome client answers it. */
    private String prompt(String message, String defaultValue) {
        WebView view = (WebView) webView.getView();
        // The confirm callback does nothing; the answer is read back from the result itself.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, ORIGIN, message, defaultValue, result);
        return result.getStringResult();
    }

    /** cordova.exec(win, fail, SERVICE, action, args): the messages the host answers at once. */
    List<String> exec(String action, Object... args) {
        // Callback ids count up from 1, so the first exec uses "ElderexSDKCordova1"; the args
        // array travels as the prompt message.
        String ids = new JSONArray(Arrays.asList(secret, SERVICE, action, SERVICE + ++callbackId)).toString();
        return unpack(prompt(new JSONArray(Arrays.asList(args)).toString(), "gap:" + ids));
    }

    /** cordova.js polling for results sent later. */
    List<String> poll() {
        return unpack(prompt("0", "gap_poll:" + secret));
    }

    /** Polls until n later results came, sorted (each rule's action runs on its own thread). */
    List<String> results(int n) {
        List<String> results = new ArrayList<>();
        // addAll is false when a poll returns nothing, which skips the size check until something
        // arrives.
        SdkTestSupport.await(() -> results.addAll(poll()) && results.size() >= n);
        Collections.sort(results);
        return results;
    }

    /** Runs the service the start asked for; true once the beacon manager monitors the fetched areas. */
    boolean monitoring() {
        support.runService();
        ElderexBeaconManager beacons = ElderexSDK.getSharedInstance(support.app).getBeaconManager();
        return SdkTestSupport.await(() -> beacons.isMonitoring() && beacons.areas() != null && !beacons.areas().isEmpty());
    }

    /** Splits the host's packed "length message" answer into messages ("S11 callbackId sText": ok, kept, string). */
    private static List<String> unpack(String packed) {
        List<String> messages = new ArrayList<>();
        // Stops at the end, at null, or at a '*' where a length would start. Example: "3 abc2 de"
        // gives ["abc", "de"].
        for (int i = 0; packed != null && i < packed.length() && packed.charAt(i) != '*'; ) {
            int space = packed.indexOf(' ', i);
            // The length counts the characters after the space; end is the index just past the
            // message.
            int end = space + 1 + Integer.parseInt(packed.substring(i, space));
            messages.add(packed.substring(space + 1, end));
            i = end;
        }
        return messages;
    }

    /** Android's answer to the last permission request, as the user gives it. */
    void answerPermission(boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Granted on the app before the result is delivered, so a permission check inside the
            // plugin's callback sees it.
            shadowOf(support.app).grantPermissions(request.requestedPermissions);
        }
        // One result per requested permission, all the same.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Grants fine location directly, with no request and no callback.
     */
    void grantLocation() {
        shadowOf(support.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Makes a lobby rule (7 or 8, in the server's data copy) fire on entry, its notify_user payload
     * carrying this type, and no notify_server (without a location fix, the notify URL keeps its
     * {lat}/{lng} placeholders and the server's refusal would suppress the notification).
     */
    void entryRule(int rule, String type) throws Exception {
        support.editData(data -> {
            // Rule 7 is the first entry of the first u_beacons beacon's rules_actions, and rule 8
            // the second.
            JsonObject ruleAction = data.getAsJsonObject("namespaces").getAsJsonObject("demo").getAsJsonObject("beacons")
                    .getAsJsonArray("u_beacons").get(0).getAsJsonObject().getAsJsonArray("rules_actions").get(rule - 7).getAsJsonObject();
            ruleAction.getAsJsonObject("rule").addProperty("trigger", "on_entry");
            JsonObject action = ruleAction.getAsJsonObject("action");
            action.remove("notify_server");
            // notify_user holds JSON as a string, so it is parsed, edited and stored back as a
            // string.
            JsonObject notify = JsonParser.parseString(action.get("notify_user").getAsString()).getAsJsonObject();
            notify.getAsJsonObject("payload").addProperty("type", type);
            action.addProperty("notify_user", notify.toString());
        });
    }

    /** The app goes to the background, where fired rules post notifications (in the foreground they open the rule's page). */
    void background() {
        shadowOf(support.app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    /** The titles of the posted notifications. */
    List<String> notifications() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(support.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // A notification without a title adds null.
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    /** The lobby beacon advertises to every running scan for three scan cycles (the first one only enters its region). */
    void advertiseLobby() {
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(UBeaconTest.frame(UBeaconTest.UUID, 100, 1, -59)), -60, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // the scan runs once the beacon manager monitors the areas' region
        SdkTestSupport.await(() -> !scanner.getScanCallbacks().isEmpty());
        for (int cycle = 0; cycle < 3; cycle++) {
            // Every registered callback gets the result, since more than one scan may be running.
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                callback.onScanResult(1, result);
            }
            // Each 1100 ms idle ends one scan cycle, so the three passes give three cycles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
    }

    void close() throws Exception {
        // The WebView and its plugins go first, while the SDK support they use is still open.
        webView.handleDestroy();
        support.close();
        // ElderexReceiver reaches the last plugin through Bar, which outlives the test
        Bar.getBar().setSelf(null);
    }
}
