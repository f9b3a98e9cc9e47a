package ir.beltetra.android.sdk

import android.content.Context
import java.net.URL
import sdk.main.core.pushmessaging.PushMessage
import sdk.main.core.pushmessaging.TimerTemplate

/**
 * Push message types offered to the app.
 */
class InTrackPush private constructor() {

    /**
     * A received push message: PushMessage plus the payload values the app may read.
     */
    interface Message : PushMessage {
        val title: String?
        val message: String?
        val sound: String?
        val badge: Int?
        val media: URL?
        val dataKeys: Set<String>
        val customData: Map<String, Any>?
        val sticky: Boolean

        /** Milliseconds after which the notification is removed, or null. */
        val autoDismissDuration: Long?
        val timerTemplate: TimerTemplate?
        val titleColor: String?
        val messageColor: String?

        fun has(key: String): Boolean
        fun data(key: String): String?

        /** Records a tap on the notification body (index 0). */
        fun recordAction(context: Context)
    }
}
