package sdk.main.core;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * ISO 8601 in UTC with milliseconds, e.g. "2024-05-01T10:15:30.123Z". formatDate writes it and
     * parseDate reads it back to the same millisecond.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private static SimpleDateFormat dateFormat() {
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns null for null or text that is not a date in the format formatDate writes.
     */
    public static Date parseDate(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        try {
            return dateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Long timestampMs) {
        return timestampMs == null ? null : dateFormat().format(new Date(timestampMs));
    }

    public static String formatDate(Date date) {
        return date == null ? null : dateFormat().format(date);
    }

    /**
     * Converts a map to JSON. Nested maps become objects, collections and arrays become arrays,
     * dates are formatted, null becomes JSON null and other objects are written as text.
     */
    public static JSONObject objectifyMap(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                json.put(entry.getKey(), toJsonValue(entry.getValue()));
            } catch (JSONException ignored) {
                // a non-finite number cannot be written; it is left out
            }
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            return objectifyMap((Map<String, Object>) value);
        }
        if (value instanceof Date) {
            return formatDate((Date) value);
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            if (value instanceof Collection) {
                for (Object item : (Collection<Object>) value) {
                    array.put(toJsonValue(item));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    array.put(toJsonValue(Array.get(value, i)));
                }
            }
            return array;
        }
        return value.toString();
    }

    /**
     * Converts a JSON object to a map: nested objects become maps, arrays become lists and JSON
     * null becomes null.
     */
    public static Map<String, Object> mapifyJsonObject(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.opt(key)));
        }
        return map;
    }

    private static Object fromJsonValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return mapifyJsonObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.opt(i)));
            }
            return list;
        }
        return value;
    }

    /**
     * Reads a JSON object given as text into a map of its values as text. Returns null when the
     * text is null, empty or not a JSON object.
     */
    public static Map<String, String> extractNestedMap(String jsonText) {
        if (jsonText == null || jsonText.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonText);
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.isNull(key) ? null : json.getString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean isDeviceTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isDeviceTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A push of this SDK (it carries an id or a trackingId) with neither title nor message text.
     */
    public static boolean isSilentPushFromInTrack(Map<String, String> data) {
        if (data == null || (data.get(ModulePush.KEY_ID) == null && data.get(ModulePush.KEY_TRACKING_ID) == null)) {
            return false;
        }
        return isEmpty(data.get(ModulePush.KEY_TITLE)) && isEmpty(data.get(ModulePush.KEY_MESSAGE));
    }

    /**
     * True when the payload's "debug" value is "true" (any letter case).
     */
    public static boolean isMessageDebugActive(Map<String, String> data) {
        return data != null && Boolean.parseBoolean(data.get("debug"));
    }

    /**
     * Lists cached push ids with their shown flag for a log line, e.g. "[a(showed=true), b(showed=false)]".
     */
    public static String adaptCacheMessage4Log(HashMap<String, PushAmpCacheMessage> messages) {
        if (messages == null) {
            return "null";
        }
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, PushAmpCacheMessage> entry : messages.entrySet()) {
            PushAmpCacheMessage message = entry.getValue();
            items.add(entry.getKey() + "(showed=" + (message != null && message.getShowed()) + ")");
        }
        return items.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
