package sdk.main.core;

import android.app.Application;
import android.content.Context;

import ir.beltetra.android.sdk.prefs.AppInfoPrefs;

/**
 * Settings handed to CoreProxy.init / InTrack.init. appKey and serverURL are required, and a
 * context or application; init fills sharedPref and appInfoPrefs when they are left null.
 */
public class Config {
    /**
     * The app's key, Base64 text.
     */
    public String appKey;
    public String authKey;
    /**
     * Base URL of the backend, e.g. "http://127.0.0.1:8080"; requests go to paths under it.
     */
    public String serverURL;
    public Context context;
    public Application application;
    public SharedPref sharedPref;
    /**
     * The app version seen at the last start, to tell an update.
     */
    public AppInfoPrefs appInfoPrefs;
    /**
     * Above this many KB in the SDK's preference files, stored events and requests are dropped
     * oldest first; 0 or less means no size limit.
     */
    public int sdkLocalStorageMaxFileSize = 0;
    public boolean collectAdvertisingId = false;
    /**
     * Sent with the device metrics when set.
     */
    public Double latitude;
    public Double longitude;
    public boolean enableInAppMessaging = false;
    public InAppMessageListener inAppListener;
    public boolean autoTrackingUseShortName = false;
    public boolean inAppMessagingActivityAndFragmentAutoTracking = false;
    /**
     * The MQTT broker for in-app messages, dynamic config and the push amplifier.
     */
    public String mqttHost;
    public int mqttPort;
    public String mqttUsername;
    public String mqttPassword;
}
