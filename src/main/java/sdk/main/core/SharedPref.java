/*
 * Persists the SDK's local state in two Android SharedPreferences files: a main store for queued
 * network requests, recorded events, config strings, referrer and in-app messages, and a push
 * store for consent, cached push interactions, messaging mode and provider, and cached push
 * messages. Queued requests and events are kept as one string joined with DELIMITER, and each
 * change reads the whole string, edits it as a list and writes it back. Push-side helpers are
 * static and take a Context, so they work before any instance exists. Static synchronized methods
 * lock on the class, and instance synchronized methods lock on the instance. Before a queue add,
 * count caps and an optional total file-size limit from the core config decide whether the oldest
 * entry is dropped.
 */
package sdk.main.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.inappmessaging.model.message.IAMMessage;

class SharedPref {

    /**
     * Request queue cap checked on every addConnection. The field is not final, so code in this
     * package can change it at runtime.
     */
    static int MAX_REQUESTS = 1000;
    private static final String PREFERENCES = "INTRACK_STORE";
    /**
     * Push store file name. The instance field and all static helpers open this same name, so they
     * read and write the same data.
     */
    private static final String PREFERENCES_PUSH = "ir.[Intrack].android.api.messaging";
    private static final String CONSENT_GCM_PREFERENCES = "ir.[Intrack].android.api.messaging.consent.gcm";
    private static final String APP_INSTALL_EVENT_RECORDED = "APP_INSTALL_EVENT_RECORDED";
    private static final String CONNECTIONS_PREFERENCE = "CONNECTIONS";
    private static final String EVENTS_PREFERENCE = "EVENTS";
    private static final String STAR_RATING_PREFERENCE = "STAR_RATING";
    private static final String DYNAMIC_CONFIG_VALUES = "DYNAMIC_CONFIG";
    private static final String CACHED_ADVERTISING_ID = "ADVERTISING_ID";
    private static final String CACHED_DELIVERY_PUSH_EVENTS = "CACHED_DELIVERY_PUSH_EVENTS";
    private static final String CACHED_DELIVERY_CUSTOM_CHANNEL = "CACHED_DELIVERY_CUSTOM_CHANNEL";
    private static final String CACHED_CLICKED_PUSH_EVENTS = "CACHED_CLICKED_PUSH_EVENTS";
    private static final String CACHED_CLICKED_CUSTOM_CHANNEL = "CACHED_CLICKED_CUSTOM_CHANNEL";
    private static final String CACHED_DISMISS_PUSH_EVENTS = "CACHED_DISMISS_PUSH_EVENTS";
    private static final String CACHED_REJECTED_PUSH_EVENTS = "CACHED_REJECTED_PUSH_EVENTS";
    private static final String CACHED_PUSH_MESSAGING_MODE = "PUSH_MESSAGING_MODE";
    private static final String REST_SERVER_URL = "REST_SERVER_URL";
    private static final String CACHED_PUSH_MESSAGING_PROVIDER = "PUSH_MESSAGING_PROVIDER";
    private static final String CACHED_PUSH_MESSAGES = "CACHED_PUSH_MESSAGES";
    private static final String LATEST_PUSH_CHANNEL_ID = "LATEST_PUSH_CHANNEL_ID";
    private static final String IN_APP_MESSAGES = "IN_APP_MESSAGES";
    private static final String PUSH_TOKEN_DATE = "PUSH_TOKEN_DATE";

    private final String appFileDirPath;

    /**
     * Separator for the joined request and event strings. Stored entries must not contain this
     * sequence, because reading splits on it.
     */
    private static final String DELIMITER = ":::";
    /**
     * Upper bound on in-app messages kept under one storage key. setIAMessages trims the oldest
     * entries down to this number.
     */
    private static final int MAX_IAMESSAGE_PER_USER = 10;
    private static final Gson gson = new Gson();
    /**
     * Main store and push store, opened once in the constructor. The static helpers reopen the
     * push store by name.
     */
    private final SharedPreferences preferences_, preferencesPush_;
    ModuleLog L;
    /**
     * Event cap. It is lower than the request cap, so the event list is trimmed sooner.
     */
    private static final int MAX_EVENTS = 100;

    //constructor
    SharedPref(Context context, ModuleLog logger) {
        // Rejected up front because all three lookups below dereference the context.
        if (context == null) {
            throw new IllegalArgumentException("must provide valid context");
        }

        preferences_ = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferencesPush_ = createPreferencesPush(context);
        // App data directory, the parent of getFilesDir(). Eviction checks look under it for the
        // shared_prefs XML files to measure their size.
        appFileDirPath = provideAppDirPathFrom(context);

        this.L = logger;

    }

    /**
     * Shared by the instance constructor and the static push helpers, so every path uses the same
     * file and mode.
     */
    static SharedPreferences createPreferencesPush(Context context){
        return context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
    }

    /**
     * Null or empty input is ignored, so a URL stored earlier stays in place rather than being
     * erased.
     */
    public synchronized void setRestServerUrl(String restServerUrl) {
        if (restServerUrl != null && !restServerUrl.isEmpty()) {
            preferences_.edit().putString(REST_SERVER_URL, restServerUrl).apply();
        }
    }

    /**
     * Static so the URL can be read without an instance. Returns null until setRestServerUrl has
     * stored a value.
     */
    public static String getRestServerUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(REST_SERVER_URL, null);
    }

    /**
     * Splits the stored string on DELIMITER, so "a:::b" gives ["a","b"]. The empty check is needed
     * because splitting "" would give one empty entry instead of none.
     */
    public String[] connections() {
        String entries = preferences_.getString(CONNECTIONS_PREFERENCE, "");
        if (entries.length() == 0) return new String[0];
        return entries.split(DELIMITER);
    }

    /**
     * Same splitting as connections(), applied to the stored event JSON strings.
     */
    public String[] events() {
        String entries = preferences_.getString(EVENTS_PREFERENCE, "");
        if (entries.length() == 0) return new String[0];
        return entries.split(DELIMITER);
    }

    /**
     * Entries that are not valid JSON, or that Event.fromJSON turns into null, are dropped
     * silently. The list is sorted, so index 0 holds the oldest timestamp, which is the entry
     * eviction removes.
     */
    public List<Event> eventsList() {
        String[] events = events();
        List<Event> list = new ArrayList<>(events.length);
        for (String eventJSONStr : events) {
            try {
                JSONObject eventJSON = new JSONObject(eventJSONStr);
                Event event = Event.fromJSON(eventJSON);

                if (event != null) {
                    list.add(event);
                }
            } catch (JSONException ignored) {}
        }

        // sort events by timestamp in ascending order
        Collections.sort(list, new Comparator<Event>() {
            @Override
            public int compare(Event e1, Event e2) {
                // The difference of the two long timestamps decides the order. For timestamps 1000
                // and 1500 the result is -500, so the 1000 event comes first.
                return (int)(e1.timestamp - e2.timestamp);
            }
        });

        return list;
    }

    /**
     * Checks the raw stored string without splitting it, which is cheaper than
     * connections().length.
     */
    public boolean isEmptyConnections() {
        String entries = preferences_.getString(CONNECTIONS_PREFERENCE, "");
        return entries.length() == 0;
    }

    /**
     * Appends one request to the end of the queue, so index 0 is always the oldest. Null and empty
     * requests are ignored. At the count cap, or when the files are over the size limit, one
     * oldest entry is dropped first: with 1000 stored and a cap of 1000, the first is removed and
     * the new one added, leaving 1000.
     */
    public synchronized void addConnection(String request) {
        if (request == null) return;
        if (request.length() > 0) {
            List<String> storageCache = new ArrayList<>(Arrays.asList(connections()));
            if (isConnectionEvictionNeeded(storageCache.size())) storageCache.remove(0);
            storageCache.add(request);

            preferences_.edit().putString(CONNECTIONS_PREFERENCE, join(storageCache, DELIMITER)).apply();
        }
    }

    /**
     * List.remove drops only the first entry equal to the request. The queue is rewritten only
     * when something was removed, which avoids a needless write.
     */
    public synchronized void removeConnection(String request) {
        if (request == null) return;

        if (request.length() > 0) {
            List<String> storageCache = new ArrayList<>(Arrays.asList(connections()));

            if(storageCache.remove(request)){
                preferences_.edit().putString(CONNECTIONS_PREFERENCE, join(storageCache, DELIMITER)).apply();
            }
        }
    }

    /**
     * A null array is ignored. Otherwise the whole stored queue is replaced with the given
     * entries.
     */
    protected synchronized void replaceConnections(String[] connections){
        if(connections != null){
            replaceConnectionsList(new ArrayList<String>(Arrays.asList(connections)));
        }
    }

    /**
     * Overwrites the queue as a whole. An empty list stores "", which connections() reads back as
     * no entries.
     */
    protected synchronized void replaceConnectionsList(List<String> connections){
        if(connections != null) {
            preferences_.edit().putString(CONNECTIONS_PREFERENCE, join(connections, DELIMITER)).apply();
        }
    }

    /**
     * Not synchronized itself; the public addEvent overload calls it while holding the instance
     * lock. The list comes back sorted by timestamp, so eviction removes the event with the
     * earliest timestamp, not the last one added.
     */
    void addEvent(Event event) {
        List<Event> storageCache = eventsList();
        if (isEventEvictionNeeded(storageCache.size())) storageCache.remove(0);
        storageCache.add(event);

        preferences_.edit().putString(EVENTS_PREFERENCE, joinEvents(storageCache, DELIMITER)).apply();
    }

    void setStarRatingPreferences(String cStarRating) {
        preferences_.edit().putString(STAR_RATING_PREFERENCE, cStarRating).apply();
    }

    /**
     * Returns "" when nothing is stored. The config and advertising-id getters below behave the
     * same way.
     */
    String getStarRatingPreferences() {
        return preferences_.getString(STAR_RATING_PREFERENCE, "");
    }

    void setDynamicConfigValues(String cDynamicConfig) {
        preferences_.edit().putString(DYNAMIC_CONFIG_VALUES, cDynamicConfig).apply();
    }

    String getDynamicConfigValues() {
        return preferences_.getString(DYNAMIC_CONFIG_VALUES, "");
    }

    void setCachedAdvertisingId(String id) {
        preferences_.edit().putString(CACHED_ADVERTISING_ID, id).apply();
    }

    String getCachedAdvertisingId() {
        return preferences_.getString(CACHED_ADVERTISING_ID, "");
    }

    /**
     * Consent lives in the push store, so the static getConsentPushNoInit can read it without an
     * instance.
     */
    void setConsentPush(boolean isConsentGiven) {
        preferencesPush_.edit().putBoolean(CONSENT_GCM_PREFERENCES, isConsentGiven).apply();
    }

    /**
     * Defaults to false, so push consent counts as not given until it is set.
     */
    Boolean getConsentPush() {
        return preferencesPush_.getBoolean(CONSENT_GCM_PREFERENCES, false);
    }

    /**
     * Stays false until appInstallEventRecorded(true) is called, and clear() resets it to false.
     */
    Boolean isAppInstallEventRecorded() {
        return preferencesPush_.getBoolean(APP_INSTALL_EVENT_RECORDED, false);
    }

    void appInstallEventRecorded(boolean isAppInstallEventRecorded) {
        preferencesPush_.edit().putBoolean(APP_INSTALL_EVENT_RECORDED, isAppInstallEventRecorded).apply();
    }

    /**
     * Reads the same key as getConsentPush, but from a Context, so it can run before the SDK
     * builds a SharedPref.
     */
    public static Boolean getConsentPushNoInit(final Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        return preferencesPush_.getBoolean(CONSENT_GCM_PREFERENCES, false);
    }



    /**
     * Builds an Event from the given key, segmentation maps, user details and timestamp, then
     * stores it through addEvent(Event). That call applies the event cap and size eviction. The
     * maps are assigned to the event fields directly.
     */
    public synchronized void addEvent(String key, Map<String, String> segmentation,
                                      Map<String, Integer> segmentationInt, Map<String, Double> segmentationDouble, Map<String, Long> segmentationLong, Map<String, Boolean> segmentationBool, Map<String, JSONObject> segmentationJson, Map<String, JSONArray> segmentationObjArray,
                                      UserDetails userDetails, long timestamp) {

        Event event = new Event(key);
        event.key = key;
        event.segmentation = segmentation;
        event.segmentationDouble = segmentationDouble;
        event.segmentationLong = segmentationLong;
        event.segmentationInt = segmentationInt;
        event.segmentationBoolean = segmentationBool;
        event.segmentationObject = segmentationJson;
        event.segmentationArray = segmentationObjArray;

        event.timestamp = timestamp;
        event.userDetails = userDetails;
        addEvent(event);
    }

    /**
     * Loads and parses every stored event, removes those matching through Event's equals, and
     * rewrites the store only if something was removed. A null or empty collection does nothing.
     */
    public synchronized void removeEvents(Collection<Event> events) {
        if (events == null) return;
        if (events.size() > 0) {
            List<Event> storageCache = eventsList();

            if (storageCache.removeAll(events)) {
                preferences_.edit().putString(EVENTS_PREFERENCE, joinEvents(storageCache, DELIMITER)).apply();
            }
        }
    }

    /**
     * Serializes each event with toJSON and joins the strings with the delimiter. This is the
     * format eventsList() parses back.
     */
    static String joinEvents(Collection<Event> events, String delimiter) {
        List<String> list = new ArrayList<>();
        for(Event event :events){
            list.add(event.toJSON().toString());
        }

        return join(list, delimiter);
    }

    // User Cached Custom Channel Deliveries and Clicks
    public static synchronized void cacheCustomChannelDelivery(String customChannelId, Long timestamp, Context context) {
        // Stored as "id@timestamp" in a string set, so repeating the same id and timestamp adds no
        // second entry.
        addStringToPreferences(CACHED_DELIVERY_CUSTOM_CHANNEL, String.format("%s@%s", customChannelId, timestamp), context);
    }

    /**
     * Three fields joined with '@': channel id, counter uid and timestamp.
     */
    public static synchronized void cacheCustomChannelClick(String customChannelId, String counterUid, Long timestamp, Context context) {
        addStringToPreferences(CACHED_CLICKED_CUSTOM_CHANNEL, String.format("%s@%s@%s", customChannelId, counterUid, timestamp), context);
    }

    /**
     * Returns an empty set when nothing is cached. Callers read the set and then call
     * clearCachedCustomChannelDelivery once the entries are handled.
     */
    static Set<String> getCachedCustomChannelDelivery(final Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        return preferencesPush_.getStringSet(CACHED_DELIVERY_CUSTOM_CHANNEL, Collections.<String>emptySet());
    }

    static Set<String> getCachedCustomChannelClick(final Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        return preferencesPush_.getStringSet(CACHED_CLICKED_CUSTOM_CHANNEL, Collections.<String>emptySet());
    }

    /**
     * Removes the whole delivery set at once, not single entries.
     */
    static void clearCachedCustomChannelDelivery(final Context context) {
        final SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        preferencesPush_.edit().remove(CACHED_DELIVERY_CUSTOM_CHANNEL).apply();
    }

    static void clearCachedCustomChannelClick(final Context context) {
        final SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        preferencesPush_.edit().remove(CACHED_CLICKED_CUSTOM_CHANNEL).apply();
    }

    // User Push Events Cached
    public static synchronized void cacheEventDelivery(String messageId, Long timestamp, Context context) {
        // Entry format "messageId@timestamp". Rejection and dismiss entries below use the same
        // format under their own keys.
        addStringToPreferences(CACHED_DELIVERY_PUSH_EVENTS, String.format("%s@%s", messageId, timestamp), context);

    }

    public static synchronized void cacheEventRejection(String messageId, Long timestamp, Context context) {
        addStringToPreferences(CACHED_REJECTED_PUSH_EVENTS, String.format("%s@%s", messageId, timestamp), context);
    }

    /**
     * Click entries carry the action id between the message id and the timestamp.
     */
    public static synchronized void cacheEventClick(String messageId, String actionId, Long timestamp, Context context) {
        addStringToPreferences(CACHED_CLICKED_PUSH_EVENTS, String.format("%s@%s@%s", messageId, actionId, timestamp), context);
    }

    public static synchronized void cacheEventDismiss(String messageId, Long timestamp, Context context) {
        addStringToPreferences(CACHED_DISMISS_PUSH_EVENTS, String.format("%s@%s", messageId, timestamp), context);
    }

    /**
     * Read-modify-write of one string set in the push store. It is not synchronized itself; the
     * static synchronized callers serialize it on the class lock. A new HashSet is written because
     * the set returned by getStringSet must not be changed in place.
     */
    private static void addStringToPreferences(String key, String val, Context context) {
        SharedPreferences prefs = createPreferencesPush(context);
        Set<String> events = prefs.getStringSet(key, Collections.<String>emptySet());

        Set<String> newEvents = new HashSet<>(events);
        newEvents.add(val);

        prefs.edit().putStringSet(key, newEvents).apply();
    }

    /**
     * Returns an empty set when nothing is cached. The clicked, dismissed and rejected getters
     * below work the same way on their own keys.
     */
    static Set<String> getCachedDeliveryEvents(final Context context) {
        return createPreferencesPush(context).getStringSet(CACHED_DELIVERY_PUSH_EVENTS, Collections.<String>emptySet());
    }

    static Set<String> getCachedClickedEvents(final Context context) {
        return createPreferencesPush(context).getStringSet(CACHED_CLICKED_PUSH_EVENTS, Collections.<String>emptySet());
    }

    static Set<String> getCachedDismissedEvents(final Context context) {
        return createPreferencesPush(context).getStringSet(CACHED_DISMISS_PUSH_EVENTS, Collections.<String>emptySet());
    }

    static Set<String> getCachedRejectedEvents(final Context context) {
        return createPreferencesPush(context).getStringSet(CACHED_REJECTED_PUSH_EVENTS, Collections.<String>emptySet());
    }

    /**
     * Removes the whole delivery set, so entries cached after the caller's read and before this
     * call are lost too.
     */
    static void clearCachedDeliveryEvents(final Context context) {
        createPreferencesPush(context).edit().remove(CACHED_DELIVERY_PUSH_EVENTS).apply();
    }

    static void clearCachedClickedEvents(final Context context) {
        createPreferencesPush(context).edit().remove(CACHED_CLICKED_PUSH_EVENTS).apply();
    }

    static void clearCachedDismissEvents(final Context context) {
        createPreferencesPush(context).edit().remove(CACHED_DISMISS_PUSH_EVENTS).apply();
    }

    static void clearCachedRejectedEvents(final Context context) {
        createPreferencesPush(context).edit().remove(CACHED_REJECTED_PUSH_EVENTS).apply();
    }

    public static void cacheLastMessagingMode(int messagingMode, final Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        preferencesPush_.edit().putInt(CACHED_PUSH_MESSAGING_MODE, messagingMode).apply();
    }

    /**
     * -1 means no messaging mode has been cached yet.
     */
    public static int getLastMessagingMode(final Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        return preferencesPush_.getInt(CACHED_PUSH_MESSAGING_MODE, -1);
    }

    public static void storeMessagingProvider(int provider, final Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        preferencesPush_.edit().putInt(CACHED_PUSH_MESSAGING_PROVIDER, provider).apply();
    }

    public static int getMessagingProvider(final Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        // Defaults to 0 when no provider has been stored.
        return preferencesPush_.getInt(CACHED_PUSH_MESSAGING_PROVIDER, 0);
    }

    public static synchronized void setLatestPushChannel(String latestPushChannel, final Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        preferencesPush_.edit().putString(LATEST_PUSH_CHANNEL_ID, latestPushChannel).apply();
    }

    public static synchronized String getLatestPushChannel(final Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        return preferencesPush_.getString(LATEST_PUSH_CHANNEL_ID, null);
    }

    /**
     * The Long is unboxed for putLong, so date must not be null.
     */
    public static synchronized void setNextPushTokenDate(Long date, final Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        preferencesPush_.edit().putLong(PUSH_TOKEN_DATE, date).apply();
    }

    public static synchronized long getNextPushTokenDate(final Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        // Returns 0 when no date has been stored.
        return preferencesPush_.getLong(PUSH_TOKEN_DATE, 0);
    }

    /**
     * Parses the cached map with Gson and returns only the entries that are not expired. The
     * result is an empty map when nothing is stored, because Gson returns null for an empty
     * string. Any exception during parsing or filtering makes it return null instead. Expired
     * entries are only filtered here; the stored JSON is not rewritten.
     */
    public static synchronized HashMap<String, PushAmpCacheMessage> getCachedPushMessages(final Context context) {

        final SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        HashMap<String, PushAmpCacheMessage> postCacheMessages = null;

        try {
            String jsonMessages =  preferencesPush_.getString(CACHED_PUSH_MESSAGES, "");

            Type type = new TypeToken<HashMap<String, PushAmpCacheMessage>>(){}.getType();
            HashMap<String, PushAmpCacheMessage> tmpMessages = gson.fromJson(jsonMessages,type);
            postCacheMessages = new HashMap<>();

            if(tmpMessages!=null) {
                for (Map.Entry<String, PushAmpCacheMessage> entry : tmpMessages.entrySet()) {
                    if (!entry.getValue().isExpired()) {
                        postCacheMessages.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (Exception ignored) {
            return null;
        }

       return postCacheMessages;
    }

   /**
    * Returns the first entry that is neither expired nor shown, in HashMap iteration order, which
    * is not insertion order. Returns null when there is none or when parsing fails.
    */
   public static synchronized PushAmpCacheMessage getACachedPushMessage(final Context context) {

            final SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);

            try {

                String jsonMessages = preferencesPush_.getString(CACHED_PUSH_MESSAGES, "");
                Type type = new TypeToken<HashMap<String, PushAmpCacheMessage>>() {
                }.getType();
                HashMap<String, PushAmpCacheMessage> tmpMessages = gson.fromJson(jsonMessages, type);
                HashMap<String, PushAmpCacheMessage> postCacheMessages = new HashMap<>();


                if(tmpMessages!=null) {
                    for (Map.Entry<String, PushAmpCacheMessage> entry : tmpMessages.entrySet()) {
                        if (!entry.getValue().isExpired() && !entry.getValue().getShowed()) {
                            return entry.getValue();
                        }
                    }
                }
                }catch(Exception ignored){
            }

            return null;

    }

    /**
     * Rewrites the whole cached map with expired entries pruned and the message added or replaced
     * under its id. For example, stored {A expired, B} plus C gives {B, C}. With canEdit false, an
     * id that is already present, expired or not, leaves the store untouched. Any failure removes
     * the entire cache key and logs the error.
     */
    public static synchronized void addCachedPushMessage(PushAmpCacheMessage message, final Context context, Boolean canEdit) {

        final SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        HashMap<String, PushAmpCacheMessage> postCacheMessages = null;
        try {
            String jsonMessages = preferencesPush_.getString(CACHED_PUSH_MESSAGES, "");
            Type type = new TypeToken<HashMap<String, PushAmpCacheMessage>>() {
            }.getType();
            HashMap<String, PushAmpCacheMessage> tmpMessages = gson.fromJson(jsonMessages, type);
            // Runs before pruning, so an expired copy of the same id still blocks the add when
            // canEdit is false.
            if (!canEdit && tmpMessages != null && tmpMessages.get(message.getId()) != null) {
                return;
            }
            postCacheMessages = new HashMap<>();

            if(tmpMessages!=null) {
                for (Map.Entry<String, PushAmpCacheMessage> entry : tmpMessages.entrySet()) {
                    if (!entry.getValue().isExpired()) {
                        postCacheMessages.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            postCacheMessages.put(message.getId(), message);

            // Serialized with the same Gson instance and map type the readers use, so they can
            // parse it back.
            preferencesPush_.edit().putString(CACHED_PUSH_MESSAGES, gson.toJson(postCacheMessages)).apply();
        } catch (Exception e) {
            preferencesPush_.edit().remove(CACHED_PUSH_MESSAGES).apply();
            CoreInternal.sharedInstance().L.e(e.toString());
        }
    }

    /**
     * Returns the message for the id, or null when it is missing or expired. When nothing is
     * stored the parsed map is null, so the lookup throws, and the catch logs the error and
     * returns null.
     */
    public static synchronized PushAmpCacheMessage getCachedPushMessage(String messageId,final Context context) {

            final SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
            PushAmpCacheMessage message = null;
            try {

                String jsonMessages =  preferencesPush_.getString(CACHED_PUSH_MESSAGES, "");
                Type type = new TypeToken<HashMap<String, PushAmpCacheMessage>>(){}.getType();
                HashMap<String, PushAmpCacheMessage> tmpMessages = gson.fromJson(jsonMessages,type);
                message = tmpMessages.get(messageId);
                if(message != null && message.isExpired()) {
                return null;
                }
                return message;
            } catch (Exception e) {
                CoreInternal.sharedInstance().L.e(e.toString());
                return null;
            }

        }

    /**
     * Reads "referrer" from the main store. getInstallReferrerStatic reads the same key from the
     * push store, so the two can return different values.
     */
    public synchronized String getInstallReferrer() {
        try {
            return preferences_ != null ? preferences_.getString("referrer", null) : null;
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("could not read install referrer, error: " + e.getLocalizedMessage());
        }
        return null;
    }

    public static synchronized String getInstallReferrerStatic(Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        try {
            return preferencesPush_.getString("referrer", null);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("could not read install referrer, error: " + e.getLocalizedMessage());
        }
        return null;
    }


    /**
     * Removes the referrer only from the main store. deleteInstallReferrerStatic clears the copy
     * in the push store.
     */
    public synchronized void deleteInstallReferrer() {
        try {
            if (preferences_ != null) {
                preferences_.edit().remove("referrer").apply();
            }
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("could not read install referrer, error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Push-store counterpart of deleteInstallReferrer, usable with only a Context.
     */
    public static synchronized void deleteInstallReferrerStatic(Context context) {
        SharedPreferences preferencesPush_ = context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
        try {
            preferencesPush_.edit().remove("referrer").apply();
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("could not read install referrer, error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Trims the caller's LinkedHashMap in place, removing the oldest entries in insertion order,
     * then saves it as JSON under IN_APP_MESSAGES plus the suffix. With 13 messages, extra is 3,
     * so the first 3 keys are removed and 10 remain. With exactly 10 the check passes but extra is
     * 0, so nothing is removed. Any exception, including a null map, is logged and nothing is
     * written.
     */
    void setIAMessages(LinkedHashMap<String, IAMMessage> messages, String storedKeySuffix) {
        try {
            if (isIAMMessagesEvictionNeeded(messages.size())) {
                Iterator<String> iterator = messages.keySet().iterator();
                int extra = messages.size() - MAX_IAMESSAGE_PER_USER;

                while (extra > 0 && iterator.hasNext()) {

                    //remove first N messages
                    iterator.next();
                    iterator.remove();
                    extra--;
                }
            }
            // The suffix gives each caller-chosen scope its own key, so the 10-message limit
            // applies per key.
            String storedKey = IN_APP_MESSAGES + storedKeySuffix;
            preferences_.edit().putString(storedKey, gson.toJson(messages)).apply();
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Error setting IAMessages");
        }

    }

    /**
     * Parses into a LinkedHashMap so insertion order survives the round trip and setIAMessages
     * trims the right entries. Returns null when the key is missing, because Gson returns null for
     * "", and null when parsing fails.
     */
    LinkedHashMap<String, IAMMessage> getIAMessages(String storedKeySuffix) {
        try {
            String storedKey = IN_APP_MESSAGES + storedKeySuffix;
            String content = preferences_.getString(storedKey, "");
            if (content != null) {
                Type type = new TypeToken<LinkedHashMap<String, IAMMessage>>() {
                }.getType();

                return gson.fromJson(content, type);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Get the size of a SharedPreferences file in Kilobytes
     *
     * @return file size in KB or negative number if error
     */
    private static synchronized double getSharedPrefFileSizeKB(String prefFileName, String appDataDir) {
        // -1 signals that the directory is null, the file does not exist or the lookup threw.
        double fileSizeKB = -1.0;
        if (appDataDir != null) {
            try {
                // SharedPreferences files live as "<data dir>/shared_prefs/<name>.xml", which is
                // why PREFERENCES and PREFERENCES_PUSH can be measured by name.
                String prefFilePath = String.format("%s/shared_prefs/%s.xml", appDataDir, prefFileName);
                File file = new File(prefFilePath);
                if (file.exists()) {
                    // Bytes divided by 1024.0, so a 3072-byte file gives 3.0 KB.
                    fileSizeKB = file.length() / 1024.0 ;
                }
            } catch (Exception ex) {
            }
        }
        return fileSizeKB;
    }

    /**
     * Returns false when the core config is missing or the size limit is zero or negative.
     * Otherwise both store files are added up in KB and compared with the limit. For example, 600
     * KB plus 500 KB gives 1100, which is over a limit of 1024, so it returns true.
     */
    private static synchronized boolean isEvictionNeeded(String appFileDirPath) {
        if (CoreInternal.sharedInstance().config_ == null) return false;
        if (CoreInternal.sharedInstance().config_.sdkLocalStorageMaxFileSize > 0) {
            double storagePrefSizeKB = getSharedPrefFileSizeKB(PREFERENCES, appFileDirPath);
            double pushPrefSizeKB    = getSharedPrefFileSizeKB(PREFERENCES_PUSH, appFileDirPath);
            if (pushPrefSizeKB < 0) pushPrefSizeKB = 0; // a failed size lookup of the push file counts as empty
            return storagePrefSizeKB + pushPrefSizeKB > CoreInternal.sharedInstance().config_.sdkLocalStorageMaxFileSize;
        } else {
            return false;
        }
    }
    /**
     * True at the 100-event cap or when the size check says the files are too big. Either way the
     * caller drops only one event per add.
     */
    private synchronized boolean isEventEvictionNeeded(int currCount) {
        return (currCount >= MAX_EVENTS) || isEvictionNeeded(appFileDirPath);
    }

    /**
     * Same rule as for events, with MAX_REQUESTS as the count cap.
     */
    private synchronized boolean isConnectionEvictionNeeded(int currCount) {
        return (currCount >= MAX_REQUESTS) || isEvictionNeeded(appFileDirPath);
    }

    /**
     * Count only; file size is not considered for in-app messages.
     */
    private synchronized boolean isIAMMessagesEvictionNeeded(int currCount) {
        return (currCount >= MAX_IAMESSAGE_PER_USER);
    }

    /**
     * The parent of the files directory is the app's data directory, which holds shared_prefs.
     */
    private static String provideAppDirPathFrom(Context applicationCtx) {
        return applicationCtx.getFilesDir().getParent();
    }

    /**
     * Puts the delimiter between items but not after the last. ["a","b","c"] gives "a:::b:::c",
     * one item gives itself, and an empty collection gives "".
     */
    static String join(Collection<String> values, String delimiter) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (String data : values) {
            builder.append(data);
            if ((i + 1) < values.size()) {
                builder.append(delimiter);
            }
            i += 1;
        }
        return builder.toString();
    }

    /**
     * Generic access to any key in the main store. Returns null when the key is absent.
     */
    public synchronized String getPreference(String key) {
        return preferences_.getString(key, null);
    }

    /**
     * A null value deletes the key, so getPreference then returns null again.
     */
    public synchronized void setPreference(String key, String value) {
        if (value == null) {
            preferences_.edit().remove(key).apply();
        } else {
            preferences_.edit().putString(key, value).apply();
        }
    }

    /**
     * Editor.clear() empties every key of the main store, including referrer, config strings and
     * in-app messages, not just the two queues removed above it. The push store is then wiped as
     * well, which drops consent, cached push data and the app-install flag.
     */
    synchronized void clear() {
        SharedPreferences.Editor prefsEditor = preferences_.edit();
        prefsEditor.remove(EVENTS_PREFERENCE);
        prefsEditor.remove(CONNECTIONS_PREFERENCE);
        prefsEditor.clear();
        prefsEditor.apply();
        preferencesPush_.edit().clear().apply();
    }
}
