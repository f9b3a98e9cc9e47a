package sdk.main.core.pushmessaging

import android.content.Context
import android.net.Uri
import android.os.Parcelable

/**
 * What the notification code needs of a push message. It travels inside the notification's
 * intents, so it is Parcelable. The other message members are in InTrackPush.Message.
 */
interface PushMessage : Parcelable {
    val id: String?
    val link: Uri?

    /** Buttons in payload order; index 0 is left for a tap on the notification itself. */
    val buttons: List<PushMessageButton>
    val type: MessageType?
    val dismissLabel: String?

    /** Records a tap: index 0 is the notification body, 1 and up a button. */
    fun recordAction(context: Context, index: Int)
}
