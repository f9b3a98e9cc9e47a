/*
 * Turns a push message's flat string map into typed values (colors, flags, numbers, link, media
 * URL, buttons, custom data, timer template) and exposes them through the InTrackPush.Message
 * interface. The constructor reads every field once; the parse helpers log a warning and return
 * null, or an empty button list, when a value is malformed. Clicks on the body or on a button both
 * end in recordAction, which records a system event once the core is initialized and otherwise
 * caches the click with a timestamp. Only the raw map is parcelled, so the receiving side rebuilds
 * every parsed field through the same constructor.
 */
package sdk.main.core;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ir.beltetra.android.sdk.InTrackPush;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.main.core.pushmessaging.CountDownType;
import sdk.main.core.pushmessaging.MessageType;
import sdk.main.core.pushmessaging.PushMessage;
import sdk.main.core.pushmessaging.PushMessageButton;
import sdk.main.core.pushmessaging.TimerTemplate;
import sdk.main.core.pushmessaging.TimerType;

/**
 * Holds the system event names and the keys used both in incoming message data and in the click
 * event payload.
 */
public class ModulePush {
    public static final String PUSH_DELIVERY_EVENT_KEY = "push_notification_received";
    public static final String PUSH_REJECTED_EVENT_KEY = "push_notification_rejected";
    public static final String PUSH_DISMISSED_EVENT_KEY = "push_notification_dismissed";
    public static final String PUSH_CLICK_EVENT_KEY = "push_notification_click";

    /**
     * Payload keys of the click event: "i" carries the message id and "b" the action index as a
     * string, where 0 means the body and 1 or more a button.
     */
    public static final String PUSH_EVENT_ACTION_ID_KEY = "i";
    public static final String PUSH_EVENT_ACTION_INDEX_KEY = "b";

    public static final String FCM_REGISTER_EVENT_KEY = "fcm_registered";

    static final String KEY_TRACKING_ID = "trackingId";
    static final String KEY_ID = "id";
    static final String KEY_TITLE = "title";
    static final String KEY_TITLE_COLOR = "titleColor";
    static final String KEY_MESSAGE = "message";
    static final String KEY_MESSAGE_COLOR = "messageColor";
    static final String KEY_SOUND = "sound";
    static final String KEY_BADGE = "badge";
    static final String KEY_LINK = "link";
    static final String KEY_MEDIA = "media";
    static final String KEY_BUTTONS = "buttons";
    /**
     * The button keys are looked up inside each JSON object of the buttons array, not in the
     * top-level data map.
     */
    static final String KEY_BUTTONS_TITLE = "t";
    static final String KEY_BUTTONS_LINK = "l";
    static final String KEY_CUSTOM_DATA = "customData";
    static final String KEY_STICKY = "sticky";
    static final String KEY_AUTO_DISMISS_DURATION = "autoDismissDuration";
    /**
     * KEY_TYPE and KEY_TIMER_TYPE share the text "type" without clashing, because the first is
     * read from the top-level map and the second from the nested timer template map.
     */
    static final String KEY_TYPE = "type";
    static final String KEY_TIMER_TYPE = "type";
    static final String KEY_COUNTDOWN_TYPE = "countDownType";
    static final String KEY_DURATION = "duration";
    static final String KEY_END_TIME = "endTime";
    static final String KEY_TIME_COLOR = "timeColor";
    static final String KEY_PROGRESS_BAR_COLOR = "progressBarColor";
    static final String KEY_ANDROID_DISMISS_BUTTON_LABEL = "dismissLabel";

    public static class MessageImpl implements InTrackPush.Message, Parcelable {
        /**
         * Each button keeps a reference to its parent message so a click can be reported under the
         * message id with the button's own index; icon is always 0.
         */
        static class Button implements PushMessageButton {
            private final PushMessage message;
            private final int index;
            private final String title;
            private final Uri link;
            private final int icon;

            Button(PushMessage message, int index, String title, Uri link) {
                this.message = message;
                this.index = index;
                this.title = title;
                this.link = link;
                this.icon = 0;
            }

            @Override
            public int getIndex() { return index; }

            @Override
            public String getTitle() { return title; }

            @Override
            public Uri getLink() { return link; }

            @Override
            public int getIcon() { return icon; }

            @Override
            public void recordAction(Context context) {
                // Delegating here sends button clicks down the same initialized-or-cached path as
                // body clicks, carrying the button's 1-based index.
                message.recordAction(context, index);
            }
        }

        private final String id;
        private final String title;
        private final String titleColor;
        private final String message;
        private final String messageColor;
        private final String sound;
        private final String dismissLabel;
        private final Integer badge;
        private final Uri link;
        private final URL media;
        private final boolean sticky;
        private final Long autoDismissDuration;
        private final List<PushMessageButton> buttons;
        private final Map<String, Object> customData;
        private final MessageType type;
        private final TimerTemplate timerTemplate;

        /**
         * Raw map as received; it backs getDataKeys, has and data, and is the only state written
         * to a Parcel.
         */
        private final Map<String, String> data;

        @Override
        public int hashCode() {
            // Messages with the same id hash equally; a message without an id falls back to the
            // identity hash.
            if (id != null) {
                return id.hashCode();
            }
            return super.hashCode();
        }

        public MessageImpl(Map<String, String> data) {
            this.data = data;

            this.id = data.get(KEY_ID);
            this.title = data.get(KEY_TITLE);
            this.titleColor = data.get(KEY_TITLE_COLOR);
            this.message = data.get(KEY_MESSAGE);
            this.messageColor = data.get(KEY_MESSAGE_COLOR);
            this.sound = data.get(KEY_SOUND);
            this.dismissLabel = data.get(KEY_ANDROID_DISMISS_BUTTON_LABEL);

            // Null, or any text other than "true" in any letter case, gives false.
            this.sticky = parseBoolean(data.get(KEY_STICKY));
            this.autoDismissDuration = parseLong(data.get(KEY_AUTO_DISMISS_DURATION));
            this.type = MessageType.Companion.fromString(data.get(KEY_TYPE));
            // Any exception inside parseTimerTemplate is caught there, so a missing or bad
            // template leaves timerTemplate null.
            this.timerTemplate = parseTimerTemplate(Utils.extractNestedMap(data.get("timerTemplate")));

            this.badge = parseInteger(data.get(KEY_BADGE));
            this.link = parseUri(data.get(KEY_LINK));
            this.media = parseUrl(data.get(KEY_MEDIA));
            this.buttons = parseButtons(data.get(KEY_BUTTONS));
            this.customData = parseCustomData(data.get(KEY_CUSTOM_DATA));
            CoreInternal.sharedInstance().L.d("[MessageImpl] constructed: "+id);
        }

        private boolean parseBoolean(String value) {
            return value != null && Boolean.parseBoolean(value);
        }

        /**
         * Example: "3000" gives 3000L, while "3s" logs a warning and gives null; null input gives
         * null without logging.
         */
        private Long parseLong(String value) {
            if (value != null) {
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException e) {
                    CoreInternal.sharedInstance().L.w("[MessageImpl] Failed to parse long: " + value, e);
                }
            }
            return null;
        }

        /**
         * Same contract as parseLong: null for absent or non-numeric text, and "12" gives 12.
         */
        private Integer parseInteger(String value) {
            if (value != null) {
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    CoreInternal.sharedInstance().L.w("[MessageImpl] Failed to parse integer: " + value, e);
                }
            }
            return null;
        }

        /**
         * Uri.parse does not validate its input, so malformed text usually still yields a Uri; the
         * catch only covers a thrown exception.
         */
        private Uri parseUri(String value) {
            if (value != null) {
                try {
                    return Uri.parse(value);
                } catch (Exception e) {
                    CoreInternal.sharedInstance().L.w("[MessageImpl] Failed to parse URI: " + value, e);
                }
            }
            return null;
        }

        /**
         * Unlike parseUri this rejects text without a known protocol, for example a string with no
         * scheme, and returns null for it.
         */
        private URL parseUrl(String value) {
            if (value != null) {
                try {
                    return new URL(value);
                } catch (MalformedURLException e) {
                    CoreInternal.sharedInstance().L.w("[MessageImpl] Failed to parse URL: " + value, e);
                }
            }
            return null;
        }

        /**
         * If map is null, the first get throws and the exception is caught below, giving null.
         */
        private TimerTemplate parseTimerTemplate(Map<String, String> map) {
            try {
                return new TimerTemplate(
                        TimerType.Companion.fromString(map.get(ModulePush.KEY_TIMER_TYPE)),
                        CountDownType.Companion.fromString(map.get(ModulePush.KEY_COUNTDOWN_TYPE)),
                        parseLong(map.get(ModulePush.KEY_DURATION)),
                        map.get(ModulePush.KEY_END_TIME),
                        map.get(ModulePush.KEY_TIME_COLOR),
                        map.get(ModulePush.KEY_PROGRESS_BAR_COLOR));
            } catch (Exception e) {
                CoreInternal.sharedInstance().L.w("[MessageImpl] Failed to parse TimerTemplate", e);
            }
            return null;
        }

        /**
         * Never returns null. A button's index is its array position plus one, so with three
         * entries where the second has no link the result holds indexes 1 and 3; index 0 stays
         * reserved for the body click.
         */
        private List<PushMessageButton> parseButtons(String value) {
            List<PushMessageButton> buttons = new ArrayList<>();
            if (value != null && !value.isEmpty()) {
                try {
                    JSONArray array = new JSONArray(value);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // Passing null as the fallback makes a missing key yield null, which the
                        // check below uses to skip the entry.
                        String buttonTitle = object.optString(KEY_BUTTONS_TITLE, null);
                        Uri link = parseUri(object.optString(KEY_BUTTONS_LINK, null));
                        if (buttonTitle != null && link != null) {
                            // id is already assigned before this runs, so a button that records a
                            // click later uses the right message id.
                            buttons.add(new Button(this, i + 1, buttonTitle, link));
                        }
                    }
                } catch (Exception e) {
                    CoreInternal.sharedInstance().L.w("[MessageImpl] Failed to parse buttons JSON", e);
                }
            }
            return buttons;
        }

        /**
         * Absent, empty or invalid JSON gives null rather than an empty map.
         */
        private Map<String, Object> parseCustomData(String value) {
            if (value != null && !value.isEmpty()) {
                try {
                    return Utils.mapifyJsonObject(new JSONObject(value));
                } catch (Exception e) {
                    CoreInternal.sharedInstance().L.w("[MessageImpl] Failed to parse custom data JSON", e);
                }
            }
            return null;
        }

        @Override
        public String getId() { return id; }

        @Override
        public String getTitle() { return title; }

        @Override
        public String getMessage() { return message; }

        @Override
        public String getSound() { return sound; }

        @Override
        public Integer getBadge() { return badge; }

        @Override
        public Uri getLink() { return link; }

        @Override
        public URL getMedia() { return media; }

        @Override
        public List<PushMessageButton> getButtons() { return buttons; }

        /**
         * Includes every raw key, also those already parsed into typed fields.
         */
        @Override
        public Set<String> getDataKeys() { return data.keySet(); }

        @Override
        public Map<String, Object> getCustomData() { return customData; }

        @Override
        public boolean has(String key) { return data.containsKey(key); }

        @Override
        public String data(String key) { return data.get(key); }

        @Override
        public boolean getSticky() { return sticky; }

        @Override
        public Long getAutoDismissDuration() { return autoDismissDuration; }

        @Override
        public MessageType getType() { return type; }

        @Override
        public TimerTemplate getTimerTemplate() { return timerTemplate; }

        @Override
        public String getDismissLabel() { return dismissLabel; }

        @Override
        public String getTitleColor() { return titleColor; }

        @Override
        public String getMessageColor() { return messageColor; }

        @Override
        public void recordAction(Context context) {
            // Index 0 marks a click on the notification body rather than on a button.
            recordAction(context, 0);
        }

        @Override
        public void recordAction(Context context, int index) {
            // Before initialization no event can be recorded, so the click is stored with the
            // current time in milliseconds for later reporting.
            if(CoreInternal.sharedInstance().isInitialized()) {
                HashMap<String, Object> event = new HashMap<>();
                event.put(PUSH_EVENT_ACTION_ID_KEY, this.id);
                event.put(PUSH_EVENT_ACTION_INDEX_KEY, String.valueOf(index));
                CoreInternal.sharedInstance().events().recordSystemEvent(PUSH_CLICK_EVENT_KEY, event);
            }else{
                // SDK not ready yet: keep the click for later reporting
                SharedPref.cacheEventClick(this.id,String.valueOf(index),new Date().getTime(),context);
            }
        }

        @Override
        public int describeContents() {
            // Nothing special such as a file descriptor is written, so 0 is returned.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The parsed fields are not written; the reader rebuilds them from this map, which
            // runs the parse helpers and their warnings again.
            dest.writeMap(data);
            CoreInternal.sharedInstance().L.d("[MessageImpl] written: "+data.get("id"));
        }

        public static final Parcelable.Creator<MessageImpl> CREATOR = new Parcelable.Creator<MessageImpl>() {
            @Override
            public MessageImpl createFromParcel(Parcel source) {
                HashMap<String,String> map = new HashMap<String,String>();
                // The values are Strings, so the class loader of Map is enough to read them back.
                source.readMap(map, Map.class.getClassLoader());
                return new MessageImpl(map);
            }

            @Override
            public MessageImpl[] newArray(int size) {
                // Parcelable contract: an array of the given size with every slot null.
                return new MessageImpl[size];
            }
        };
    }
}
