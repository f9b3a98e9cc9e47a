/*
 * Wires a push notification's taps to PendingIntents: tapping the body, each action button, and
 * dismissing it. Every tap launches PushTrampolineActivity, which carries the real target intent
 * from actionIntent in an extra. That target holds the message and an action index: 0 for the
 * body, or the button position plus one. Dismissal is a broadcast to DismissNotificationReceiver.
 * TIMER messages with a dismiss label also show it as a button. The same notificationId sets
 * request codes, data URIs and extras in both setters.
 */
package sdk.main.core.pushmessaging

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import sdk.main.core.PushHandler
import sdk.main.core.PushTrampolineActivity

object NotificationUtils {

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with the new
     * ones. FLAG_IMMUTABLE stops the sender from altering the intent.
     */
    private val pendingIntentFlags =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    fun setNotificationButtons(
        context: Context,
        builder: NotificationCompat.Builder,
        msg: PushMessage,
        notificationId: Int,
        notificationIntent: Intent? = null
    ) {
        // Add Action Buttons
        msg.buttons.indices.forEach { index ->

            val button = msg.buttons[index]
            // NEW_TASK lets the activity start from a non-activity context such as a notification.
            val buttonIntent = Intent(context, PushTrampolineActivity::class.java)
            buttonIntent.setPackage(context.packageName)
            buttonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            buttonIntent.putExtra(
                PushHandler.EXTRA_INTENT,
                actionIntent(context, notificationIntent, msg, index + 1)
            )
            // Extras do not make intents distinct. The data URI does, so button intents of
            // different notifications are not merged, even where request codes meet.
            buttonIntent.data = Uri.parse("notification://$notificationId")
            if(msg.type == MessageType.TIMER){
                buttonIntent.putExtra("notification_id", notificationId)
            }
            // The request code is notificationId + index + 1, e.g. id 100 with two buttons gives
            // 101 and 102. This leaves 100 for the content intent.
            val buttonPendingIntent = PendingIntent.getActivity(
                context, index + notificationId + 1, buttonIntent, pendingIntentFlags
            )

            builder
                .addAction(button.icon, button.title, buttonPendingIntent)
        }

        val deleteIntent =
            Intent(context, DismissNotificationReceiver::class.java)
                .apply {
                    // A per-id action and data URI keep the dismiss intents of different
                    // notifications distinct.
                    action = "action_dismiss_notification_$notificationId"
                }
                .putExtra("notification_id", notificationId)
                .setData(Uri.parse("notification_dismiss://$notificationId"))

        // This one PendingIntent serves both swiping the notification away and the TIMER dismiss
        // button.
        val deleteIntentPendingIntent = PendingIntent.getBroadcast(
            context, notificationId, deleteIntent, pendingIntentFlags
        )
        builder.setDeleteIntent(deleteIntentPendingIntent)

        // The dismiss button has no icon (0) and fires the same broadcast as a swipe.
        if(msg.type == MessageType.TIMER && msg.dismissLabel != null){
            builder.addAction(
                0,
                msg.dismissLabel,
                deleteIntentPendingIntent
            ).build()
        }


    }

    fun setNotificationClickAction(
        context: Context,
        builder: NotificationCompat.Builder,
        msg: PushMessage,
        notificationId: Int,
        notificationIntent: Intent?
    ) {
        // Intent fired when the notification itself is tapped
        val pushTrampolineIntent = Intent(context, PushTrampolineActivity::class.java).apply {
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The body intent carries the id extra for every type, but gets a data URI only for TIMER.
        pushTrampolineIntent.putExtra("notification_id", notificationId)
        if(msg.type == MessageType.TIMER) {
            pushTrampolineIntent.data = Uri.parse("notification://$notificationId")
        }
        // Index 0 marks a tap on the body, as opposed to buttons, which start at 1.
        pushTrampolineIntent.putExtra(
            PushHandler.EXTRA_INTENT,
            actionIntent(context, notificationIntent, msg, 0)
        )

        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, pushTrampolineIntent, pendingIntentFlags))
    }

    /**
     * Build an Intent to process a push item action.
     *
     * @return Built intent, or null if no launch intent is available
     */
    private fun actionIntent(
        context: Context,
        notificationIntent: Intent?,
        message: PushMessage,
        index: Int
    ): Intent? {

        // The caller's intent is cloned so each action's extras stay off the shared original. The
        // fallback is the app's launch intent. If there is none, null is returned and stored as
        // the extra.
        val intent = notificationIntent?.clone() as? Intent
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)

        // The message is wrapped in a Bundle under EXTRA_MESSAGE, and the Bundle itself is put
        // under that same key.
        val bundle = Bundle().apply {
            putParcelable(PushHandler.EXTRA_MESSAGE, message)
        }
        intent?.putExtra(PushHandler.EXTRA_MESSAGE, bundle)
        intent?.putExtra(PushHandler.EXTRA_ACTION_INDEX, index)

        return intent
    }

}
