package sdk.main.core.inappmessaging

import sdk.main.core.InAppMessageListener

/** What the display reports about the message it shows. */
interface InAppMessagingDisplayCallbacks {
    enum class InAppMessagingDismissType {
        CLICK
    }

    fun impressionDetected()

    fun messageDismissed(dismissType: InAppMessagingDismissType)

    fun messageClicked(url: String?)

    fun displayErrorEncountered(reason: InAppMessageListener.ErrorMessageReason)
}
