/*
 * Holds one recorded event (its name, time in milliseconds, optional user details and segmentation
 * values split by value type) and converts it to and from the JSON form that is stored and sent.
 * fromJSON reads "eventName", "eventTime", the user fields stored flat at the top level and an
 * "eventData" object whose values it sorts into the typed maps by their runtime type. toJSON
 * writes the same keys back, merging every typed map into a single "eventData" object. equals and
 * hashCode look only at the key, the timestamp and the String segmentation map.
 */
package sdk.main.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered Event
 */
class Event {
    /**
     * Key names shared by fromJSON and toJSON, so the two stay symmetric and a serialized event
     * reads back with the same name, time and data.
     */
    private static final String KEY_KEY = "eventName";
    private static final String TIMESTAMP_KEY = "eventTime";
    private static final String EVENT_DATA_KEY = "eventData";
    /**
     * Each map holds values of one type only; toJSON merges them in the order String, Integer,
     * Double, Boolean, Long, JSONObject, JSONArray, so a key present in two maps ends up with the
     * later map's value.
     */
    public Map<String, String> segmentation;
    public Map<String, Integer> segmentationInt;
    public Map<String, Double> segmentationDouble;
    public Map<String, Boolean> segmentationBoolean;
    public Map<String, Long> segmentationLong;
    public Map<String, JSONObject> segmentationObject;
    public Map<String, JSONArray> segmentationArray;
    /**
     * Written flat into the top level of the event JSON, not as a nested object; fromJSON always
     * sets it, even when no user field is present.
     */
    public UserDetails userDetails;
    public String key;
    /**
     * Milliseconds; set from the clock at construction and replaced by fromJSON only when
     * "eventTime" parses.
     */
    public long timestamp;

    /**
     * Stamps the current time; fromJSON passes a null key and fills it in from the JSON
     * afterwards.
     */
    Event(String key) {
        this.key = key;
        this.timestamp = CoreProxy.getCurrentTimeMs();
    }

    /**
     * Returns null when a JSONException occurs or when the key ends up null or empty. Otherwise it
     * returns an event whose missing fields keep their defaults: the construction time, null maps,
     * and empty-but-present user details.
     */
    static Event fromJSON(JSONObject json) {
        Event event = new Event(null);

        try {
            if (!json.isNull(KEY_KEY)) {
                event.key = json.getString(KEY_KEY);
            }

            // A separate try so that a missing "eventTime" (optString gives an empty string) or
            // one that fails to parse keeps the construction-time timestamp instead of discarding
            // the whole event.
            try {
                event.timestamp = Utils.parseDate(json.optString(TIMESTAMP_KEY)).getTime();
            } catch (Exception ignored) {
                // ignore
            }

            UserDetails userDetails = new UserDetails();
            if (json.has("firstName")) {
                userDetails.firstName = json.getString("firstName");
            }

            if (json.has("lastName")) {
                userDetails.lastName = json.getString("lastName");
            }

            if (json.has("email")) {
                userDetails.email = json.getString("email");
            }

            if (json.has("phone")) {
                userDetails.phone = json.getString("phone");
            }

            if (json.has("country")) {
                userDetails.country = json.getString("country");
            }

            if (json.has("state")) {
                userDetails.state = json.getString("state");
            }

            if (json.has("city")) {
                userDetails.city = json.getString("city");
            }

            if (json.has("gender")) {
                // toJSON writes the gender constant in lower case, so it is upper-cased here
                // before valueOf to match the enum name again.
                userDetails.gender = ApiUserGender.valueOf(json.getString("gender").toUpperCase());
            }

            if (json.has("birthday")) {
                userDetails.birthday = Utils.parseDate(json.getString("birthday"));
            }

            if (json.has("company")) {
                userDetails.company = json.getString("company");
            }

            if (json.has("hashedPhone")) {
                userDetails.hashedPhone = json.getString("hashedPhone");
            }

            if (json.has("hashedEmail")) {
                userDetails.hashedEmail = json.getString("hashedEmail");
            }

            if (json.has("smsOptIn")) {
                userDetails.smsOptIn = json.getBoolean("smsOptIn");
            }

            if (json.has("emailOptIn")) {
                userDetails.emailOptIn = json.getBoolean("emailOptIn");
            }

            if (json.has("pushOptIn")) {
                userDetails.pushOptIn = json.getBoolean("pushOptIn");
            }

            if (json.has("webPushOptIn")) {
                userDetails.webPushOptIn = json.getBoolean("webPushOptIn");
            }

            if (json.has("userId")) {
                userDetails.userId = json.getString("userId");
            }

            // Copies each attribute as the raw value org.json holds for it, so nested objects and
            // arrays stay as JSONObject or JSONArray.
            if (json.has("attributes")) {
                JSONObject attributes = json.getJSONObject("attributes");
                Iterator<String> iterator = attributes.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    userDetails.userAttributes.put(key, attributes.get(key));
                }
            }
            event.userDetails = userDetails;

            // isNull is true both for a missing key and for a JSON null; in either case all seven
            // segmentation maps stay null.
            if (!json.isNull(EVENT_DATA_KEY)) {
                JSONObject eventData = json.getJSONObject(EVENT_DATA_KEY);
                Map<String, String> segmentationMap = new HashMap<>();
                Map<String, Integer> segmentationMapInt = new HashMap<>();
                Map<String, Double> segmentationMapDouble = new HashMap<>();
                Map<String, Boolean> segmentationMapBoolean = new HashMap<>();
                Map<String, Long> segmentationMapLong = new HashMap<>();
                Map<String, JSONObject> segmentationMapObject = new HashMap<>();
                Map<String, JSONArray> segmentationMapArray = new HashMap<>();
                Iterator<String> iterator = eventData.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Null values are skipped, so they land in no map and disappear on the next
                    // toJSON.
                    if (eventData.isNull(key)) {
                        continue;
                    }
                    Object obj = eventData.opt(key);
                    // Dispatches on the boxed type org.json produced for the value. Example:
                    // {"a":3,"b":2.5,"c":"x","d":true} puts a=3 in the Integer map, b=2.5 in the
                    // Double map, c in the String map and d in the Boolean map. Any type not
                    // listed falls through to getString.
                    if (obj instanceof Double) {
                        segmentationMapDouble.put(key, eventData.getDouble(key));
                    } else if (obj instanceof Integer) {
                        segmentationMapInt.put(key, eventData.getInt(key));
                    } else if (obj instanceof Long) {
                        segmentationMapLong.put(key, eventData.getLong(key));
                    } else if (obj instanceof Boolean) {
                        segmentationMapBoolean.put(key, eventData.getBoolean(key));
                    } else if (obj instanceof JSONObject) {
                        segmentationMapObject.put(key, eventData.getJSONObject(key));
                    } else if (obj instanceof JSONArray) {
                        segmentationMapArray.put(key, eventData.getJSONArray(key));
                    } else {
                        segmentationMap.put(key, eventData.getString(key));
                    }
                }
                // All seven maps are assigned, empty ones included, so once "eventData" was
                // present none of them is null.
                event.segmentation = segmentationMap;
                event.segmentationDouble = segmentationMapDouble;
                event.segmentationInt = segmentationMapInt;
                event.segmentationLong = segmentationMapLong;
                event.segmentationBoolean = segmentationMapBoolean;
                event.segmentationObject = segmentationMapObject;
                event.segmentationArray = segmentationMapArray;
            }
        } catch (JSONException e) {
            // Logs and nulls the event, so the check below returns null rather than a half-filled
            // event.
            CoreInternal.sharedInstance().L.w("Got exception converting JSON to an Event", e);
            event = null;
        }

        // An event must have a name; for example {"eventName":""} yields null.
        if (event == null || event.key == null || event.key.length() <= 0) {
            return null;
        }

        return event;
    }

    /**
     * Convert this event to a JSONObject
     *
     * @return JSONObject representation of this event
     */
    JSONObject toJSON() {
        JSONObject object = new JSONObject();

        try {
            object.put(KEY_KEY, this.key);
            // Formatted with Utils.formatDate, the counterpart of the Utils.parseDate call in
            // fromJSON.
            object.put(TIMESTAMP_KEY, Utils.formatDate(this.timestamp));
            if (this.userDetails != null) {
                if (this.userDetails.firstName != null) {
                    object.put("firstName", this.userDetails.firstName);
                }

                if (this.userDetails.lastName != null) {
                    object.put("lastName", this.userDetails.lastName);
                }

                if (this.userDetails.email != null) {
                    object.put("email", this.userDetails.email);
                }

                if (this.userDetails.phone != null) {
                    object.put("phone", this.userDetails.phone);
                }

                if (this.userDetails.country != null) {
                    object.put("country", this.userDetails.country);
                }

                if (this.userDetails.state != null) {
                    object.put("state", this.userDetails.state);
                }

                if (this.userDetails.city != null) {
                    object.put("city", this.userDetails.city);
                }

                if (this.userDetails.gender != null) {
                    // Lower-cased here; fromJSON upper-cases it again before valueOf.
                    object.put("gender", this.userDetails.gender.toString().toLowerCase());
                }

                if (this.userDetails.birthday != null) {
                    object.put("birthday", Utils.formatDate(this.userDetails.birthday));
                }

                if (this.userDetails.company != null) {
                    object.put("company", this.userDetails.company);
                }

                if (this.userDetails.hashedPhone != null) {
                    object.put("hashedPhone", this.userDetails.hashedPhone);
                }

                if (this.userDetails.hashedEmail != null) {
                    object.put("hashedEmail", this.userDetails.hashedEmail);
                }

                // The opt-in flags are nullable wrappers; null means unset and the key is left out
                // instead of being written as false.
                if (this.userDetails.smsOptIn != null) {
                    object.put("smsOptIn", this.userDetails.smsOptIn);
                }

                if (this.userDetails.emailOptIn != null) {
                    object.put("emailOptIn", this.userDetails.emailOptIn);
                }

                if (this.userDetails.pushOptIn != null) {
                    object.put("pushOptIn", this.userDetails.pushOptIn);
                }

                if (this.userDetails.webPushOptIn != null) {
                    object.put("webPushOptIn", this.userDetails.webPushOptIn);
                }

                if (this.userDetails.userId != null) {
                    object.put("userId", this.userDetails.userId);
                }

                if (this.userDetails.userAttributes != null) {
                    // Utils.objectifyMap turns the attribute map into a JSON value for the
                    // "attributes" key that fromJSON reads back.
                    object.put("attributes", Utils.objectifyMap(this.userDetails.userAttributes));
                }
            }

            // add segmentation
            JSONObject segmentation = new JSONObject();
            if (this.segmentation != null) {
                for (Map.Entry<String, String> entry : this.segmentation.entrySet()) {
                    segmentation.put(entry.getKey(), entry.getValue());
                }
            }
            if (this.segmentationInt != null) {
                for (Map.Entry<String, Integer> entry : this.segmentationInt.entrySet()) {
                    segmentation.put(entry.getKey(), entry.getValue());
                }
            }
            if (this.segmentationDouble != null) {
                for (Map.Entry<String, Double> entry : this.segmentationDouble.entrySet()) {
                    segmentation.put(entry.getKey(), entry.getValue());
                }
            }
            if (this.segmentationBoolean != null) {
                for (Map.Entry<String, Boolean> entry : this.segmentationBoolean.entrySet()) {
                    segmentation.put(entry.getKey(), entry.getValue());
                }
            }
            if (this.segmentationLong != null) {
                for (Map.Entry<String, Long> entry : this.segmentationLong.entrySet()) {
                    segmentation.put(entry.getKey(), entry.getValue());
                }
            }
            if (this.segmentationObject != null) {
                for (Map.Entry<String, JSONObject> entry : this.segmentationObject.entrySet()) {
                    segmentation.put(entry.getKey(), entry.getValue());
                }
            }
            if (this.segmentationArray != null) {
                for (Map.Entry<String, JSONArray> entry : this.segmentationArray.entrySet()) {
                    segmentation.put(entry.getKey(), entry.getValue());
                }
            }

            // "eventData" is written only when at least one entry exists, so an event without
            // segmentation reads back with null maps.
            if (segmentation.keys().hasNext()) {
                object.put(EVENT_DATA_KEY, segmentation);
            }
        } catch (JSONException e) {
            // On failure the object built so far is still returned, possibly without some fields.
            CoreInternal.sharedInstance().L.w("Got exception converting an Event to JSON", e);
        }

        return object;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores userDetails and every typed map except the String one, so two events
        // that differ only in their Integer or Double segmentation compare equal.
        if (o != null && o instanceof Event) {
            Event event = (Event)o;

            return Objects.equals(this.key, event.key) && this.timestamp == event.timestamp && Objects.equals(this.segmentation, event.segmentation);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Each null or zero part is replaced by 1 before the XOR, and the timestamp is cast to
        // int, which keeps its low 32 bits. The hash uses the same three fields as equals, so
        // equal events hash alike.
        return (this.key != null ? this.key.hashCode() : 1)^(this.segmentation != null ? this.segmentation.hashCode() : 1)^(this.timestamp != 0 ? (int)this.timestamp : 1);
    }
}
