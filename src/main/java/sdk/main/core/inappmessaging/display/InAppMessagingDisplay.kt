package sdk.main.core.inappmessaging.display

import android.app.Activity
import android.view.View
import sdk.main.core.InAppMessageListener
import sdk.main.core.InAppMessageListener.ErrorMessageReason
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks.InAppMessagingDismissType
import sdk.main.core.inappmessaging.display.internal.Logging
import sdk.main.core.inappmessaging.display.mraid.ViewportHtmlCallbacks
import sdk.main.core.inappmessaging.model.MessageType
import sdk.main.core.inappmessaging.model.message.IAMMessage

internal class InAppMessagingDisplay {

    private var inAppListener: InAppMessageListener? = null
    var currentlyBoundActivityName: String? = null

    /**
     * Attempt to display an in-app message now! This method call is meant to be immediate.
     * @param activity Activity on which to display the message.
     * @param inAppMessage The message to be displayed.
     * @param callbacks Metrics callback to notify the SDK of impression and clicks.
     */
    fun displayMessage(
        activity: Activity,
        inAppMessage: IAMMessage,
        callbacks: InAppMessagingDisplayCallbacks?
    ) {
        showActiveMessage(activity, inAppMessage, callbacks)
    }

    /** Sets the listener notified of message events. */
    fun setListener(listener: InAppMessageListener?) {
        inAppListener = listener
    }

    /** Removes the listener notified of message events. */
    fun clearListener() {
        inAppListener = null
    }

    /** Mark the Activity-Based lifecycle to an activity. */
    fun onActivityResumed(activity: Activity) {
        bindMessageToActivity(activity)
    }

    /** Remove the Activity-Based lifecycle from an activity. */
    fun onActivityPaused(activity: Activity) {
        unbindMessageFromActivity(activity)
    }

    /** Binds a message to an activity. Has no effect if already bound to activity. */
    private fun bindMessageToActivity(activity: Activity) {
        // Bindings are compared by local class name, so two instances of the same activity class
        // count as one binding.
        if (currentlyBoundActivityName != null
            && currentlyBoundActivityName == activity.localClassName
        ) {
            return
        }

        Logging.logi("Binding to activity: " + activity.localClassName)
        currentlyBoundActivityName = activity.localClassName
    }

    /** Unbinds a message from an activity. Has no effect on a class not currently bound */
    private fun unbindMessageFromActivity(activity: Activity) {
        // Pausing an activity of a different class leaves the current binding in place.
        if (currentlyBoundActivityName != null
            && currentlyBoundActivityName == activity.localClassName
        ) {
            Logging.logi("Unbinding from activity: " + activity.localClassName)
            currentlyBoundActivityName = null
        }
    }

    /** Displays the active in-app message with whatever is the activity currently in use  */
    private fun showActiveMessage(
        activity: Activity,
        inAppMessage: IAMMessage,
        callbacks: InAppMessagingDisplayCallbacks?
    ) {
        // An unsupported message reaches only the listener. The metrics callbacks get no error,
        // and nothing is rendered.
        if (inAppMessage.layout != null && inAppMessage.layout == MessageType.UNSUPPORTED) {
            Logging.loge("The message being triggered is not supported by this version of the sdk.")
            // If we encountered an unsupported message, no message should be rendered.
            if (inAppListener != null) {
                inAppListener!!.onError(
                    ErrorMessageReason.MESSAGE_NOT_SUPPORTED_ON_CURRENT_SDK_VERSION_ERROR,
                    String.format(
                        "Message Type: %s, Message ID: %s",
                        inAppMessage.layout,
                        inAppMessage.id
                    )
                )
            }
            return
        }

        // Rendering is posted to the content view's queue with the message and callbacks of this
        // call, so a newer displayMessage call made before then does not replace them.
        activity.findViewById<View>(android.R.id.content)
            .post { showHtmlInAppMessage(activity, inAppMessage, callbacks) }
    }

    private fun showHtmlInAppMessage(
        activity: Activity,
        inAppMessage: IAMMessage,
        messageCallbacks: InAppMessagingDisplayCallbacks?
    ) {
        viewportHtml(activity, inAppMessage, object : ViewportHtmlCallbacks {
            private var callbacks = messageCallbacks

            // An impression is counted only once the WebView reports loaded, not when rendering is
            // posted.
            override fun onWebViewLoaded() {
                callbacks?.impressionDetected()
                inAppListener?.onMessageTrigger(inAppMessage)
            }

            override fun onDismiss() {
                callbacks?.messageDismissed(InAppMessagingDismissType.CLICK)
                inAppListener?.onMessageDismiss(inAppMessage)
                // Dropping the callbacks stops later clicks or errors from reaching the metrics
                // callbacks. The listener is still notified.
                callbacks = null
            }

            override fun onClicked(url: String?) {
                callbacks?.messageClicked(url)
                inAppListener?.onMessageClick(inAppMessage)
            }

            override fun onViewFailed(reason: MraidErrors, message: String?) {
                // Any other failure reason notifies neither the callbacks nor the listener.
                when (reason) {
                    MraidErrors.HtmlNotLoaded -> {
                        callbacks
                            ?.displayErrorEncountered(ErrorMessageReason.HTML_LOAD_FAILED)
                        inAppListener
                            ?.onError(ErrorMessageReason.HTML_LOAD_FAILED, message)
                    }

                    MraidErrors.MraidJSNotFoundInHtml -> {
                        callbacks
                            ?.displayErrorEncountered(ErrorMessageReason.MRAID_JS_NOT_FOUND_IN_HTML)
                        inAppListener
                            ?.onError(ErrorMessageReason.MRAID_JS_NOT_FOUND_IN_HTML, message)
                    }

                    MraidErrors.InvalidData -> {
                        callbacks
                            ?.displayErrorEncountered(ErrorMessageReason.INVALID_DATA)
                        inAppListener
                            ?.onError(ErrorMessageReason.INVALID_DATA, message)
                    }

                    else -> {}
                }
            }
        })
    }
}
