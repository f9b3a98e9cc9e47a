package sdk.main.core.pushmessaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import sdk.main.core.PushHandler

/**
 * Target of a notification's delete intent and of the TIMER dismiss button. The intent carries
 * only "notification_id"; PushHandler cancels that notification and records the dismiss.
 */
class DismissNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.hasExtra("notification_id")) {
            PushHandler.onNotificationDismissed(context, intent.getIntExtra("notification_id", 0))
        }
    }
}
