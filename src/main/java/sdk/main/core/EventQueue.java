/*
 * Uses a SharedPref as a persistent event queue: recordEvent stores events, size counts what is
 * stored, and events drains everything stored into one URL-encoded JSON array string. Because
 * events removes what it read before returning, each stored event is handed out once and the
 * caller is responsible for delivering it.
 */
package sdk.main.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event queue
 */
class EventQueue {
    private final SharedPref sharedPref;

    EventQueue(SharedPref sharedPref) {
        this.sharedPref = sharedPref;
    }

    int size() {
        // Counts the stored array from sharedPref.events(), while events() reads
        // sharedPref.eventsList().
        return sharedPref.events().length;
    }

    String events() {
        // Takes one list and passes that same list to removeEvents, so the removal is tied to
        // exactly the events that were serialized.
        List<Event> events = sharedPref.eventsList();
        JSONArray eventsArray = new JSONArray();
        for (Event e : events) {
            eventsArray.put(e.toJSON());
        }
        String evJson = eventsArray.toString();
        // Removal happens before the string is returned, so the events are gone from storage even
        // if the caller never sends them.
        sharedPref.removeEvents(events);
        try {
            // UTF-8 is a charset every Java runtime must support, so the raw-JSON fallback below
            // is not expected to run.
            return URLEncoder.encode(evJson, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return evJson;
        }
    }

    /**
     * Add an Event
     *
     * @param key  event key
     * @param segmentation   event segmentation (optional)
     * @param timestamp when the event happened or null to set it to now
     */
    void recordEvent(String key, Map<String, String> segmentation, Map<String, Integer> segmentationInt, Map<String, Double> segmentationDouble, Map<String, Long> segmentationLong,
                     Map<String, Boolean> segmentationBoolean, Map<String, JSONObject> segmentationObject, Map<String, JSONArray> segmentationArray,
                     UserDetails userDetails, UtilsTime.Instant timestamp) {
        // A null timestamp means the event happened now; only its timestampMs is stored.
        if (timestamp == null) {
            timestamp = UtilsTime.getCurrentInstant();
        }
        sharedPref.addEvent(key, segmentation, segmentationInt, segmentationDouble, segmentationLong, segmentationBoolean,
            segmentationObject, segmentationArray, userDetails, timestamp.timestampMs);
    }

    /**
     * Stores an already built event unchanged, keeping its own timestamp.
     */
    void recordEvent(Event e) {
        sharedPref.addEvent(e);
    }

    SharedPref getSharedPref() {
        return sharedPref;
    }
}
