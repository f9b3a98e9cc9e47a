package sdk.main.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import sdk.main.core.pushmessaging.PushMessage;
import sdk.main.core.pushmessaging.PushMessageButton;

/**
 * Handles a tap on a notification or one of its buttons, as passed on by PushTrampolineActivity.
 */
public class MessageIntentHandler {
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";

    /**
     * Reads the EXTRA_INTENT that NotificationUtils wrapped, the message bundled in it under
     * EXTRA_MESSAGE and the action index (0 body, 1 and up a button); records the action and opens
     * the button's link, the message's link for index 0, else the wrapped app intent.
     */
    public static void handleIntent(Activity activity, Intent intent) {
        ModuleLog L = CoreInternal.sharedInstance().L;
        try {
            if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                NotificationManagerCompat.from(activity).cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
            }
            Intent target = intent.getParcelableExtra(PushHandler.EXTRA_INTENT);
            if (target == null) {
                L.w("[MessageIntentHandler] no intent to handle");
                return;
            }
            target.setExtrasClassLoader(PushHandler.class.getClassLoader());
            int index = target.getIntExtra(PushHandler.EXTRA_ACTION_INDEX, 0);
            Bundle bundle = target.getBundleExtra(PushHandler.EXTRA_MESSAGE);
            PushMessage message = null;
            if (bundle != null) {
                bundle.setClassLoader(PushHandler.class.getClassLoader());
                message = bundle.getParcelable(PushHandler.EXTRA_MESSAGE);
            }

            Uri link = null;
            if (message != null) {
                PushMessageButton button = null;
                for (PushMessageButton candidate : message.getButtons()) {
                    if (index > 0 && candidate.getIndex() == index) {
                        button = candidate;
                    }
                }
                if (button != null) {
                    button.recordAction(activity);
                    link = button.getLink();
                } else {
                    message.recordAction(activity, index);
                    link = index == 0 ? message.getLink() : null;
                }
            }

            Intent toStart = target;
            if (link != null) {
                toStart = new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (PushHandler.useAdditionalIntentRedirectionChecks && !isAllowed(activity, toStart)) {
                L.w("[MessageIntentHandler] intent neither resolves inside the app nor views a link, not started");
                return;
            }
            activity.startActivity(toStart);
        } catch (ActivityNotFoundException e) {
            L.w("[MessageIntentHandler] nothing can open the tapped target", e);
        } catch (Exception e) {
            L.w("[MessageIntentHandler] handling the notification intent failed", e);
        }
    }

    /**
     * True when the intent resolves to an activity of this app, or is a plain view of a link: a
     * VIEW with data and no explicit target, selector or URI grants.
     */
    private static boolean isAllowed(Activity activity, Intent intent) {
        ComponentName resolved = intent.resolveActivity(activity.getPackageManager());
        if (resolved != null && activity.getPackageName().equals(resolved.getPackageName())) {
            return true;
        }
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
        return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && intent.getComponent() == null && intent.getPackage() == null
                && intent.getSelector() == null && (intent.getFlags() & grants) == 0;
    }
}
