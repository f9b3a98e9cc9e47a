package sdk.main.core

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import java.time.Duration

/** The MQTT link of the in-app messages and the dynamic config, against a local broker. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class MqttIamTest {
    private lateinit var app: Application
    private lateinit var backend: BackendStandIn
    private lateinit var broker: TestBroker

    @Before
    fun setUp() {
        TestSdk.reset()
        app = ApplicationProvider.getApplicationContext()
        backend = BackendStandIn.start(0)
        // Port 0 lets the broker pick a free port, which is read back through broker.port.
        broker = TestBroker.start(0)
        val config = TestSdk.config(app, backend.url())
        config.enableInAppMessaging = true
        config.mqttPort = broker.port
        CoreProxy.init(config)
    }

    @After
    fun tearDown() {
        broker.stop()
        backend.stop()
    }

    /** Runs the main looper (where MqttController collects) until the condition holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Each round advances the looper's clock by 50 ms and sleeps 25 ms of real time, so the
        // broker's threads can progress too. After 400 rounds, about 10 s of real sleep, the wait
        // fails.
        repeat(400) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * A message counts as held once it appears in ModuleIAM's parsed map for the current owner.
     */
    private fun held(id: String) = CoreInternal.sharedInstance().moduleIAM.parsedMessages.containsKey(id)

    @Test
    fun inAppMessagesArriveOnTheDeviceTopicThenOnTheLoggedInUsersTopic() {
        // "dGVzdA==" is the key "test", bytes 74 65 73 74 folded big-endian.
        assertEquals("1952805748", appIdFromAppKey("dGVzdA=="))
        // Before any login the SDK subscribes to the device topic, whose last segment is "A"
        // followed by the device id.
        val deviceTopic = "IN_APP/1952805748/A" + CoreInternal.sharedInstance().deviceID
        waitFor("subscription of $deviceTopic") { deviceTopic in broker.subscriptions() }

        broker.publish(deviceTopic, """{"id":"iam-1","showCount":2,"html":"<p>one</p>"}""")
        waitFor("iam-1 to be held") { held("iam-1") }
        // Forces the queued events out so the received event for iam-1 reaches the backend without
        // waiting for a batch.
        CoreInternal.sharedInstance().sendEventsForced()
        assertNotNull(
            "no IN_APP_RECEIVED event for iam-1 reached the backend",
            backend.await({ r ->
                val data = r.params()["data"].orEmpty()
                // Matches on substrings of the raw data parameter rather than parsing it.
                r.path.endsWith("/api/sdk/events") && "IN_APP_RECEIVED" in data && "iam-1" in data
            }, 10_000),
        )

        // Logging in as user 42 should move the subscription from the device topic to "U42" under
        // the same app id.
        CoreProxy.recordLogin(ir.beltetra.android.sdk.UserDetails().apply { userId = "42" })
        val userTopic = "IN_APP/1952805748/U42"
        waitFor("subscription to move to $userTopic") {
            userTopic in broker.subscriptions() && deviceTopic !in broker.subscriptions()
        }
        broker.publish(userTopic, """{"id":"iam-2","showCount":1,"html":"<p>two</p>"}""")
        waitFor("iam-2 to be held") { held("iam-2") }
        // After the login the held messages belong to the user, so iam-1, which was pushed to the
        // device, is no longer held.
        assertFalse(held("iam-1"))
    }

    @Test
    fun dynamicConfigPublishedOnTheAppConfigTopicIsReadBack() {
        // The app-config topic uses the same app id but has no device or user suffix.
        waitFor("subscription of APP_CONFIG/1952805748") { "APP_CONFIG/1952805748" in broker.subscriptions() }
        broker.publish("APP_CONFIG/1952805748", """{"pushAmpDDFrom":9,"pushAmpDDTo":21}""")
        val dynamicConfig = CoreInternal.sharedInstance().moduleDynamicConfig
        // The value arrives asynchronously, so the test waits until it is non-null before
        // comparing it.
        waitFor("pushAmpDDFrom") { dynamicConfig.getValue("pushAmpDDFrom") != null }
        assertEquals(9, dynamicConfig.getValue("pushAmpDDFrom"))
        assertEquals(21, dynamicConfig.getValue("pushAmpDDTo"))
    }
}
