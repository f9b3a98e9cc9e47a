/*
 * Reports a click or delivery on a custom channel for a token in two ways. It sends an HTTP GET to
 * the server's track endpoint on a background thread, and it records a system event in the SDK's
 * event queue. When the core is not initialized yet, the event is cached in shared preferences
 * with the current time instead. The HTTP request is sent in both cases.
 */
package sdk.main.core;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomChannelHandler {

    protected enum EventType {
        CLICK,
        DELIVERY
    }

    protected static final String CUSTOM_CHANNEL_DELIVERY_EVENT_KEY = "custom_delivered";
    protected static final String CUSTOM_CHANNEL_CLICK_EVENT_KEY = "custom_click";

    protected static void recordEvent(Context context, String token, EventType type) throws Exception {
        CoreInternal.sharedInstance().L.d("[CustomChannelHandler, recordEvent] recording" + type);

        String serverURL = CoreInternal.sharedInstance().getServerURL();
        String link;

        if (type == EventType.CLICK) {
            link = serverURL + "/api/sdk/track/clicked?token=" + token;
        } else {
            link = serverURL + "/api/sdk/track/delivered?token=" + token;
        }

        // A new single-thread executor is made on each call, so this method returns before the
        // response arrives. Network failures are only printed; they are never thrown to the
        // caller.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(link);
                connection = (HttpURLConnection) url.openConnection();
                // getResponseCode is what makes the connection send the GET. The response body is
                // never read.
                int responseCode = connection.getResponseCode();

                CoreInternal.sharedInstance().L.d("[PushHandler, displayMessage] delivery has sent" + responseCode);
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
        // The thread ends once the request is done.
        executorService.shutdown();

        if (CoreInternal.sharedInstance().isInitialized()) {
            Map<String, Object> event = new HashMap<>();
            event.put("i", token);

            String eventKey;
            if (type == EventType.CLICK) {
                eventKey = CUSTOM_CHANNEL_CLICK_EVENT_KEY;
            } else {
                eventKey = CUSTOM_CHANNEL_DELIVERY_EVENT_KEY;
            }

            CoreInternal.sharedInstance().events().recordSystemEvent(eventKey, event);
            // Forcing a send pushes the event out now instead of waiting for the normal batching.
            CoreInternal.sharedInstance().sendEventsForced();
        } else {
            // The time is stored in epoch milliseconds, so the cached event keeps the moment it
            // happened rather than the time it is later replayed.
            Date date = new Date();
            if (type == EventType.CLICK) {
                SharedPref.cacheCustomChannelClick(token, "", date.getTime(), context);
            } else {
                SharedPref.cacheCustomChannelDelivery(token, date.getTime(), context);
            }
        }
    }
}
