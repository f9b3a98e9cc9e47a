package sdk.main.core

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import java.util.Date

/** The push amplifier worker against a local broker. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class MqttPushAmpTest {
    private lateinit var app: Application
    private lateinit var backend: BackendStandIn
    private lateinit var broker: TestBroker
    /**
     * The worker's inbox topic: "IN_BOX", the app id, then "A" followed by the device id.
     */
    private lateinit var inbox: String

    @Before
    fun setUp() {
        TestSdk.reset()
        app = ApplicationProvider.getApplicationContext()
        backend = BackendStandIn.start(0)
        broker = TestBroker.start(0)
        val config = TestSdk.config(app, backend.url())
        config.mqttPort = broker.port
        CoreProxy.init(config)
        inbox = "IN_BOX/1952805748/A" + CoreInternal.sharedInstance().deviceID
    }

    @After
    fun tearDown() {
        broker.stop()
        backend.stop()
    }

    /** Shows from hour dndFrom + 1 up to dndTo (exclusive). */
    private fun dnd(from: Int, to: Int) = CoreInternal.sharedInstance().moduleDynamicConfig
        .updateDynamicConfigValues(JSONObject().put("pushAmpDDFrom", from).put("pushAmpDDTo", to), false)

    private fun runWorker() {
        // doWork is called directly on this thread, but the subscription is confirmed separately,
        // so the test waits for the broker to report it.
        TestListenableWorkerBuilder.from(app, PushAmpWorker::class.java).build().doWork()
        assertTrue("worker never subscribed $inbox", broker.awaitSubscription(inbox, 10_000))
    }

    /**
     * time_to_live is in seconds; the expiry check below turns 7200 s into about 7,200,000 ms.
     */
    private fun publish(id: String, ttlSeconds: Int) =
        broker.publish(inbox, """{"data":{"id":"$id","title":"Deal $id","message":"Today only"},"time_to_live":$ttlSeconds}""")

    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun awaitCached(id: String): PushAmpCacheMessage {
        // Polls the cache every 25 ms for about 10 s, because messages are handled on the client's
        // threads.
        repeat(400) {
            SharedPref.getCachedPushMessage(id, app)?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("$id was never cached")
    }

    private fun awaitShown(count: Int) {
        repeat(400) {
            if (shown().size >= count) return
            Thread.sleep(25)
        }
        throw AssertionError("expected $count notifications, got ${shown().size}")
    }

    @Test
    fun firstInboxMessageIsShownAndTheSecondCachedWithItsTtl() {
        // Going by the dnd helper's rule, -1 and 24 allow hours 0 through 23, so no hour is
        // blocked.
        dnd(-1, 24)
        runWorker()
        publish("amp-1", 3600)
        awaitShown(1)
        assertEquals("Deal amp-1", shown()[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // On a fresh install the worker's channel is made with a real importance, not the icon id.
        assertEquals("INT_TMP_MARKETING_AMPLIFIER", shown()[0].channelId)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(shown()[0].channelId)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)

        // Taken before publishing, so the measured ttl includes the small delay before the cache
        // entry is made.
        val before = Date().time
        publish("amp-2", 7200)
        val cached = awaitCached("amp-2")
        // Only the first message of a run is shown; the second is cached with showed set to false.
        assertFalse(cached.showed)
        val ttlMs = cached.expireDate.time - before
        // 7200 s is 7,200,000 ms, and the test allows 10 s either way.
        assertTrue("expiry $ttlMs ms after publish", ttlMs in 7_190_000L..7_210_000L)
        assertEquals(1, shown().size)
        // A third message in the same run is also cached, and the notification count stays at one.
        publish("amp-2b", 600)
        assertFalse(awaitCached("amp-2b").showed)
        assertEquals(1, shown().size)
    }

    @Test
    fun messageInsideTheDndWindowIsCachedNotShown() {
        // By the helper's rule this allows hours from 24 up to 0, an empty range, so every hour is
        // inside the do-not-disturb window.
        dnd(23, 0)
        runWorker()
        publish("amp-3", 600)
        assertFalse(awaitCached("amp-3").showed)
        assertEquals(0, shown().size)
    }

    @Test
    fun replayedCachedMessageCountsAsShownForTheRun() {
        dnd(-1, 24)
        // One hour ahead, so the cached entry has not expired when the worker starts.
        val later = Date(Date().time + 3_600_000)
        val data = mapOf("id" to "amp-0", "title" to "Deal amp-0", "message" to "Waiting")
        SharedPref.addCachedPushMessage(PushAmpCacheMessage("amp-0", false, later, data), app, false)
        // The worker shows the cached unshown message when it starts, which accounts for the one
        // notification.
        runWorker()
        assertEquals(1, shown().size)
        publish("amp-4", 600)
        // The replayed message used up the run's single showing, so amp-4 is only cached.
        assertFalse("amp-4 was shown right after the replayed message", awaitCached("amp-4").showed)
        assertEquals(1, shown().size)
    }

    @Test
    fun theWorkerDisconnectsOnceItsTtlHasPassed() {
        val worker = TestListenableWorkerBuilder.from(app, PushAmpWorker::class.java).build()
        // The session's ttl of 180 s, cut to one second.
        PushAmpWorker::class.java.getDeclaredField("ttl").run { isAccessible = true; setLong(worker, getLong(worker) / 180) }
        worker.doWork()
        assertTrue(broker.awaitSubscription(inbox, 10_000))
        // Only clients whose id starts with "ANDROID_" are counted.
        val connected = { broker.connectedClients().filter { it.startsWith("ANDROID_") } }
        assertEquals(1, connected().size)
        // Polls for up to 200 × 25 ms = 5 s for the connection to close after the shortened ttl.
        repeat(200) { if (connected().isNotEmpty()) Thread.sleep(25) }
        assertEquals(emptyList<String>(), connected())
    }

    @Test
    fun schedulingTwiceKeepsOnePeriodicWork() {
        // The test WorkManager runs in place of the real one, so scheduling can be inspected.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        PushAmpWorker.schedule(app)
        PushAmpWorker.schedule(app)
        // Work is looked up by the worker's class name as its tag; the second schedule call must
        // not add a second entry.
        val scheduled = WorkManager.getInstance(app).getWorkInfosByTag(PushAmpWorker::class.java.name).get()
        assertEquals(1, scheduled.size)
        assertNotNull(scheduled[0].periodicityInfo)
    }
}
