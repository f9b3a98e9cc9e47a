package com.eltalio.pooleno

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import ir.beltetra.android.sdk.InTrack
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.main.core.CoreInternal
import sdk.main.core.TestBroker
import stubs.backend.BackendStandIn
import java.time.Duration

/**
 * The start command (README: `mvn -Pstart test`, left out of the test run): starts the program as
 * Android does, under Robolectric. The backend stand-in and the MQTT broker listen on the ports that
 * res/values/strings.xml points the SDK at; Robolectric creates PoolenoApplication, and MainActivity
 * is launched from the launcher intent. It runs the main looper for a few seconds and prints what
 * happened.
 */
@RunWith(RobolectricTestRunner::class)
class StartProgram {
    companion object {
        private lateinit var backend: BackendStandIn
        private lateinit var broker: TestBroker

        @BeforeClass @JvmStatic
        fun startStandIns() {
            backend = BackendStandIn.start(18080)
            broker = TestBroker.start(18830)
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            broker.stop()
            backend.stop()
        }
    }

    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.eltalio.pooleno.androidx-startup")
        val app = ApplicationProvider.getApplicationContext<Application>()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        launcher.setClassName(target.packageName, target.name)
        println("Launching ${target.name} from the launcher intent")
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        CoreInternal.sharedInstance().sendEventsForced()
        backend.await({ it.path.endsWith("/events") }, 5_000)
        val webView = controller.get().findViewById<WebView>(R.id.pooleno_web_view)
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("SDK initialised: ${PoolenoApplication.isInTrackInitialized()}")
        println("SDK device id: ${InTrack.getDeviceId()}")
        println("MQTT subscriptions: ${broker.subscriptions()}")
        println("Backend stand-in received ${backend.requests().size} requests:")
        backend.requests().forEach { println("  $it") }
        controller.pause().stop().destroy()
    }
}
