/*
 * Records named events with their segmentation. Both public calls lead to record, which differ
 * only in the isSystemEvent flag given to listeners. record checks init and the name, sorts each
 * segmentation value into one of seven maps by type, and adds the logged-in user id and one
 * timestamp. It then stores the event in the EventQueue and tells every listener registered
 * through addListener. Finally it forces a send once enough events are waiting.
 */
package sdk.main.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records events: each one is stored in the EventQueue with its segmentation split by value type
 * and the current user, then told to the listeners. Stored events leave for the backend when the
 * queue is flushed.
 */
public class ModuleEvents extends ModuleBase {
    /**
     * Once this many events wait, they are handed to the connection queue.
     */
    static final int EVENT_QUEUE_SIZE_THRESHOLD = 10;

    /**
     * Listeners get the caller's segmentation map, not the typed split. From record, recorded is
     * always true.
     */
    public interface InTrackEventListener {
        void onEventRaised(String key, Map<String, Object> segmentation, UserDetails userDetails, UtilsTime.Instant instant, boolean isSystemEvent, boolean recorded);
    }

    private final EventQueue eventQueue;
    /**
     * Iteration walks a snapshot, so a listener added while record is dispatching causes no
     * ConcurrentModificationException and waits for the next event.
     */
    private final List<InTrackEventListener> listeners = new CopyOnWriteArrayList<>();

    ModuleEvents(CoreInternal coreInternal, EventQueue eventQueue) {
        super(coreInternal);
        this.eventQueue = eventQueue;
    }

    void addListener(InTrackEventListener listener) {
        listeners.add(listener);
    }

    public void recordEvent(String key, Map<String, Object> segmentation) {
        record(key, segmentation, false);
    }

    /**
     * An event the SDK records itself (push, in-app, custom channel, app update).
     */
    public void recordSystemEvent(String key, Map<String, Object> segmentation) {
        record(key, segmentation, true);
    }

    private void record(String key, Map<String, Object> segmentation, boolean isSystemEvent) {
        if (!_int.isInitialized()) {
            _int.L.e("[ModuleEvents] init must be called before recording events");
            return;
        }
        // A stored event without a name is never read back (Event.fromJSON), so it is refused here.
        if (key == null || key.isEmpty()) {
            _int.L.e("[ModuleEvents] an event needs a non-empty name, ignoring it");
            return;
        }
        // A null segmentation becomes an empty map, so the loop and the listeners both get a map.
        if (segmentation == null) {
            segmentation = new HashMap<>();
        }
        Map<String, String> strings = new HashMap<>();
        Map<String, Integer> ints = new HashMap<>();
        Map<String, Double> doubles = new HashMap<>();
        Map<String, Long> longs = new HashMap<>();
        Map<String, Boolean> booleans = new HashMap<>();
        Map<String, JSONObject> objects = new HashMap<>();
        Map<String, JSONArray> arrays = new HashMap<>();
        for (Map.Entry<String, Object> entry : segmentation.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            // Entries with a null name or value are left out of the stored maps but still reach
            // listeners in the original map.
            if (name == null || value == null) {
                continue;
            }
            // The order of the checks decides the bucket. For example, Short 3 goes to ints, Long
            // 3 to longs, Float 1.1f to doubles as 1.1, and true to booleans.
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                ints.put(name, ((Number) value).intValue());
            } else if (value instanceof Long || value instanceof BigInteger) {
                longs.put(name, ((Number) value).longValue());
            } else if (value instanceof Float || value instanceof BigDecimal) {
                // through the text form, so 1.1f stays 1.1 rather than its binary expansion
                doubles.put(name, Double.parseDouble(value.toString()));
            } else if (value instanceof Number) {
                // Any other Number, such as Double 2.5, is stored as its double value.
                doubles.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                booleans.put(name, (Boolean) value);
            } else if (value instanceof JSONObject || value instanceof Map) {
                objects.put(name, (JSONObject) Utils.toJsonValue(value));
            } else if (value instanceof JSONArray || value instanceof Collection || value.getClass().isArray()) {
                arrays.put(name, (JSONArray) Utils.toJsonValue(value));
            } else {
                // Whatever matches no earlier branch, such as a String or an enum, is stored by
                // toString.
                strings.put(name, value.toString());
            }
        }

        // With no logged-in user, user stays null. Otherwise only its userId is filled.
        UserDetails user = null;
        String userId = _int.getUserId();
        if (userId != null) {
            user = new UserDetails();
            user.userId = userId;
        }
        // The same instant goes to the queue and to every listener, so they agree on the event
        // time.
        UtilsTime.Instant instant = UtilsTime.getCurrentInstant();
        eventQueue.recordEvent(key, strings, ints, doubles, longs, booleans, objects, arrays, user, instant);
        _int.L.d("[ModuleEvents] recorded event " + key);

        for (InTrackEventListener listener : listeners) {
            // A failing listener is logged and skipped, so the other listeners and the flush check
            // below still run.
            try {
                listener.onEventRaised(key, segmentation, user, instant, isSystemEvent, true);
            } catch (Exception e) {
                _int.L.w("[ModuleEvents] an event listener failed", e);
            }
        }

        // This runs after the event is queued. For example, the tenth waiting event makes size 10,
        // which forces a send.
        if (eventQueue.size() >= EVENT_QUEUE_SIZE_THRESHOLD) {
            _int.sendEventsForced();
        }
    }
}
