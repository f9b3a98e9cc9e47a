/*
 * Static entry point over the SDK's shared CoreInternal instance and the PushHandler helpers. Most
 * methods forward one call, catch any Exception, log it through the instance's L.e and return a
 * fallback such as false, "" or 0, so callers never see the failure. displayMessage is the one
 * method with its own logic: it logs delivery diagnostics, can build a message id from a tracking
 * id, sends in-app payloads to the in-app module, skips ids already marked as shown in the
 * SharedPref cache, then passes the decoded message to PushHandler. Most calls assume init has set
 * up the shared instance; only displayMessage checks isInitialized and falls back to a SharedPref
 * built from the given context.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreProxy {
    /**
     * A failed init is only logged, so the caller learns the outcome through isInitialized, which
     * also returns false when the status lookup itself throws.
     */
    public static void init(Config config) {
        try {
            CoreInternal.sharedInstance().init(config);
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in initialization, " + ex.getMessage());
        }
    }

    /**
     * Unlike most methods here this has no catch, so any exception from the shared instance
     * reaches the caller.
     */
    public static long getCurrentTimeMs() {
        return CoreInternal.sharedInstance().getCurrentTimeMs();
    }

    public static boolean isInitialized() {
        try {
            return CoreInternal.sharedInstance().isInitialized();
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in getting initialization status " + ex.getMessage());
        }
        return false;
    }

    public static void initNotificationService(Application context, MessagingProvider messagingProvider) {
        try {
            // The flag is set before PushHandler.init runs, so it is already in place during that
            // call.
            PushHandler.useAdditionalIntentRedirectionChecks = true;
            PushHandler.init(context, messagingProvider);
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in notification service initialization, " + ex.getMessage());
        }
    }

    public static void recordEvent(String name) {
        try {
            // Passes an empty map rather than null, so the event module always receives a segment
            // to work with.
            CoreInternal.sharedInstance().events().recordEvent(name, new HashMap<>());
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + ex.getMessage());
        }
    }

    public static void recordEvent(String name, Map<String, Object> segment) {
        try {
            CoreInternal.sharedInstance().events().recordEvent(name, segment);
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + ex.getMessage());
        }
    }

    public static void recordLogin(UserDetails user) {
        try {
            CoreInternal.sharedInstance().sessions().recordLogin(user);
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recording login, " + ex.getMessage());
        }
    }

    public static void recordLogout() {
        try {
            CoreInternal.sharedInstance().sessions().recordLogout();
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recording logout, " + ex.getMessage());
        }
    }

    public static void recordCustomChannelDelivery(Context context, String messageId) {
        try {
            CustomChannelHandler.recordEvent(context, messageId, CustomChannelHandler.EventType.DELIVERY);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelDelivery, " + e.getMessage());
        }
    }

    public static void recordCustomChannelClick(Context context, String messageId) {
        try {
            CustomChannelHandler.recordEvent(context, messageId, CustomChannelHandler.EventType.CLICK);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelClick, " + e.getMessage());
        }
    }

    public static void recordHandledException(Exception ex) {
        try {
            CoreInternal.sharedInstance().crashes().recordHandledException(ex);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + e.getMessage());
        }
    }

    public static void recordHandledException(Throwable ex) {
        try {
            CoreInternal.sharedInstance().crashes().recordHandledException(ex);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + e.getMessage());
        }
    }

    public static void recordUnhandledException(Exception exception) {
        try {
            CoreInternal.sharedInstance().crashes().recordUnhandledException(exception);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + e.getMessage());
        }
    }

    public static void recordUnhandledException(Throwable ex) {
        try {
            CoreInternal.sharedInstance().crashes().recordUnhandledException(ex);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + e.getMessage());
        }
    }

    /**
     * The navigation and screen-data methods have no catch, so any exception from the in-app
     * module reaches the caller.
     */
    public static void customNavigatedTo(String page) {
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(page);
    }

    public static void customNavigatedTo(String page, Map<String, Object> screenData) {
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(page, screenData);
    }

    public static void updateScreenData(String key, Map<String, Object> screenData) {
        CoreInternal.sharedInstance().iamModule().updateScreenData(key, screenData);
    }

    public static void updateScreenData(Activity activity, Map<String, Object> screenData) {
        CoreInternal.sharedInstance().iamModule().updateScreenData(activity, screenData);
    }

    public static void updateScreenData(Fragment fragment, Map<String, Object> screenData) {
        CoreInternal.sharedInstance().iamModule().updateScreenData(fragment, screenData);
    }

    public static void updateProfile(UserDetails user) {
        try {
            CoreInternal.sharedInstance().sessions().updateProfile(user);
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in updating profile, " + ex.getMessage());
        }
    }

    public static String getUserId() {
        // Starts as "" so a failed lookup returns an empty string rather than null; a null from
        // getUserId itself is still passed through.
        String userId = "";
        try {
            userId = CoreInternal.sharedInstance().getUserId();
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in getting user id, " + ex.getMessage());
        }
        return userId;
    }

    public static String getDeviceId() {
        // Same fallback as getUserId: "" when the lookup throws.
        String deviceId = "";
        try {
            deviceId = CoreInternal.sharedInstance().getDeviceID();
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in getting device id, " + ex.getMessage());
        }
        return deviceId;
    }

    public static void onTokenRefresh(String token) {
        try {
            PushHandler.onTokenRefresh(token);
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + ex.getMessage());
        }
    }

    public static void onTokenRefresh(String token, MessagingProvider provider) {
        try {
            PushHandler.onTokenRefresh(token, provider);
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + ex.getMessage());
        }
    }

    public static Boolean displayMessage(Context context, Map<String, String> data, String defaultChannelName, int defaultImportance, Intent launchIntentForPackage) {
        // Stays false on every path except an in-app payload or a successful PushHandler display;
        // an exception anywhere also yields false.
        boolean displayed = false;
        try {
            String msgId = data.get("id");
            String trackingId = data.get("trackingId");
            // Runs before any branching, so diagnostics are logged even for messages that are
            // later skipped as duplicates.
            sendPushDeliveryLog(data);
            // A synthetic id is built only when the payload has a trackingId but no id; a payload
            // with neither keeps msgId null and skips the shown-message cache below.
            if (msgId == null && trackingId != null) {
                SharedPref sharedPref;
                // Before init the shared config has no SharedPref, so one is built from the given
                // context to read the same stored preferences.
                if (CoreInternal.sharedInstance().isInitialized()) {
                    sharedPref = CoreInternal.sharedInstance().config_.sharedPref;
                } else {
                    sharedPref = new SharedPref(context, new ModuleLog());
                }
                JSONObject jpayload = new JSONObject();
                try {
                    jpayload.put("id", trackingId);
                    String userId = sharedPref.getPreference("intrack.user_id");
                    String deviceId = sharedPref.getPreference("ir.[Intrack].android.api.DeviceId.id");
                    String intrackAppKey = sharedPref.getPreference("ir.[Intrack].android.api.appkey");
                    // The stored app key is Base64-decoded and its bytes folded big-endian into an
                    // int, masking each byte with 0xFF to avoid sign extension. For example, bytes
                    // 0x01, 0x2C give (1 << 8) + 44 = 300. Past four bytes the earlier bytes shift
                    // out, leaving only the last four.
                    byte[] appKeyBytes = Base64.decode(intrackAppKey, Base64.DEFAULT);
                    int pid = 0;
                    for (byte b : appKeyBytes) {
                        pid = (pid << 8) + (b & 0xFF);
                    }
                    jpayload.put("productId", pid);
                    jpayload.put("timestamp", UtilsTime.currentTimestampMs());

                    // Exactly one identity field goes into the payload: userId when a stored user
                    // id exists, otherwise the stored device id as anonymousId.
                    if (userId != null) {
                        jpayload.put("userId", userId);
                    } else {
                        jpayload.put("anonymousId", deviceId);
                    }

                    // The generated id is the Base64 of the JSON text, so the same tracking id
                    // with a different timestamp yields a different id.
                    msgId = Base64.encodeToString(jpayload.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Written back into data so PushHandler.decodeMessage sees the generated id.
                data.put("id", msgId);
            }

            // In-app payloads never reach the notification display path; their "messages" string
            // goes to the in-app module and the method reports true.
            if (data.containsKey("pushType") && Objects.equals(data.get("pushType"), "IN_APP")) {
                CoreInternal.sharedInstance().moduleIAM.updateMessages(data.get("messages"));
                return true;
            } else if (msgId != null) {
                PushAmpCacheMessage pushAmpCacheMessage = SharedPref.getCachedPushMessage(msgId, context);
                // De-duplication: an id already cached with showed set returns false without
                // displaying again.
                if (pushAmpCacheMessage != null && pushAmpCacheMessage.getShowed()) {
                    return displayed;
                }
                // The id is recorded as shown before the display call, so a repeat of the same id
                // is skipped even if the display below returns false.
                SharedPref.addCachedPushMessage(new PushAmpCacheMessage(msgId, true), context, true);
            }

            // The default channel name, importance and launch intent are forwarded unchanged;
            // PushHandler decides whether anything was shown.
            if (PushHandler.displayMessage(context, PushHandler.decodeMessage(data), defaultChannelName, defaultImportance, launchIntentForPackage)) {
                displayed = true;
            }
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in displaying message, " + ex.getMessage());
        }
        return displayed;
    }

    public static void initPush(Application context) {
        try {
            PushHandler.init(context);
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in initializing push, " + ex.getMessage());
        }
    }

    public static int getLastMessagingMethod(Context context) {
        // 0 is returned when PushHandler throws, so callers cannot tell that apart from a stored
        // value of 0.
        int resultMethod = 0;
        try {
            resultMethod = PushHandler.getLastMessagingMethod(context);
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in getting last messaging method, " + ex.getMessage());
        }
        return resultMethod;
    }

    public static void onStart(Activity context) {
        try {
            CoreInternal.sharedInstance().onStart(context);
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in onStart, " + ex.getMessage());
        }
    }

    public static void onStop() {
        try {
            CoreInternal.sharedInstance().onStop();
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.e("Exception occurred in onStop, " + ex.getMessage());
        }
    }

    // Logging of delivery diagnostics must never break message handling
    private static void sendPushDeliveryLog(Map<String, String> data) {
        // Wrapped in a catch that ignores everything, since the checks below read the shared
        // instance and cached messages, and their failure must not stop displayMessage.
        try {
            CoreInternal.sharedInstance().L.v("[Delivery Log] checking source for delivery log sending.");
            logOnSilentPushInTrack(data);
            logOnDebugFieldInBody(data);
        } catch (Exception ignored) {
        }
    }

    private static void logOnSilentPushInTrack(Map<String, String> data) {
        // Returns after logging so the "not silent push" line is written only when the check
        // fails.
        if (Utils.isSilentPushFromInTrack(data)) {
            CoreInternal.sharedInstance().L.v("[Delivery Log] Silent Push From InTrack Detected");
            CoreInternal.sharedInstance().L.i("Silent Push message received");
            return;
        }
        CoreInternal.sharedInstance().L.v("[Delivery Log] message is not Silent Push From InTrack");
    }

    private static void logOnDebugFieldInBody(Map<String, String> data) {
        // When the payload asks for debugging, the ids of every cached push message are logged at
        // both verbose and info level to help trace duplicates.
        if (Utils.isMessageDebugActive(data)) {
            CoreInternal.sharedInstance().L.v("[Delivery Log] debug key found and is true");
            // Reads the cache from the shared instance's context, not the context passed to
            // displayMessage.
            String cachedIds = Utils.adaptCacheMessage4Log(SharedPref.getCachedPushMessages(CoreInternal.sharedInstance().context_));
            CoreInternal.sharedInstance().L.v("[Delivery Log] cached push IDs: " + cachedIds);
            CoreInternal.sharedInstance().L.i("cached push IDs: " + cachedIds);
            return;
        }
        CoreInternal.sharedInstance().L.v("[Delivery Log] data does not contain `debug` or `debug: true`");
    }

    /**
     * Selects which messaging service a token or notification setup belongs to in
     * initNotificationService and onTokenRefresh.
     */
    public enum MessagingProvider {
        FCM, HMS
    }

    /**
     * String constants naming SDK features; nothing in this class reads them.
     */
    static public class SdkFeatureNames {
        public static final String push = "push";
        public static final String apm = "apm";
        public static final String crashes = "crashes";
        public static final String events = "events";
        public static final String sessions = "sessions";
        public static final String feedback = "feedback";
        public static final String starRating = "star-rating";
        public static final String location = "location";
        public static final String iam = "iam";
        public static final String attribution = "attribution";
    }

    /**
     * Reads config_ straight from the shared instance with no catch, so it throws if the config
     * has not been set.
     */
    public static String getAuthKey() {
        return CoreInternal.sharedInstance().config_.authKey;
    }

    public static String getAppKey() {
        return CoreInternal.sharedInstance().config_.appKey;
    }

    public static String getSdkName() {
        return "java-native-android";
    }

    /**
     * Falls back to "" when the app id lookup throws, for example when context_ is not yet set.
     */
    public static String getPackageName() {
        try {
            return DeviceInfo.getAppId(CoreInternal.sharedInstance().context_);
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Returns what DeviceInfo.getAppLongVersionCode reports for the shared context_, or -1 if that
     * call throws.
     */
    public static long getSDKVersionCode() {
        try {
            return DeviceInfo.getAppLongVersionCode(CoreInternal.sharedInstance().context_);
        } catch (Exception e) {
            return -1;
        }
    }
    public static String getOS() {
        return DeviceInfo.getOS();
    }
    public static String getOSVersion() {
        return DeviceInfo.getOSVersion();
    }
    public static long getOSVersionCode() {
        return DeviceInfo.getOSVersionCode();
    }
    public static String getSdkVersion() {
        return "3.1.1";
    }
    /**
     * Returns the same device ID as getDeviceId, but without the catch and "" fallback.
     */
    public static String getIFA() {
        return CoreInternal.sharedInstance().getDeviceID();
    }

    /**
     * These two flags are constant and always return false, independent of config.
     */
    public static boolean isCoppaEnabled() {
        return false;
    }

    public static boolean isTrackingLimitedEnabled() {
        return false;
    }
}
