package sdk.main.core;

import sdk.main.core.inappmessaging.model.message.IAMMessage;

/**
 * Told by the in-app message display when a message is shown, dismissed, clicked or fails.
 * Set through Config.inAppListener.
 */
public interface InAppMessageListener {
    enum ErrorMessageReason {
        MESSAGE_NOT_SUPPORTED_ON_CURRENT_SDK_VERSION_ERROR,
        HTML_LOAD_FAILED,
        MRAID_JS_NOT_FOUND_IN_HTML,
        INVALID_DATA
    }

    void onError(ErrorMessageReason reason, String message);

    void onMessageTrigger(IAMMessage message);

    void onMessageDismiss(IAMMessage message);

    void onMessageClick(IAMMessage message);
}
