package sdk.main.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class IamMessagesTest : IamTestBase() {
    /**
     * Starts with a comma because message appends it as extra members of the message object; it
     * shows the message only on the screen named Home.
     */
    private val onHome = ""","whenAndWhereConditions":{"activityNames":{"conjunction":"AND",""" +
        """"terms":[{"operator":"EQUAL_TO","value":"Home"}]}}"""
    /**
     * Matches a purchase event only when its amount predicate exceeds 100, so an amount of 50
     * fails and an amount of 150 passes.
     */
    private val onBigPurchase = ""","whenAndWhereConditions":{"customEvent":{"conjunction":"AND","terms":[""" +
        """{"operator":"EQUAL_TO","value":"purchase","predicates":[{"term":"amount","operator":"GREATER_THAN","value":"100"}]}]}}"""

    @Test
    fun pushedMessagesShowOnTheirScreenAndEventAndExpiredOnesAreDropped() {
        // Moving endDate from 2999 into the past makes this copy already expired when it is handed
        // over.
        val expired = message("old", "gone").replace("2999-01-01", "2000-01-01")
        give(message("home", "first", onHome), message("buy", "second", onBigPurchase), expired)

        awaitEvent(ModuleIAM.RECEIVED_EVENT_KEY) { it.optString("id") == "home" }
        awaitEvent(ModuleIAM.RECEIVED_EVENT_KEY) { it.optString("id") == "buy" }
        // This runs after both awaits, so the event queue has been flushed; the expired message
        // produced no received event in any request.
        assertTrue(backend.requests().none { r -> events(r, ModuleIAM.RECEIVED_EVENT_KEY).any { it.optString("id") == "old" } })
        assertEquals(setOf("home", "buy"), iam.parsedMessages.keys)
        // Handing messages over shows nothing on its own, because display waits for each message's
        // conditions.
        assertTrue(shownWebViews().isEmpty())

        CoreProxy.customNavigatedTo("Home")
        idle()
        assertEquals(listOf("first"), shownBodies())

        // An amount of 50 fails the GREATER_THAN 100 predicate, so only the earlier message stays
        // shown.
        CoreProxy.recordEvent("purchase", mapOf<String, Any>("amount" to 50))
        idle()
        assertEquals(listOf("first"), shownBodies())

        // Two events in a row, before the message flows could take the first.
        CoreProxy.recordEvent("browse")
        CoreProxy.recordEvent("purchase", mapOf<String, Any>("amount" to 150))
        idle()
        assertEquals(listOf("first", "second"), shownBodies())
    }

    @Test
    fun messagesAreHeldPerUser() {
        // Logging in changes whose messages are held, so the pushed message belongs to alice.
        CoreProxy.recordLogin(ir.beltetra.android.sdk.UserDetails().apply { userId = "alice" })
        give(message("home", "first", onHome))
        assertTrue(iam.parsedMessages.containsKey("home"))

        CoreProxy.recordLogin(ir.beltetra.android.sdk.UserDetails().apply { userId = "bob" })
        // bob does not see alice's message, and switching back to alice restores it from storage.
        assertFalse(iam.parsedMessages.containsKey("home"))

        CoreProxy.recordLogin(ir.beltetra.android.sdk.UserDetails().apply { userId = "alice" })
        assertTrue(iam.parsedMessages.containsKey("home"))
    }

    @Test
    fun screenDataDecidesOnTheNamedScreen() {
        // dropLast(1) removes the brace that closes whenAndWhereConditions, so activityData
        // becomes a sibling of activityNames and the final two braces close both objects.
        val onGoldHome = onHome.dropLast(1) + ""","activityData":{"conjunction":"AND",""" +
            """"terms":[{"term":"tier","operator":"EQUAL_TO","value":"gold"}]}}"""
        give(message("gold", "vip", onGoldHome))
        CoreProxy.customNavigatedTo("Home")
        idle()
        assertTrue(shownWebViews().isEmpty())

        // Screen data is changed in place, so the next clock tick brings it to the conditions.
        CoreProxy.updateScreenData("Home", mapOf<String, Any>("tier" to "gold"))
        // Advancing the looper's clock by 1.1 s is enough here for the tick described above to
        // run.
        idleFor(1_100)
        assertEquals(listOf("vip"), shownBodies())
    }
}
