package sdk.main.core.pushmessaging

import android.content.Context
import android.net.Uri

interface PushMessageButton {
    /** 1-based position of the button in the payload. */
    val index: Int
    val title: String
    val link: Uri

    /** Drawable resource id of the action icon, 0 for none. */
    val icon: Int

    fun recordAction(context: Context)
}
