package com.elderex.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.SdkTestSupport;
import com.elderex.sdk.WebActivity;
import com.elderex.sdk.dto.BeaconsResponse;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexBeaconRegionEvent;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.obfuscated.BeaconsResponseDeserializer;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Notification taps and custom actions reaching ElderexService, and the foreground choice of AreaManager.notifyUser. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {

    private SdkTestSupport support;
    private ElderexSDK sdk;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        support = new SdkTestSupport();
        sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        // The namespace matches the "demo" namespace that event() reads from the example data.
        sdk.setNamespace("demo");
        notifications = support.app.getSystemService(NotificationManager.class);
        // Robolectric reports the app in the foreground; a rule fired in the background posts a notification.
        shadowOf(support.app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    /** An entry event of the example lobby beacon's first rule, with a notification as the beacon manager builds it. */
    private ElderexBeaconRegionEvent event(String payload, String web, String passbook, String deepLink) throws Exception {
        // The "{server}" placeholder in the data gets the running server's URL, so links in the
        // event point at it.
        String data = new String(Files.readAllBytes(support.data)).replace("{server}", support.server.baseUrl());
        String beacons = JsonParser.parseString(data).getAsJsonObject().getAsJsonObject("namespaces")
                .getAsJsonObject("demo").get("beacons").toString();
        // The first beacon of the namespace; its first rule below is the one with id "7".
        ElderexBeaconRegion region = new ElderexBeaconRegion(((BeaconsResponse) new BeaconsResponseDeserializer().deserialize(beacons)).u_beacons.get(0));
        ElderexRule rule = region.mRules.iterator().next();
        // The rule is linked back to its region before the event is built.
        rule.setBeacon(region);
        JSONObject json = new JSONObject(payload);
        // The title is taken from alertTitle and is null when the payload has none.
        return new ElderexBeaconRegionEvent(1, region, rule, null, new ElderexNotification(json.optString("alertTitle", null),
                json, 0, web, passbook, null, deepLink, support.app));
    }

    /** Fires the event through the beacon manager and waits for the posted notification. */
    private Notification post(ElderexBeaconRegionEvent event) {
        sdk.getBeaconManager().notifyUserForEvent(event);
        // Exactly one notification is expected; every test starts with none posted.
        assertTrue(SdkTestSupport.await(() -> shadowOf(notifications).getAllNotifications().size() == 1));
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private String logs() {
        try {
            return new String(Files.readAllBytes(new File(support.app.getFilesDir(), "logItems.json").toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * The pending intent only queues a start of ElderexService; runService hands it over.
     */
    private void tap(android.app.PendingIntent intent) throws Exception {
        intent.send();
        support.runService();
    }

    @Test
    public void tapOnWebPageNotificationOpensWebActivityAndLogsOpenNotif() throws Exception {
        String url = support.server.baseUrl() + "/page";
        // The big icon is the test server's icon.png, so loading it goes through the test server.
        Notification notification = post(event("{\"bigIconUrl\":\"" + support.server.baseUrl() + "/images/icon.png\"}", url, null, null));
        tap(notification.contentIntent);
        Intent started = shadowOf(support.app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("webpage"));
        assertTrue(SdkTestSupport.await(() -> logs().contains("open_notif") && logs().contains("open_url")));
    }

    @Test
    public void tapOnDeepLinkNotificationOpensTheLinkWhenAnAppHandlesIt() throws Exception {
        String link = "shop://offer/12";
        // Without a resolver for the VIEW intent, the link is skipped, as the last test shows.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "com.example.shop";
        handler.activityInfo.name = "Shop";
        shadowOf(support.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), handler);
        tap(post(event("{}", null, null, link)).contentIntent);
        Intent started = shadowOf(support.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
        assertTrue(SdkTestSupport.await(() -> logs().contains("open_notif") && logs().contains("open_deeplink")));
    }

    @Test
    public void tapOnWalletNotificationFetchesTheTicketAndAsksTheWallet() throws Exception {
        // Only the wallet's package name is installed; that is enough for the ticket to be fetched
        // and the broadcast sent.
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.sec.android.wallet";
        shadowOf(support.app.getPackageManager()).installPackage(wallet);
        tap(post(event("{}", null, support.server.baseUrl() + "/wallet/demo-ticket", null)).contentIntent);
        assertTrue(SdkTestSupport.await(() -> shadowOf(support.app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.sec.android.wallet.action.CHECK_TICKET".equals(i.getAction()) && "T123".equals(i.getStringExtra("TICKET_ID")))));
        assertTrue(SdkTestSupport.await(() -> logs().contains("open_notif") && logs().contains("open_pbk")));
    }

    /**
     * One custom action, with identifier "like" and title "Like".
     */
    private static final String ACTIONS = "{\"androidNotificationActions\":[{\"actionIdentifier\":\"like\",\"actionTitle\":\"Like\"}]}";

    @Test
    public void customActionCancelsTheNotificationAndCallsTheDelegate() throws Exception {
        List<Object[]> calls = new ArrayList<>();
        // The proxy records only action calls; every boolean method answers true and all others
        // null, so the delegate interface must have no method returning another primitive type.
        sdk.getBeaconManager().setAreaDelegate((ElderexAreaDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ElderexAreaDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notificationActionTriggeredForEvent")) calls.add(args);
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        Notification notification = post(event(ACTIONS, null, null, null));
        assertEquals("Like", notification.actions[0].title.toString());
        // The cancel and the delegate call both happen within the service handling the action
        // intent.
        tap(notification.actions[0].actionIntent);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(1, calls.size());
        assertEquals("like", calls.get(0)[1]);
        assertEquals("7", ((com.elderex.sdk.ElderexEvent) calls.get(0)[0]).rule().id());
    }

    @Test
    public void customActionWithoutDelegateBroadcastsTheEvent() throws Exception {
        // No delegate is set, so the event goes out as a broadcast instead.
        tap(post(event(ACTIONS, null, null, null)).actions[0].actionIntent);
        Intent broadcast = shadowOf(support.app).getBroadcastIntents().stream()
                .filter(i -> ElderexService.ACTION_SERVICE_RESTARTED_WITH_EVENT.equals(i.getAction())).findFirst().get();
        assertEquals("like", broadcast.getStringExtra("customActionIdentifier"));
        assertTrue(SdkTestSupport.await(() -> logs().contains("open_notif")));
    }

    @Test
    public void inTheForegroundAFiredRuleOpensItsUrlInsteadOfANotification() throws Exception {
        // This foreground entry for the app's package replaces the empty process list set in
        // setUp.
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(support.app.getPackageName(), 1, null);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(support.app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(app));
        sdk.getBeaconManager().notifyUserForEvent(event("{}", "https://example.org/offer", null, null));
        // No await is needed: in the foreground the page activity is started within
        // notifyUserForEvent.
        assertEquals("https://example.org/offer", shadowOf(support.app).getNextStartedActivity().getStringExtra("webpage"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aBigIconThatIsNoImageStillPostsTheNotificationTitledWithTheAppLabel() throws Exception {
        // The wallet URL serves no image, so the icon fails to load and the notification must
        // still be posted.
        Notification notification = post(event("{\"bigIconUrl\":\"" + support.server.baseUrl() + "/wallet/demo-ticket\"}", null, null, null));
        assertEquals(support.app.getApplicationInfo().loadLabel(support.app.getPackageManager()), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anEventWithANotificationWithoutPayloadCrossesAParcel() throws Exception {
        ElderexBeaconRegionEvent event = event("{}", null, null, null);
        // An empty notification: its default title "ELDEREX" and null payload must survive the
        // parcel.
        event.setNotification(new ElderexNotification());
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeParcelable(event, 0);
        // Rewound so that the read starts at the parcelable just written.
        parcel.setDataPosition(0);
        ElderexBeaconRegionEvent read = parcel.readParcelable(ElderexBeaconRegionEvent.class.getClassLoader());
        parcel.recycle();
        assertEquals("ELDEREX", read.notification().title());
        assertNull(read.notification().payload());
    }

    @Test
    public void publicCallsOpenThePageAndSkipDeepLinksAndWalletsNobodyHandles() throws Exception {
        sdk.displayWebPage("https://example.org/");
        assertEquals(WebActivity.class.getName(), shadowOf(support.app).getNextStartedActivity().getComponent().getClassName());
        // Nothing handles the link and the wallet is not installed, so neither call may start or
        // broadcast anything.
        sdk.openDeepLink("shop://offer/12");
        sdk.openSamsungWallet(support.server.baseUrl() + "/wallet/demo-ticket");
        assertNull(shadowOf(support.app).getNextStartedActivity());
        assertTrue(shadowOf(support.app).getBroadcastIntents().isEmpty());
    }
}
