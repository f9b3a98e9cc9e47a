package sdk.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ir.beltetra.android.sdk.InTrack;
import stubs.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class CoreJobsTest {
    private Application app;
    private BackendStandIn backend;

    @Before
    public void setUp() {
        // Reset before each test, so that init builds a new SDK instead of returning early on one
        // left by a previous test.
        TestSdk.reset();
        app = ApplicationProvider.getApplicationContext();
        // Port 0 is passed in; the tests read the real address back through backend.url().
        backend = BackendStandIn.start(0);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void init(String serverUrl) {
        InTrack.init(TestSdk.config(app, serverUrl));
        assertTrue(InTrack.isInitialized());
    }

    private BackendStandIn.Request await(String path) {
        // Waits up to ten seconds for the first request on the path; assertNotNull turns a missing
        // one into a failure that names the path.
        BackendStandIn.Request request = backend.await(r -> r.path.equals(path), 10_000);
        assertNotNull("nothing reached " + path, request);
        return request;
    }

    /** All events the backend received, by name. */
    private Map<String, JSONObject> sentEvents() throws Exception {
        // A later event with the same name replaces an earlier one, so each name maps to the last
        // one sent.
        Map<String, JSONObject> events = new HashMap<>();
        for (BackendStandIn.Request request : backend.requests()) {
            if (!request.path.equals("/api/sdk/events")) continue;
            // Each events request carries its batch as a JSON array string in the data parameter.
            JSONArray array = new JSONArray(request.params().get("data"));
            for (int i = 0; i < array.length(); i++) {
                events.put(array.getJSONObject(i).getString("eventName"), array.getJSONObject(i));
            }
        }
        return events;
    }

    @Test
    public void typedEventsAreSentWithAChecksumAndTheNamelessOneIsNot() throws Exception {
        init(backend.url());
        Map<String, Object> nested = new HashMap<>();
        nested.put("sku", "A-1");
        Map<String, Object> first = new HashMap<>();
        first.put("text", "hello");
        first.put("count", 3);
        first.put("price", 9.5);
        first.put("paid", true);
        first.put("item", nested);
        Map<String, Object> second = new HashMap<>();
        second.put("big", 5_000_000_000L);
        second.put("paid", false);
        InTrack.recordEvent("purchase", first);
        InTrack.recordEvent("view", second);
        // An empty event name is recorded too; the count of two below shows it never leaves the
        // device.
        InTrack.recordEvent("", second);
        // Sends the queued events now instead of waiting for the SDK's own schedule.
        CoreInternal.sharedInstance().sendEventsForced();

        Map<String, String> params = await("/api/sdk/events").params();
        // The checksum is computed again from the same five parameters, in this order, and must
        // equal the one sent.
        assertEquals(SdkChecksumGeneratorUtil.Companion.checksum(params.get("data"), params.get("timestamp"),
                params.get("deviceId"), params.get("appKey"), params.get("appId")), params.get("checksum"));
        assertEquals(InTrack.getDeviceId(), params.get("deviceId"));
        assertEquals(app.getPackageName(), params.get("appId"));

        JSONArray events = new JSONArray(params.get("data"));
        assertEquals(2, events.length());
        Map<String, JSONObject> byName = sentEvents();
        JSONObject purchase = byName.get("purchase").getJSONObject("eventData");
        assertEquals("hello", purchase.get("text"));
        // The types survive serialisation: 3 stays an Integer, 9.5 a Double, the booleans stay
        // Boolean, and the nested map becomes a JSON object.
        assertEquals(3, purchase.get("count"));
        assertEquals(9.5, purchase.get("price"));
        assertEquals(true, purchase.get("paid"));
        assertEquals("A-1", purchase.getJSONObject("item").get("sku"));
        JSONObject view = byName.get("view").getJSONObject("eventData");
        // 5_000_000_000 is beyond the Integer range, so it is read with getLong.
        assertEquals(5_000_000_000L, view.getLong("big"));
        assertEquals(false, view.get("paid"));
        assertFalse(byName.containsKey(""));
        // A device request is sent as well, and its data names the SDK flavour.
        assertTrue(backend.await(r -> r.path.equals("/api/sdk/device"), 10_000).params().get("data").contains("\"sdkName\":\"java-native-android\""));
    }

    @Test
    public void loginAndLogoutChangeTheUserSeenByTheBackend() throws Exception {
        init(backend.url());
        ir.beltetra.android.sdk.UserDetails user = new ir.beltetra.android.sdk.UserDetails();
        user.userId = "u-42";
        user.firstName = "Sara";
        InTrack.recordLogin(user);

        // Login posts the user's fields as a JSON object in the data parameter.
        JSONObject login = new JSONObject(await("/api/sdk/user/login").params().get("data"));
        assertEquals("u-42", login.get("userId"));
        assertEquals("Sara", login.get("firstName"));
        assertEquals("u-42", InTrack.getUserId());
        // The user id is also written to preferences under this key, not only held in memory.
        assertEquals("u-42", CoreInternal.sharedInstance().config_.sharedPref.getPreference("intrack.user_id"));
        InTrack.recordEvent("after_login");
        CoreInternal.sharedInstance().sendEventsForced();
        await("/api/sdk/events");
        // Events recorded after login carry the user id.
        assertEquals("u-42", sentEvents().get("after_login").get("userId"));

        InTrack.recordLogout();
        BackendStandIn.Request logout = await("/api/sdk/user/logout");
        // The logout request still names the user who is leaving. Afterwards the id is gone from
        // both memory and preferences.
        assertEquals("u-42", new JSONObject(logout.params().get("data")).get("userId"));
        assertNull(InTrack.getUserId());
        assertNull(CoreInternal.sharedInstance().config_.sharedPref.getPreference("intrack.user_id"));
    }

    @Test
    public void handledExceptionIsSentWithItsStackTrace() throws Exception {
        init(backend.url());
        InTrack.recordHandledException(new IllegalStateException("broken widget"));

        JSONObject crash = new JSONObject(await("/api/sdk/crash").params().get("data"));
        String trace = crash.getString("stackTrace");
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: broken widget"));
        assertTrue(trace, trace.contains("handledExceptionIsSentWithItsStackTrace"));
        assertEquals(true, crash.get("nonFatal"));
    }

    @Test
    public void aHigherVersionCodeAtStartIsRecordedAsAppUpdatedAndTheDeviceIdIsKept() throws Exception {
        // The first init sees version code 3 and the second, after a reset, sees 5. The SDK
        // compares 5 with the stored 3 and records an app-updated event with build 5 and
        // previousBuild 3.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 3;
        init(backend.url());
        String deviceId = InTrack.getDeviceId();
        TestSdk.reset();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5;
        init(backend.url());
        CoreInternal.sharedInstance().sendEventsForced();

        await("/api/sdk/events");
        JSONObject updated = sentEvents().get(DeviceInfo.APP_UPDATED_EVENT_KEY).getJSONObject("eventData");
        assertEquals(5, updated.get("build"));
        assertEquals(3, updated.get("previousBuild"));
        // The device id is the same across the reset, read back from preferences under this key.
        assertEquals(deviceId, InTrack.getDeviceId());
        assertEquals(deviceId, CoreInternal.sharedInstance().config_.sharedPref.getPreference("ir.[Intrack].android.api.DeviceId.id"));
    }

    @Test
    public void aRequestTheServerDidNotTakeStaysQueuedUntilItIsAccepted() throws Exception {
        int deadPort;
        // Opens and closes a socket on a free port, leaving a port that nothing listens on, so
        // every send to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        init("http://127.0.0.1:" + deadPort);
        InTrack.recordEvent("kept");
        CoreInternal.sharedInstance().sendEventsForced();
        SharedPref sharedPref = CoreInternal.sharedInstance().config_.sharedPref;
        // A fixed pause gives the background sender time to try and fail.
        Thread.sleep(1_000);
        assertEquals(2, sharedPref.connections().length); // device metrics and the events

        // Pointing the config at the live backend lets the next forced send deliver the requests
        // still queued.
        CoreInternal.sharedInstance().config_.serverURL = backend.url();
        CoreInternal.sharedInstance().sendEventsForced();
        await("/api/sdk/events");
        assertTrue(sentEvents().containsKey("kept"));
        // The queue empties only as the server takes each request, so it is polled for up to ten
        // seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (sharedPref.connections().length > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertEquals(0, sharedPref.connections().length);
    }

    @Test
    public void dynamicConfigGivesWholeNumbersAsIntAndKeepsThemAcrossARestart() throws Exception {
        init(backend.url());
        ModuleDynamicConfig dynamicConfig = CoreInternal.sharedInstance().moduleDynamicConfig;
        dynamicConfig.updateDynamicConfigValues(new JSONObject("{\"pushAmpDDFrom\": 9, \"pushAmpDDTo\": 21.0, \"label\": \"x\"}"), true);
        // 21.0 comes back as the Integer 21: a whole-number value is returned as an int.
        assertEquals(21, dynamicConfig.getValue("pushAmpDDTo"));
        // With false the object is merged, so only label changes. With true the object replaces
        // the stored set, as the final check shows pushAmpDDTo gone once only pushAmpDDFrom is
        // given.
        dynamicConfig.updateDynamicConfigValues(new JSONObject("{\"label\": \"y\"}"), false);
        TestSdk.reset();
        init(backend.url());

        dynamicConfig = CoreInternal.sharedInstance().moduleDynamicConfig;
        assertEquals(9, dynamicConfig.getValue("pushAmpDDFrom"));
        assertEquals(21, dynamicConfig.getValue("pushAmpDDTo"));
        assertEquals("y", dynamicConfig.getValue("label"));
        dynamicConfig.updateDynamicConfigValues(new JSONObject("{\"pushAmpDDFrom\": 8}"), true);
        assertNull(dynamicConfig.getValue("pushAmpDDTo"));
    }
}
