/*
 * Keeps the in-app messages for the current user, persists them, and hands display decisions to a
 * ModuleIAMFlows object. Incoming lists, as JSON or already parsed, are merged into an ordered map
 * keyed by message id. That map is stored under the user id, or the device id when there is no
 * user id, and is reloaded when the user changes. Lifecycle callbacks and raised events reach the
 * flows object only after initFinished has enabled the module, and they also track the activity
 * that messages are drawn over. Display callbacks record system events, then update or drop the
 * stored entry under the module's lock and store the map again.
 */
package sdk.main.core;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks;
import sdk.main.core.inappmessaging.display.InAppMessagingDisplay;
import sdk.main.core.inappmessaging.model.message.IAMMessage;

/**
 * Registered as an event listener, so raised events reach onEventRaised, which forwards them to
 * the flows object once the module is enabled.
 */
public class ModuleIAM extends ModuleBase implements ModuleEvents.InTrackEventListener {
    /**
     * Created in the constructor. The IAM type declares no members here.
     */
    final IAM iamInterface;
    private final Gson gson = new Gson();
    ModuleLog L;
    /**
     * Stays false until initFinished finds the feature allowed and an application present. Every
     * forwarding method checks it, so flows is never used through them while it is still null.
     */
    boolean isEnabled = false;
    /**
     * Keys of the system events recorded through _int.events(). Each event carries the message id
     * under "id". RECEIVED is recorded when an id first enters parsedMessages, and the other four
     * come from the display callbacks.
     */
    static final String RECEIVED_EVENT_KEY = "IN_APP_RECEIVED";
    static final String IMPRESSION_EVENT_KEY = "IN_APP_DELIVERED";
    static final String CLICK_EVENT_KEY = "IN_APP_CLICK";
    static final String DISMISS_EVENT_KEY = "IN_APP_CLOSED";
    static final String FAILED_EVENT_KEY = "IN_APP_VIEW_FAILED";
    /**
     * Set in initFinished and null before that. It decides which stored message shows on which
     * screen.
     */
    private ModuleIAMFlows flows;
    /**
     * Keeps insertion order, keyed by message id. updateMessages, updateUserId and the display
     * callbacks all change it while holding this object's lock. processStoredMessages replaces it
     * with a new map instead of clearing it.
     */
    LinkedHashMap<String, IAMMessage> parsedMessages = new LinkedHashMap<>();
    // Last activity seen by the lifecycle callbacks, used to display messages
    private Activity currentlyBoundActivity;
    // Set when a message fell due with no live activity, so the next resumed one shows it
    private boolean displayMissed = false;
    /**
     * Created only when config.application is non-null, so displayProperMessage relies on the
     * module being enabled.
     */
    private InAppMessagingDisplay inAppMessagingDisplay;
    /**
     * Only the logger and the IAM instance are set here. Everything that depends on config waits
     * for initFinished.
     */
    ModuleIAM(CoreInternal coreInternal, Config config) {
        super(coreInternal);
        L = coreInternal.L;
        iamInterface = new IAM();
    }

    /**
     * Returns the live map, not a copy, so callers see later merges and removals.
     */
    public Map<String, IAMMessage> getParsedMessages() {
        return parsedMessages;
    }

    /**
     * Does nothing until the module is enabled. This and the overloads below are forwarded to
     * flows unchanged.
     */
    public void customNavigatedTo(String activityName) {
        if (isEnabled) {
            flows.customNavigatedTo(activityName);
        }
    }

    public void customNavigatedTo(String activityName, Map<String, Object> segmentation) {
        if (isEnabled) {
            flows.customNavigatedTo(activityName, segmentation);
        }
    }

    /**
     * Screen data can be keyed by a name, an activity or a fragment. Each form is passed to the
     * matching flows overload.
     */
    public void updateScreenData(String screenName, Map<String, Object> data) {
        if (isEnabled) {
            flows.updateScreenData(screenName, data);
        }
    }

    public void updateScreenData(Activity activity, Map<String, Object> data) {
        if (isEnabled) {
            flows.updateScreenData(activity, data);
        }
    }

    public void updateScreenData(Fragment fragment, Map<String, Object> data) {
        if (isEnabled) {
            flows.updateScreenData(fragment, data);
        }
    }

    /**
     * Storage is keyed by user id, so after telling the MQTT client about the new id, the messages
     * saved for that id replace the ones in memory.
     */
    synchronized void updateUserId(String userId) {
        MqttController.INSTANCE.updateUserId(userId);
        processStoredMessages();
    }

    /**
     * Parses a JSON array with Gson into a list and hands it to the list overload. For example,
     * "[]" parses to an empty list, which that overload logs and ignores. Malformed JSON is logged
     * and leaves the current messages untouched.
     */
    synchronized void updateMessages(String messages) {
        if (!_int.isInitialized()) {
            L.e("[Intrack].init must be called before updateMessages");
            return;
        }
        if (messages == null || messages.isEmpty()) {
            L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            ArrayList<IAMMessage> newMessages = gson.fromJson(messages, new TypeToken<ArrayList<IAMMessage>>() {
            }.getType());
            updateMessages(newMessages);
        } catch (Exception e) {
            L.e("[ModuleIAM] updating inApp Messages failed " + e.getMessage());
        }
    }

    /**
     * Merges a batch into parsedMessages, stores the result and then runs the flows. Expired
     * messages and those with a show count of 0 are removed. New ids are recorded as received and
     * added. Ids that are already known keep their stored object.
     */
    synchronized void updateMessages(List<IAMMessage> messages) {
        if (!_int.isInitialized()) {
            L.e("Intrack].init must be called before updateMessages");
            return;
        }
        if (messages == null || messages.isEmpty()) {
            L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            if (L.logEnabled()) {
                L.d("[ModuleIAM] receive [" + messages.size() + "] new messages");
            }
            long currentTime = CoreProxy.getCurrentTimeMs();
            for (IAMMessage mItem : messages) {
                // Null entries in the list are skipped rather than aborting the batch.
                if (mItem == null) continue;
                String iId = mItem.getId();
                // A message without an id gets the current time in milliseconds as its id. Two
                // id-less messages in the same millisecond therefore share an id, and only the
                // first is added.
                if (iId == null) {
                    iId = String.valueOf(CoreProxy.getCurrentTimeMs());
                    mItem.setId(iId);
                }
                // && binds tighter than ||, so this reads as (end date set and past) or (show
                // count 0). For example, with an end date of 1000 ms and a current time of 2000
                // ms, the message is removed. An end date equal to the current time passes this
                // check.
                if (mItem.getEndDate() != null && mItem.getEndDate().getTime() < currentTime || mItem.getShowCount() == 0) {
                    parsedMessages.remove(iId);
                } else if (!parsedMessages.containsKey(iId)) {
                    Map<String, Object> segments = new HashMap<>();
                    segments.put("id", iId);
                    _int.events().recordSystemEvent(RECEIVED_EVENT_KEY, segments);
                    parsedMessages.put(iId, mItem);
                }
            }
            L.d("[ModuleIAM] we have totally " + parsedMessages.size() + " message");
            // The merged map is persisted before the flows run, so storage matches memory even if
            // processing throws.
            storeMessages();
            processMessages();
        } catch (Exception e) {
            L.e("[ModuleIAM] updating inApp Messages failed " + e.getMessage());
        }
    }

    /**
     * The storage key is the user id, falling back to the device id when no user id is set.
     * processStoredMessages reads with the same rule.
     */
    protected void storeMessages() {
        String iUserId = _int.getUserId() == null ? _int.getDeviceID() : _int.getUserId();
        _int.config_.sharedPref.setIAMessages(parsedMessages, iUserId);
    }

    /**
     * All scheduling is left to flows. This class only stores messages and draws them when asked.
     */
    private void processMessages() {
        flows.processMessages();
    }

    /*
     * Loads the stored messages of the current user and keeps the ones that have not expired
     */
    private void processStoredMessages() {
        // Any failure while loading is logged at debug level and leaves whatever part of the new
        // map was filled in.
        try {
            String iUserId = _int.getUserId() == null ? _int.getDeviceID() : _int.getUserId();
            LinkedHashMap<String, IAMMessage> oldMessages = _int.config_.sharedPref.getIAMessages(iUserId);
            // The map is replaced before loading, so when nothing is stored for this id the module
            // ends with an empty map and the flows are not run.
            parsedMessages = new LinkedHashMap<>();
            if (oldMessages != null) {
                L.d("[ModuleIAM] we have totally" + oldMessages.size() + "messages");
                long currentTime = CoreProxy.getCurrentTimeMs();
                for (Map.Entry<String, IAMMessage> item : oldMessages.entrySet()) {
                    String id = item.getKey();
                    IAMMessage message = item.getValue();
                    // On load, a message whose end date equals now is dropped. Like updateMessages,
                    // this keeps messages with no end date.
                    if ((message.getEndDate() == null) || message.getEndDate().getTime() > currentTime) {
                        parsedMessages.put(id, message);
                    }
                }
                // Runs only when something was stored, after the expired entries have been
                // filtered out.
                processMessages();
                L.d("[ModuleIAM] we have " + parsedMessages.size() + " stored message");
            }
        } catch (Exception e) {
            L.d("[ModuleIAM] processStoredMessages faced with error : " + e.getMessage());
        }
    }

    @Override
    void deviceIdChanged() {
        // Only the MQTT client learns the new device id. The in-memory messages are not reloaded
        // here, unlike in updateUserId.
        MqttController.INSTANCE.updateDeviceId(_int.getDeviceID());
    }

    @Override
    public void initFinished(Config config) {
        // The feature stays off while the device id is in temporary mode, even if in-app messaging
        // is enabled in config.
        if (!_int.connectionQueue_.getDeviceId().temporaryIdModeEnabled() && config.enableInAppMessaging) {
            L.v("[ModuleIAM] Initialising");
            if (config.autoTrackingUseShortName) {
                L.d("[ModuleIAM] Enabling automatic view tracking short names");
            }
            // Flows is created even when no application is set, but isEnabled then stays false, so
            // nothing is forwarded to it.
            flows = new ModuleIAMFlows(this);
            if (config.application != null && config.enableInAppMessaging) {
                inAppMessagingDisplay = new InAppMessagingDisplay();
                if (config.inAppListener != null) {
                    inAppMessagingDisplay.setListener(config.inAppListener);
                }
                // Stored messages are loaded before the MQTT client starts and before isEnabled is
                // set.
                processStoredMessages();
                MqttController.INSTANCE.init(config.context.getApplicationContext());
                MqttController.INSTANCE.initIAM();
                isEnabled = true;
                // Without automatic activity and fragment tracking, a synthetic navigation to a
                // start page gives flows an initial screen to match messages against.
                if (!config.inAppMessagingActivityAndFragmentAutoTracking) {
                    L.d("[ModuleIAMFlows] screenTracking is off, so we add a starting page");
                    this.customNavigatedTo("[INT]_START_PAGE", null);
                }
            }
        }
    }

    @Override
    public void callbackOnActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Forwarded only while enabled. This and the stopped, save-state and destroyed callbacks
        // pass the activity to flows as received.
        if (isEnabled) {
            flows.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void callbackOnActivityStarted(Activity activity) {
        if (isEnabled) {
            flows.onActivityStarted(activity);
        }
    }

    @Override
    public void callbackOnActivityResumed(Activity activity) {
        // A resumed activity becomes the display target. If a message fell due while no activity
        // was live, the messages are processed again now.
        if (isEnabled) {
            if (activity != null) {
                currentlyBoundActivity = activity;
                flows.onActivityResumed(activity);
                if (displayMissed) {
                    displayMissed = false;
                    processMessages();
                }
            }
            // The display object and the MQTT client are notified even when the activity is null.
            if (inAppMessagingDisplay != null)
                inAppMessagingDisplay.onActivityResumed(activity);
            MqttController.INSTANCE.onActivityResume();
        }
    }

    @Override
    public void callbackOnActivityPaused(Activity activity) {
        if (isEnabled) {
            if (activity != null) {
                // A pausing activity also becomes the bound one, so it stays the target until
                // another activity replaces it or it is destroyed. displayProperMessage then
                // checks whether it is finishing or destroyed.
                currentlyBoundActivity = activity;
                flows.onActivityPaused(activity);
            }
            if (inAppMessagingDisplay != null)
                inAppMessagingDisplay.onActivityPaused(activity);
            MqttController.INSTANCE.onActivityPaused();
        }
    }

    @Override
    public void callbackOnActivityStopped(Activity activity) {
        if (isEnabled) {
            flows.onActivityStopped(activity);
        }
    }

    @Override
    public void callbackOnActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (isEnabled) {
            flows.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void callbackOnActivityDestroyed(Activity activity) {
        if (isEnabled) {
            // The binding is cleared only when the destroyed activity is the bound one. Destroying
            // another activity in the background leaves the current target in place.
            if (activity == currentlyBoundActivity) {
                currentlyBoundActivity = null;
            }
            flows.onActivityDestroyed(activity);
        }
    }

    @Override
    void onActivityStarted(Activity activity) {
        if (isEnabled && activity != null) {
            currentlyBoundActivity = activity;
        }
    }

    /**
     * Returns false, and shows nothing, when no live activity is bound.
     */
    boolean displayProperMessage(IAMMessage message) {
        // A null message shows nothing but still returns true. A displayMessage that throws is
        // logged and also returns true.
        if (message != null) {
            // With no usable activity, the flag makes the next resumed activity rerun
            // processMessages.
            if (currentlyBoundActivity == null || currentlyBoundActivity.isFinishing() || currentlyBoundActivity.isDestroyed()) {
                displayMissed = true;
                return false;
            }
            try {
                if (currentlyBoundActivity != null) {
                    inAppMessagingDisplay.displayMessage(
                            currentlyBoundActivity, message, new InAppMessagingDisplayCallbacks() {
                                @Override
                                public void impressionDetected() {
                                    String iId = message.getId();
                                    Map<String, Object> segments = new HashMap<>();
                                    segments.put("id", iId);
                                    _int.events().recordSystemEvent(IMPRESSION_EVENT_KEY, segments);
                                    // Detect impression of in app message
                                    // Callbacks run on the main thread while updateMessages may run on another, so
                                    // the shared map is read, changed and stored under the same lock.
                                    synchronized (ModuleIAM.this) {
                                        // The entry is looked up again by id, because the map may
                                        // have been replaced or the message removed since display
                                        // began. A show count of 2 drops to 1 and the message is
                                        // stored again. A show count of 1 drops to 0 and the
                                        // message is removed.
                                        IAMMessage currentMessage = parsedMessages.get(iId);
                                        if (currentMessage != null) {
                                            try {
                                                currentMessage.decreaseShowCount();
                                                int iShowCounter = currentMessage.getShowCount();
                                                L.i("[ModuleIAM] impressionDetected on message with message data:" + currentMessage);
                                                if (iShowCounter <= 0) {
                                                    parsedMessages.remove(iId);
                                                } else {
                                                    // Putting back an existing key does not change its
                                                    // position in the LinkedHashMap.
                                                    parsedMessages.put(iId, currentMessage);
                                                }
                                                storeMessages();
                                            } catch (Exception e) {
                                                L.e("[ModuleIAM] impressionDetected couldn't remove from parsedMessage" + e.getMessage());
                                            }
                                        } else {
                                            L.w("[ModuleIAM] impressionDetected with id" + iId + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                                        }
                                    }
                                }

                                @Override
                                public void messageDismissed(InAppMessagingDismissType dismissType) {
                                    String iId = message.getId();
                                    Map<String, Object> segments = new HashMap<>();
                                    segments.put("id", iId);
                                    segments.put("dismissType", dismissType);
                                    _int.events().recordSystemEvent(DISMISS_EVENT_KEY, segments);
                                    synchronized (ModuleIAM.this) {
                                        IAMMessage currentMessage = parsedMessages.get(iId);
                                        if (currentMessage != null) {
                                            try {
                                                // The count is zeroed on the object itself, so
                                                // anything else holding this instance also sees it
                                                // as used up.
                                                currentMessage.setShowCount(0);
                                                L.i("[ModuleIAM] try to remove message on messageDismissed event with message data:" + currentMessage + "from parsedMessages");
                                                parsedMessages.remove(iId);
                                                storeMessages();
                                            } catch (Exception e) {
                                                L.e("[ModuleIAM] messageDismissed couldn't remove from parsedMessage" + e.getMessage());
                                            }
                                        } else {
                                            L.w("[ModuleIAM] messageDismissed with id" + iId + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                                        }
                                    }
                                }

                                @Override
                                public void messageClicked(String uri) {
                                    String iId = message.getId();
                                    Map<String, Object> segments = new HashMap<>();
                                    segments.put("id", iId);
                                    if (uri != null && !uri.isEmpty()) {
                                        segments.put("actionUrl", uri);
                                    }
                                    _int.events().recordSystemEvent(CLICK_EVENT_KEY, segments);
                                    synchronized (ModuleIAM.this) {
                                        IAMMessage currentMessage = parsedMessages.get(iId);
                                        if (currentMessage != null) {
                                            try {
                                                currentMessage.setShowCount(0);
                                                L.i("[ModuleIAM] try to remove message on messageClicked event with message data:" + currentMessage + "from parsedMessages");
                                                parsedMessages.remove(iId);
                                                storeMessages();
                                            } catch (Exception e) {
                                                L.e("[ModuleIAM] messageClicked couldn't remove from parsedMessage" + e.getMessage());
                                            }
                                        } else {
                                            L.w("[ModuleIAM] messageClicked with id" + iId + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                                        }
                                    }
                                }

                                @Override
                                public void displayErrorEncountered(InAppMessageListener.ErrorMessageReason reason) {
                                    String iId = message.getId();
                                    Map<String, Object> segments = new HashMap<>();
                                    segments.put("id", iId);
                                    segments.put("reason", reason);
                                    _int.events().recordSystemEvent(FAILED_EVENT_KEY, segments);
                                    synchronized (ModuleIAM.this) {
                                        IAMMessage currentMessage = parsedMessages.get(iId);
                                        if (currentMessage != null) {
                                            try {
                                                currentMessage.setShowCount(0);
                                                parsedMessages.remove(iId);
                                                storeMessages();
                                            } catch (Exception e) {
                                                L.e("[ModuleIAM] displayErrorEncountered couldn't remove from parsedMessage" + e.getMessage());
                                            }
                                        } else {
                                            L.w("[ModuleIAM] displayErrorEncountered with id" + iId + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                                        }
                                    }
                                }
                            }
                    );
                }
            } catch (Exception e) {
                L.e("[ModuleIAM] displaying message(" + message + ")  got error" + e.getMessage());
            }
        }
        return true;
    }

    @Override
    public void onEventRaised(final String key, final Map<String, Object> segmentation, final UserDetails userDetails, final UtilsTime.Instant instant, final boolean isSystemEvent, final boolean recorded) {
        if (!isEnabled) {
            return;
        }
        flows.onEventRaised(
                key, segmentation, userDetails, instant, isSystemEvent, recorded);
    }
    //Public Interface
    public static class IAM { }
}
