package com.elderex.sdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.SdkTestSupport;
import com.elderex.sdk.util.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Bluetooth, location-services and network receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private SdkTestSupport support;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        support = new SdkTestSupport();
        // Mode 0 is MODE_PRIVATE; the name must match the file the SDK writes to.
        preferences = support.app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0);
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    /**
     * Gives "" until the SDK has written its log file, so the awaits below keep polling.
     */
    private String logs() {
        try {
            return new String(Files.readAllBytes(new File(support.app.getFilesDir(), "logItems.json").toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Every network info is changed, not only the active one.
     */
    private void online(boolean connected) {
        ConnectivityManager connectivity = support.app.getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    @Test
    public void networkReturnRetriesLimitsAndUserRegistration() throws Exception {
        // The namespace is put into the preferences before the SDK is created.
        preferences.edit().putString("namespace", "demo").commit();
        // Offline from the start, so the user is not registered until connectivity returns.
        online(false);
        ElderexSDK sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        // Bluetooth LE is reported before start is called.
        shadowOf(support.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        sdk.getBeaconManager().start();
        support.runService();
        // The beacon manager's start task registers the network receiver (AreaManager.startMonitoring).
        assertTrue(SdkTestSupport.await(() -> shadowOf(support.app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                .stream().anyMatch(r -> r instanceof NetworkChangeReceiver)));
        String udid = com.elderex.sdk.implementation.ElderexSDK.requireInstance().getDeviceId();
        assertNull(support.server.user(udid));
        online(true);
        support.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Both the registration and the limits fetch must follow the single broadcast.
        assertTrue(SdkTestSupport.await(() -> support.server.user(udid) != null && preferences.getBoolean("GLOBAL_LIMITS_FETCHED", false)));
    }

    @Test
    public void aFullLossOfConnectivityReachesTheNetworkListeners() {
        List<String> calls = new ArrayList<>();
        new Network(support.app).startListeningForNetworkChanges(new Network.NetworkChangeListener() {
            public void networkConnected(NetworkInfo current) {
                calls.add("connected");
            }

            public void networkDisconnected(NetworkInfo last) {
                calls.add("disconnected");
            }
        });
        // A null active network is a full loss: only the disconnect is expected, with no connect.
        shadowOf(support.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        support.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[disconnected]", calls.toString());
    }

    @Test
    public void bluetoothChangesAreStoredAndLogged() {
        ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        // The broadcast carries no state extra; the state comes from the adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        support.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertTrue(SdkTestSupport.await(() -> logs().contains("\"bluetooth_state\"") && logs().contains("\"on\"")));
        assertTrue(preferences.getBoolean("bluetoothEnabled", false));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        support.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertTrue(SdkTestSupport.await(() -> logs().contains("\"off\"")));
        assertFalse(preferences.getBoolean("bluetoothEnabled", true));
    }

    @Test
    public void locationServicesChangeRechecksTheLocationPermission() {
        ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        shadowOf(support.app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // SDK_INT is a static field, so it is restored in finally to keep the faked version from
        // reaching later tests.
        int sdk = Build.VERSION.SDK_INT;
        // The receiver acts below Android 6 only (later, the SDK's hourly check does it).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            support.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            assertTrue(SdkTestSupport.await(() -> logs().contains("permission_location") && logs().contains("granted")));
            assertTrue(preferences.getBoolean("locationServicesPermissionEnabled", false));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
