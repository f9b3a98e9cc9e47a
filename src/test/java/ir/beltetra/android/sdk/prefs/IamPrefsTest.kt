/*
 * Tests for the maps behind preferences and the per-message screen-view counters, run on
 * Robolectric's SharedPreferences. A map must call its change callback once for each mutating
 * call, however many entries that call touches. A map set through a liveData property must be
 * readable from a new wrapper over the same context. CampaignDataPrefs counts views by message id
 * and keeps the counts across instances.
 */
package ir.beltetra.android.sdk.prefs

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sdk.main.core.CoreInternal
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Two map-valued preferences, one for each map flavour, so both delegates are used.
 */
private class MapPrefs(context: Context) : PrefsWrapper(context) {
    val counts by liveData(hashMapPrefs<String, Int>())
    val order by liveData(linkedHashMapPrefs<String, Int>())
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class IamPrefsTest {
    @Test
    fun prefsMapsReportEachMutatingCallOnce() {
        val sizes = mutableListOf<Int>()
        val map = PrefsHashMap<String, Int>(onChanged = { sizes.add(it.size) })
        map["a"] = 1
        map.putAll(mapOf("b" to 2, "c" to 3))
        map.remove("a")
        map.merge("b", 5, Int::plus)
        map.clear()
        // Sizes after each call: the put gives 1, putAll of two keys gives 3, remove gives 2,
        // merge changes a value so the size stays 2, and clear gives 0. That is one report per
        // call, not per key.
        assertEquals(listOf(1, 3, 2, 2, 0), sizes)

        var calls = 0
        val linked = PrefsLinkedHashMap<String, Int>(onChanged = { calls++ })
        linked.putAll(mapOf("x" to 1, "y" to 2))
        linked.computeIfAbsent("z") { 3 }
        // putAll of two keys plus computeIfAbsent adding one key makes two callbacks.
        assertEquals(2, calls)
    }

    @Test
    fun mapPrefsSetOrChangedThroughLiveDataAreStoredAndObserved() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val prefs = MapPrefs(app)
        prefs.counts.value = hashMapOf("a" to 1)
        assertEquals(mapOf("a" to 1), MapPrefs(app).counts.value)

        var seen = 0
        prefs.order.observeForever { seen++ }
        prefs.order.value!!["x"] = 1
        // Two: observeForever delivers the current value at once, and the in-place put counts as
        // one more change.
        assertEquals(2, seen)
        assertEquals(mapOf("x" to 1), MapPrefs(app).order.value)
    }

    @Test
    fun screenViewCountsAreStoredPerMessage() {
        // CampaignDataPrefs takes no context, so the SDK singleton must hold one first.
        CoreInternal.sharedInstance().context_ = ApplicationProvider.getApplicationContext()
        val seen = IAMMessage(id = "m1", theme = null)
        CampaignDataPrefs().apply {
            increaseScreenViewCount(seen)
            increaseScreenViewCount(seen)
        }

        val reloaded = CampaignDataPrefs()
        assertEquals(2, reloaded.screenViewCount(seen))
        // A message never counted reads as 0.
        assertEquals(0, reloaded.screenViewCount(IAMMessage(id = "m2", theme = null)))
    }
}
