package sdk.main.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import ir.beltetra.android.sdk.InTrackPush;
import sdk.main.core.pushmessaging.CountDownType;
import sdk.main.core.pushmessaging.MessageType;
import sdk.main.core.pushmessaging.NotificationUtils;
import sdk.main.core.pushmessaging.TimerTemplate;

/**
 * Static push entry points: decoding and showing notifications, token and provider bookkeeping,
 * dismisses, and handing on the push events cached before init.
 */
public class PushHandler {
    public static final String EXTRA_INTENT = "sdk.main.core.push.EXTRA_INTENT";
    public static final String EXTRA_MESSAGE = "sdk.main.core.push.EXTRA_MESSAGE";
    public static final String EXTRA_ACTION_INDEX = "sdk.main.core.push.EXTRA_ACTION_INDEX";
    /**
     * Application meta-data naming the drawable used as the notification's small icon.
     */
    public static final String DEFAULT_PUSH_ICON_META = "sdk.main.core.push.DEFAULT_PUSH_ICON";

    /**
     * When set, MessageIntentHandler starts an intent only if it resolves inside this app or is a
     * plain view of a link.
     */
    public static boolean useAdditionalIntentRedirectionChecks = false;

    static final String DEFAULT_CHANNEL = "default_push_channel";

    private static Application application;
    private static CoreProxy.MessagingProvider messagingProvider;

    public static void init(Application application) {
        PushHandler.application = application;
    }

    public static void init(Application application, CoreProxy.MessagingProvider provider) {
        init(application);
        messagingProvider = provider;
        PushAmpWorker.schedule(application);
    }

    /**
     * Uses the provider given to init, FCM when none was given.
     */
    public static void onTokenRefresh(String token) {
        onTokenRefresh(token, messagingProvider != null ? messagingProvider : CoreProxy.MessagingProvider.FCM);
    }

    /**
     * Keeps token and provider for the device metrics, stores the provider (see
     * getLastMessagingMethod) and, once initialised, records the registration event.
     */
    public static void onTokenRefresh(String token, CoreProxy.MessagingProvider provider) {
        DeviceInfo.setPushKey(token);
        DeviceInfo.setPushProvider(provider);
        Context context = context();
        if (context != null) {
            SharedPref.storeMessagingProvider(provider.ordinal() + 1, context);
        }
        if (CoreInternal.sharedInstance().isInitialized()) {
            CoreInternal.sharedInstance().events().recordSystemEvent(ModulePush.FCM_REGISTER_EVENT_KEY, DeviceInfo.getPushMetrics());
        }
    }

    /**
     * The provider stored by onTokenRefresh: 1 FCM, 2 HMS, 0 none yet.
     */
    public static int getLastMessagingMethod(Context context) {
        return SharedPref.getMessagingProvider(context);
    }

    public static ModulePush.MessageImpl decodeMessage(Map<String, String> data) {
        return new ModulePush.MessageImpl(data);
    }

    /**
     * Shows the message as one notification on the channel named channelName (created with the
     * given importance when missing) and records its delivery (cached before init). Returns false
     * when nothing was shown: no message, no title and text, or notifications off.
     */
    public static boolean displayMessage(Context context, InTrackPush.Message message, String channelName, int importance, Intent launchIntent) {
        if (message == null || (message.getTitle() == null && message.getMessage() == null)) {
            return false;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            CoreInternal.sharedInstance().L.w("[PushHandler] notifications are disabled, message " + message.getId() + " not shown");
            return false;
        }
        String channelId = channelName != null ? channelName : DEFAULT_CHANNEL;
        Uri sound = soundUri(context, message.getSound());
        if (manager.getNotificationChannel(channelId) == null) {
            NotificationChannelCompat.Builder channel = new NotificationChannelCompat.Builder(channelId, importance).setName(channelId);
            if (sound != null) {
                channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            manager.createNotificationChannel(channel.build());
        }
        SharedPref.setLatestPushChannel(channelId, context);

        int notificationId = message.getId() != null ? notificationId(message.getId()) : ThreadLocalRandom.current().nextInt();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon(context))
                .setContentTitle(message.getTitle())
                .setContentText(message.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getMessage()))
                .setAutoCancel(true)
                .setOngoing(message.getSticky());
        if (sound != null) {
            builder.setSound(sound);
        }
        if (message.getBadge() != null) {
            builder.setNumber(message.getBadge());
        }
        long now = System.currentTimeMillis();
        Long timeout = message.getAutoDismissDuration() != null && message.getAutoDismissDuration() > 0 ? message.getAutoDismissDuration() : null;
        if (message.getType() == MessageType.TIMER && message.getTimerTemplate() != null) {
            Long end = timerEnd(message.getTimerTemplate(), now);
            if (end != null && end > now) {
                builder.setUsesChronometer(true).setChronometerCountDown(true).setShowWhen(true).setWhen(end);
                timeout = timeout == null ? end - now : Math.min(timeout, end - now);
            }
        }
        if (timeout != null) {
            builder.setTimeoutAfter(timeout);
        }
        NotificationUtils.INSTANCE.setNotificationClickAction(context, builder, message, notificationId, launchIntent);
        NotificationUtils.INSTANCE.setNotificationButtons(context, builder, message, notificationId, launchIntent);
        manager.notify(notificationId, builder.build());

        if (message.getId() != null) {
            if (CoreInternal.sharedInstance().isInitialized()) {
                recordEvent(ModulePush.PUSH_DELIVERY_EVENT_KEY, message.getId(), null);
            } else {
                SharedPref.cacheEventDelivery(message.getId(), now, context);
            }
        }
        return true;
    }

    /**
     * Called by DismissNotificationReceiver: cancels the notification and records the dismiss
     * (cached before init) when the id of a shown message maps to this notification.
     */
    public static void onNotificationDismissed(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
        HashMap<String, PushAmpCacheMessage> shown = SharedPref.getCachedPushMessages(context);
        if (shown == null) {
            return;
        }
        for (PushAmpCacheMessage cached : shown.values()) {
            if (cached.getShowed() && notificationId(cached.getId()) == notificationId) {
                if (CoreInternal.sharedInstance().isInitialized()) {
                    recordEvent(ModulePush.PUSH_DISMISSED_EVENT_KEY, cached.getId(), null);
                } else {
                    SharedPref.cacheEventDismiss(cached.getId(), System.currentTimeMillis(), context);
                }
                return;
            }
        }
    }

    /**
     * Called by CoreInternal.init: the push clicks, dismisses and deliveries and the custom-channel
     * deliveries and clicks cached before init become events, and those caches are cleared.
     */
    public static void sendCachedEvents(Context context) {
        for (String entry : SharedPref.getCachedClickedEvents(context)) {
            String[] parts = splitFromEnd(entry, 3);
            if (parts != null) recordEvent(ModulePush.PUSH_CLICK_EVENT_KEY, parts[0], parts[1]);
        }
        SharedPref.clearCachedClickedEvents(context);
        for (String entry : SharedPref.getCachedDismissedEvents(context)) {
            String[] parts = splitFromEnd(entry, 2);
            if (parts != null) recordEvent(ModulePush.PUSH_DISMISSED_EVENT_KEY, parts[0], null);
        }
        SharedPref.clearCachedDismissEvents(context);
        for (String entry : SharedPref.getCachedDeliveryEvents(context)) {
            String[] parts = splitFromEnd(entry, 2);
            if (parts != null) recordEvent(ModulePush.PUSH_DELIVERY_EVENT_KEY, parts[0], null);
        }
        SharedPref.clearCachedDeliveryEvents(context);
        for (String entry : SharedPref.getCachedCustomChannelDelivery(context)) {
            String[] parts = splitFromEnd(entry, 2);
            if (parts != null) recordEvent(CustomChannelHandler.CUSTOM_CHANNEL_DELIVERY_EVENT_KEY, parts[0], null);
        }
        SharedPref.clearCachedCustomChannelDelivery(context);
        for (String entry : SharedPref.getCachedCustomChannelClick(context)) {
            String[] parts = splitFromEnd(entry, 3);
            if (parts != null) recordEvent(CustomChannelHandler.CUSTOM_CHANNEL_CLICK_EVENT_KEY, parts[0], null);
        }
        SharedPref.clearCachedCustomChannelClick(context);
    }

    /**
     * Spreads message-id hashes over the int range, so ids like "m1" and "m2" do not get
     * neighbouring notification ids (NotificationUtils gives button n the request code id + n).
     */
    static int notificationId(String messageId) {
        return messageId.hashCode() * 0x9E3779B1;
    }

    private static void recordEvent(String key, String messageId, String actionIndex) {
        Map<String, Object> segmentation = new HashMap<>();
        segmentation.put(ModulePush.PUSH_EVENT_ACTION_ID_KEY, messageId);
        if (actionIndex != null) {
            segmentation.put(ModulePush.PUSH_EVENT_ACTION_INDEX_KEY, actionIndex);
        }
        CoreInternal.sharedInstance().events().recordSystemEvent(key, segmentation);
    }

    /**
     * Splits a cached "id@...@timestamp" record at its last parts-1 '@', so the id itself may hold
     * '@'. Null when there are too few parts.
     */
    private static String[] splitFromEnd(String entry, int parts) {
        String[] result = new String[parts];
        String rest = entry;
        for (int i = parts - 1; i > 0; i--) {
            int at = rest.lastIndexOf('@');
            if (at < 0) {
                return null;
            }
            result[i] = rest.substring(at + 1);
            rest = rest.substring(0, at);
        }
        result[0] = rest;
        return result;
    }

    private static Context context() {
        return application != null ? application : CoreInternal.sharedInstance().context_;
    }

    private static int smallIcon(Context context) {
        int icon = context.getApplicationInfo().icon;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                icon = info.metaData.getInt(DEFAULT_PUSH_ICON_META, icon);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return icon;
    }

    /**
     * "default" is the system notification sound; another name is a raw resource of the app
     * (extension ignored). Unknown names give null, which keeps the channel's sound.
     */
    private static Uri soundUri(Context context, String sound) {
        if (sound == null || sound.isEmpty()) {
            return null;
        }
        if ("default".equalsIgnoreCase(sound)) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        String name = sound.contains(".") ? sound.substring(0, sound.lastIndexOf('.')) : sound;
        int res = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        return res != 0 ? Uri.parse("android.resource://" + context.getPackageName() + "/" + res) : null;
    }

    /**
     * End of a TIMER countdown in epoch ms: now + duration unless the type is END_TIME, else the
     * endTime (epoch ms or ISO-8601 with offset). Null when neither is usable.
     */
    private static Long timerEnd(TimerTemplate template, long now) {
        if (template.getCountDownType() != CountDownType.END_TIME && template.getDuration() != null) {
            return now + template.getDuration();
        }
        String end = template.getEndTime();
        if (end == null) {
            return null;
        }
        try {
            return Long.parseLong(end.trim());
        } catch (NumberFormatException ignored) {
        }
        try {
            return OffsetDateTime.parse(end.trim()).toInstant().toEpochMilli();
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.w("[PushHandler] unreadable timer endTime: " + end, e);
            return null;
        }
    }
}
