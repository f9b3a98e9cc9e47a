// A local stand-in for the AdTrace SDK (an ad-attribution service), not the real library. Nothing
// is sent anywhere: each call is checked as the app's use needs, then written to StandInLog.
package io.adtrace.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AdTrace {
    private static boolean enabled;
    private static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();

    private AdTrace() {
    }

    /** Starts the SDK; an invalid config leaves it disabled, as the log says. */
    public static synchronized void onCreate(AdTraceConfig config) {
        enabled = config != null && config.isValid();
        sessionCallbackParameters.clear();
        if (enabled) {
            StandInLog.record("onCreate appToken=" + config.appToken + " environment=" + config.environment);
        } else {
            StandInLog.record("onCreate rejected: invalid config");
        }
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized void appWillOpenUrl(Uri url, Context context) {
        StandInLog.record("appWillOpenUrl " + url);
    }

    public static synchronized void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
        StandInLog.record("addSessionCallbackParameter " + key + "=" + value);
    }

    public static synchronized void removeSessionCallbackParameter(String key) {
        sessionCallbackParameters.remove(key);
        StandInLog.record("removeSessionCallbackParameter " + key);
    }

    /** Tracks an event with the session parameters merged under its own parameters. */
    public static synchronized void trackEvent(AdTraceEvent event) {
        if (!enabled) {
            StandInLog.record("trackEvent dropped: SDK not started");
            return;
        }
        Map<String, String> parameters = new LinkedHashMap<>(sessionCallbackParameters);
        parameters.putAll(event.callbackParameters);
        StandInLog.record("trackEvent " + event.eventToken + " " + parameters);
    }
}
