package sdk.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import androidx.test.core.app.ApplicationProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class PushJobsTest {
    private Application app;
    private BackendStandIn backend;

    @Before
    public void setUp() {
        TestSdk.reset();
        app = ApplicationProvider.getApplicationContext();
        backend = BackendStandIn.start(0);
        // The static flag is turned off for every test, and only the tests that exercise
        // redirection checks turn it back on.
        PushHandler.useAdditionalIntentRedirectionChecks = false;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void init() {
        CoreProxy.init(TestSdk.config(app, backend.url()));
        // Tests that call init expect the SDK to report itself initialised straight away.
        assertTrue(CoreProxy.isInitialized());
    }

    /**
     * A null id leaves out the "id" key, so the SDK has to build one. The buttons JSON gives each
     * button a title "t" and a link "l".
     */
    private static Map<String, String> message(String id) {
        Map<String, String> data = new HashMap<>();
        if (id != null) data.put("id", id);
        data.put("title", "Offer");
        data.put("message", "Ten percent off today");
        data.put("link", "https://example.org/offer");
        data.put("buttons", "[{\"t\":\"One\",\"l\":\"https://example.org/one\"},{\"t\":\"Two\",\"l\":\"https://example.org/two\"}]");
        return data;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    /** Flushes the event queue and waits for the backend to get an event with this name; its eventData. */
    private JSONObject awaitEvent(String key, String id) {
        CoreInternal.sharedInstance().sendEventsForced();
        // await returns the first matching request, or null if none comes within 10 s, which the
        // assertion turns into a failure.
        BackendStandIn.Request request = backend.await(r -> eventIn(r, key, id) != null, 10_000);
        assertNotNull("no " + key + " event for " + id + " reached the backend", request);
        // The matching data is extracted again because await returns only the request.
        return eventIn(request, key, id);
    }

    /**
     * Returns null for requests to other paths, for data that does not parse, and when no event
     * matches both key and id, so await keeps waiting.
     */
    private static JSONObject eventIn(BackendStandIn.Request request, String key, String id) {
        try {
            if (!request.path.endsWith("/api/sdk/events")) return null;
            JSONArray events = new JSONArray(request.params().get("data"));
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                JSONObject data = event.optJSONObject("eventData");
                if (key.equals(event.optString("eventName")) && data != null && id.equals(data.optString("i"))) {
                    return data;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Carries the intent through a Parcel, as happens between the system and the app. */
    private static Intent throughParcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // The read position is reset to the start, or createFromParcel would read past the
            // written data.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // The Parcel is recycled in finally, so it is returned even if reading fails.
            parcel.recycle();
        }
    }

    private Intent tap(PendingIntent pendingIntent) {
        // Only create is run on the trampoline, and the result is whatever activity it started, or
        // null if it started none.
        Intent intent = throughParcel(shadowOf(pendingIntent).getSavedIntent());
        Robolectric.buildActivity(PushTrampolineActivity.class, intent).create();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void displayShowsOneNotificationWithTwoActionsOnceAndRecordsDelivery() {
        init();
        // displayMessage returns true when it shows the message.
        assertTrue(CoreProxy.displayMessage(app, message("m1"), "offers", NotificationManager.IMPORTANCE_DEFAULT, null));

        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(2, shown.get(0).actions.length);
        assertEquals("Two", shown.get(0).actions[1].title.toString());
        assertEquals("offers", shown.get(0).getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("offers"));
        // Displaying also records the channel as the latest push channel in SharedPref.
        assertEquals("offers", SharedPref.getLatestPushChannel(app));
        awaitEvent(ModulePush.PUSH_DELIVERY_EVENT_KEY, "m1");

        // A second display with the same id returns false and adds no notification.
        assertFalse(CoreProxy.displayMessage(app, message("m1"), "offers", NotificationManager.IMPORTANCE_DEFAULT, null));
        assertEquals(1, notifications().getAllNotifications().size());
    }

    @Test
    public void trackingIdWithoutIdIsShownUnderABuiltId() {
        init();
        Map<String, String> data = message(null);
        data.put("trackingId", "campaign-7");
        assertTrue(CoreProxy.displayMessage(app, data, "offers", NotificationManager.IMPORTANCE_DEFAULT, null));

        // displayMessage writes the id it builds back into the same map, which lets the test look
        // it up.
        String builtId = data.get("id");
        assertNotNull(builtId);
        assertNotNull(notifications().getNotification(PushHandler.notificationId(builtId)));
        // A repeat with the same map is refused, because the built id is now present.
        assertFalse(CoreProxy.displayMessage(app, data, "offers", NotificationManager.IMPORTANCE_DEFAULT, null));
    }

    @Test
    public void inAppPayloadUpdatesInAppMessagesWithoutNotification() {
        init();
        Map<String, String> data = new HashMap<>();
        data.put("pushType", "IN_APP");
        data.put("messages", "[{\"id\":\"iam-1\",\"showCount\":2}]");
        assertTrue(CoreProxy.displayMessage(app, data, "offers", NotificationManager.IMPORTANCE_DEFAULT, null));

        // An IN_APP payload updates the stored messages and posts no notification.
        assertEquals(0, notifications().getAllNotifications().size());
        CoreInternal core = CoreInternal.sharedInstance();
        // Messages are stored under the user id when there is one, otherwise under the device id.
        String owner = core.getUserId() != null ? core.getUserId() : core.getDeviceID();
        assertTrue(core.config_.sharedPref.getIAMessages(owner).containsKey("iam-1"));
    }

    @Test
    public void tappingSecondButtonAcrossAParcelRecordsClickAndOpensItsLink() {
        init();
        // The checks are on here, and a button link to an external https page is still opened.
        PushHandler.useAdditionalIntentRedirectionChecks = true;
        CoreProxy.displayMessage(app, message("m2"), "offers", NotificationManager.IMPORTANCE_DEFAULT, null);
        Notification notification = notifications().getAllNotifications().get(0);

        Intent opened = tap(notification.actions[1].actionIntent);

        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/two"), opened.getData());
        // "b" records what was tapped: "0" for the body, and a 1-based index for buttons, so the
        // second button gives "2".
        assertEquals("2", awaitEvent(ModulePush.PUSH_CLICK_EVENT_KEY, "m2").optString("b"));
    }

    @Test
    public void buttonOfOneMessageIsNotTakenOverByTheBodyOfTheNext() {
        init();
        // Ids whose notification ids are consecutive: the first's button and the next's body share a request code.
        String one = "c5c1e14956be", next = "1d503f8a73bb";
        assertEquals(PushHandler.notificationId(one) + 1, PushHandler.notificationId(next));
        CoreProxy.displayMessage(app, message(one), "offers", NotificationManager.IMPORTANCE_DEFAULT, null);
        CoreProxy.displayMessage(app, message(next), "offers", NotificationManager.IMPORTANCE_DEFAULT, null);
        Notification first = notifications().getNotification(PushHandler.notificationId(one));

        // The first button of the first message still opens its own link, "one", and not the next
        // message's body.
        assertEquals(Uri.parse("https://example.org/one"), tap(first.actions[0].actionIntent).getData());
        assertEquals("1", awaitEvent(ModulePush.PUSH_CLICK_EVENT_KEY, one).optString("b"));
    }

    @Test
    public void timerMessageCountsDownStaysAndTimesOut() {
        init();
        Map<String, String> data = message("t1");
        data.put("type", "TIMER");
        data.put("sticky", "true");
        data.put("dismissLabel", "Close");
        // A DURATION countdown of 60000 ms starting from the moment of display.
        data.put("timerTemplate", "{\"countDownType\":\"DURATION\",\"duration\":\"60000\"}");
        long before = System.currentTimeMillis();
        assertTrue(CoreProxy.displayMessage(app, data, "offers", NotificationManager.IMPORTANCE_DEFAULT, null));

        Notification notification = notifications().getAllNotifications().get(0);
        // when is set 60 s after display, so it lies between before + 60 s and now + 60 s.
        assertTrue(notification.when >= before + 60_000 && notification.when <= System.currentTimeMillis() + 60_000);
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertTrue(notification.getTimeoutAfter() > 0 && notification.getTimeoutAfter() <= 60_000);
        // sticky "true" makes the notification ongoing.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Three actions, one more than the two buttons in the data.
        assertEquals(3, notification.actions.length);
    }

    @Test
    public void redirectionChecksStartNoIntentLeavingTheApp() {
        init();
        PushHandler.useAdditionalIntentRedirectionChecks = true;
        Map<String, String> data = message("m3");
        // With no link, the tap can only follow the intent passed to displayMessage, which names a
        // component in another package.
        data.remove("link");
        Intent foreign = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x"))
                .setClassName("com.other.app", "com.other.app.Secret");
        CoreProxy.displayMessage(app, data, "offers", NotificationManager.IMPORTANCE_DEFAULT, foreign);

        // The checks start nothing for that intent, yet the click is still recorded below.
        assertNull(tap(notifications().getAllNotifications().get(0).contentIntent));
        awaitEvent(ModulePush.PUSH_CLICK_EVENT_KEY, "m3");
    }

    @Test
    public void tapBeforeInitIsCachedAndSentAfterInit() {
        // No init here, so display, tap and the custom-channel delivery all happen before the SDK
        // is initialised.
        Map<String, String> data = message("m4");
        data.remove("link");
        assertTrue(CoreProxy.displayMessage(app, data, "offers", NotificationManager.IMPORTANCE_DEFAULT, null));
        SharedPref.cacheCustomChannelDelivery("token-0", 1L, app);

        Intent opened = tap(notifications().getAllNotifications().get(0).contentIntent);
        // Without a link, the tap opens the app's launch activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), opened.getComponent());

        init();
        // After init the cached click, the delivery and the custom-channel delivery are all sent.
        assertEquals("0", awaitEvent(ModulePush.PUSH_CLICK_EVENT_KEY, "m4").optString("b"));
        awaitEvent(ModulePush.PUSH_DELIVERY_EVENT_KEY, "m4");
        awaitEvent(CustomChannelHandler.CUSTOM_CHANNEL_DELIVERY_EVENT_KEY, "token-0");
        // Sending the cached clicks also empties the cache.
        assertTrue(SharedPref.getCachedClickedEvents(app).isEmpty());
    }

    @Test
    public void dismissCancelsNotificationAndRecordsIt() {
        init();
        CoreProxy.displayMessage(app, message("m5"), "offers", NotificationManager.IMPORTANCE_DEFAULT, null);
        // The delete intent goes through a Parcel and is broadcast, and idling the looper runs its
        // receiver.
        Intent delete = shadowOf(notifications().getAllNotifications().get(0).deleteIntent).getSavedIntent();

        app.sendBroadcast(throughParcel(delete));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications().getAllNotifications().size());
        awaitEvent(ModulePush.PUSH_DISMISSED_EVENT_KEY, "m5");
    }

    @Test
    public void customChannelDeliverySendsGetAndEvent() {
        init();
        CoreProxy.recordCustomChannelDelivery(app, "token-1");

        // A custom-channel delivery makes a GET request with the token as a parameter and also
        // records an event.
        assertNotNull(backend.await(r -> "GET".equals(r.method) && r.path.endsWith("/api/sdk/track/delivered")
                && "token-1".equals(r.params().get("token")), 10_000));
        awaitEvent(CustomChannelHandler.CUSTOM_CHANNEL_DELIVERY_EVENT_KEY, "token-1");
    }

    @Test
    public void installReferrerBroadcastIsReadBack() {
        // Sent without init. Of the encoded parameters, intrack_cid 12 and intrack_cuid ab are
        // kept as campaign_id and campaign_user; utm_source is not kept.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dx%26intrack_cid%3D12%26intrack_cuid%3Dab"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("&campaign_id=12&campaign_user=ab", ReferrerReceiver.getReferrer(app));
    }

    @Test
    public void tokenRefreshKeepsProviderAndRecordsRegistration() {
        init();
        CoreProxy.onTokenRefresh("tok-abc", CoreProxy.MessagingProvider.HMS);

        // The HMS provider is stored as messaging method 2.
        assertEquals(2, CoreProxy.getLastMessagingMethod(app));
        CoreInternal.sharedInstance().sendEventsForced();
        // The registration event is recorded under FCM_REGISTER_EVENT_KEY even though the token
        // comes from HMS.
        assertNotNull(backend.await(r -> r.path.endsWith("/api/sdk/events")
                && r.params().get("data").contains(ModulePush.FCM_REGISTER_EVENT_KEY), 10_000));
    }
}
