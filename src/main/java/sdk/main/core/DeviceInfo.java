/*
 * Collects device, app and campaign facts from Android APIs and SDK configuration into maps for
 * the server, and tracks app version changes across runs. The push key, provider, campaign fields
 * and deep link are static state set by setters and read when getDeviceMetrics or getPushMetrics
 * builds its map. putValue drops null values, so unset fields are absent rather than null.
 * checkAppUpdated compares the version stored in app info preferences with the installed one,
 * stores the new version, and returns a map only on an upgrade.
 */
package sdk.main.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfo {

    /**
     * Static state shared by the whole process: each setter overwrites the previous value, and the
     * metrics builders read whatever was set last.
     */
    private static String pushKey;
    private static CoreProxy.MessagingProvider pushProvider;
    private static String campaignMedium;
    private static String campaignSource;
    private static String campaignTerm;
    private static String campaignContent;
    private static String campaignName;
    /**
     * Package-visible with no setter, so other classes in this package assign it directly. It is
     * sent as deepLink only while it is non-null.
     */
    static String deepLink;
    public static final String APP_UPDATED_EVENT_KEY = "app_updated";

    public static void setPushKey(String pKey) {
        pushKey = pKey;
    }

    public static void setCampaignName(String value) {
        campaignName = value;
    }

    public static void setCampaignMedium(String value) {
        campaignMedium = value;
    }

    public static void setCampaignSource(String value) {
        campaignSource = value;
    }

    public static void setCampaignTerm(String value) {
        campaignTerm = value;
    }

    public static void setCampaignContent(String value) {
        campaignContent = value;
    }

    public static void setPushProvider(CoreProxy.MessagingProvider pProvider) {
        pushProvider = pProvider;
    }

    /**
     * Reads the host app's version code. From API 28 the long version code is used, which also
     * carries the major version; -1 means the package was not found.
     */
    static long getAppLongVersionCode(Context context) {
        long code = 0;
        android.content.pm.PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Below API 28 only the int versionCode exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                code = pinfo.getLongVersionCode();
            } else {
                code = pinfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        return code;
    }

    static String getOS() {
        return "Android";
    }

    static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    static long getOSVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    static String getDeviceModel() {
        return Build.MODEL;
    }

    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Gives the default display size in pixels as width x height, e.g. 1080x2340. Any failure,
     * including a null WindowManager, is caught, logged, and yields an empty string.
     */
    static String getResolution(Context context) {
        String resolution = "";

        try {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            int w = outMetrics.widthPixels;
            int h = outMetrics.heightPixels;
            resolution = w + "x" + h;
        } catch (Throwable e) {
            CoreInternal.sharedInstance().L.i("[DeviceInfo] Device resolution cannot be determined");
        }
        return resolution;
    }


    /**
     * Maps densityDpi to a bucket name, grouping intermediate densities with a standard bucket:
     * 420 dpi gives XXHDPI and 260 gives XHDPI. Any value not listed returns other. Unlike
     * getResolution, nothing here is caught.
     */
    static String getDensity(Context context) {
        String densityStr = "";
        int density = context.getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                densityStr = "LDPI";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityStr = "MDPI";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityStr = "HDPI";
                break;
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_300:
            case DisplayMetrics.DENSITY_260:
            case DisplayMetrics.DENSITY_XHIGH:
                densityStr = "XHDPI";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_340:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_360:
                densityStr = "XXHDPI";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
            case DisplayMetrics.DENSITY_560:
                densityStr = "XXXHDPI";
                break;
            case DisplayMetrics.DENSITY_TV:
                densityStr = "TVDPI";
                break;
            default:
                densityStr = "other";
        }
        return densityStr;
    }

    /**
     * Returns an array with at most one entry, the URL-encoded network operator name. It is empty
     * when there is no telephony service. The name is only checked for null, so an empty name is
     * still encoded and added.
     */
    static JSONArray getCarriers(Context context) {
        JSONArray carriers = new JSONArray();
        android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getNetworkOperatorName() != null) {
            carriers.put(UtilsNetworking.urlEncodeString(telephonyManager.getNetworkOperatorName()));
        }
        return carriers;
    }

    /**
     * Returns a zone ID string such as America/New_York.
     */
    static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * For example en_US; when the locale has no country the result ends in an underscore, e.g.
     * en_.
     */
    static String getLocale() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * Falls back to 1.0 both when the package lookup fails and when versionName is null.
     */
    static String getAppVersion(Context context) {
        // Try to get the current version name of this app
        String versionName = "1.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            if (versionName != null) {
                CoreInternal.sharedInstance().L.i("[DeviceInfo] app version name = " + versionName);
            } else {
                versionName = "1.0";
            }
        } catch (PackageManager.NameNotFoundException e) {
            CoreInternal.sharedInstance().L.i("[DeviceInfo] No app version name found");
        }
        return versionName;
    }

    /**
     * Returns null for a missing or empty stored name, and also when reading the preferences
     * throws, for example before config_ is set.
     */
    public static String getSavedAppVersionName() {
        // Try to get the saved app version name, which was
        // cached on the previous run of this app.
        String prevVersionName = null;
        try {
            prevVersionName = CoreInternal.sharedInstance().config_.appInfoPrefs.getLatestAppVersionName();
            if (prevVersionName != null && !prevVersionName.isEmpty()) {
                CoreInternal.sharedInstance().L.i("[DeviceInfo] saved app version name = " + prevVersionName);
            } else {
                prevVersionName = null;
            }
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.i("[DeviceInfo] No saved app version name found");
        }
        return prevVersionName;
    }

    /**
     * Uses the int versionCode, so the major part that getAppLongVersionCode includes from API 28
     * is left out. It returns -1 when the package lookup fails.
     */
    static int getAppVersionCode(Context context) {
        // Try to get the current version code of this app
        int versionCode = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            if (versionCode != -1) {
                CoreInternal.sharedInstance().L.i("[DeviceInfo] app version code = " + versionCode);
            } else {
                versionCode = -1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            CoreInternal.sharedInstance().L.i("[DeviceInfo] No app version code found");
        }
        return versionCode;
    }

    /**
     * -1 means nothing was stored or the read failed; checkAppUpdated treats that as a first run.
     */
    public static int getSavedAppVersionCode() {
        // Try to get the saved app version code, which was
        // cached on the previous run of this app.
        int prevVersionCode = -1;
        try {
            prevVersionCode = CoreInternal.sharedInstance().config_.appInfoPrefs.getLatestAppVersionCode();
            if (prevVersionCode != -1) {
                CoreInternal.sharedInstance().L.i("[DeviceInfo] saved app version code = " + prevVersionCode);
            } else {
                prevVersionCode = -1;
            }
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.i("[DeviceInfo] No saved app version code found");
        }
        return prevVersionCode;
    }

    /**
     * Example: stored 41 and 1.4, installed 42 and 1.5, gives version 1.5, build 42,
     * previousVersion 1.4, previousBuild 41, and stores 42 and 1.5 for the next run. If the
     * installed code is equal to or lower than the stored one, nothing is stored and null is
     * returned, so a downgrade leaves the higher stored code in place.
     */
    public static Map<String, Object> checkAppUpdated(Context context) {
        // Get the saved values - if any - from the app's info preferences
        final String prevVersionName = getSavedAppVersionName();
        final int prevVersionCode = getSavedAppVersionCode();

        // Get the current values (they may be the same as prevVersionName/prevVersionCode)
        final String curVersionName = getAppVersion(context);
        final int curVersionCode = getAppVersionCode(context);

        // This check must come before the comparison, because -1 is lower than any real code and
        // would otherwise be reported as an update.
        if (prevVersionCode == -1) {
            // App version code not saved yet, likely the first run after install, or data was cleared
            CoreInternal.sharedInstance().config_.appInfoPrefs.setLatestAppVersionCode(curVersionCode);
            CoreInternal.sharedInstance().config_.appInfoPrefs.setLatestAppVersionName(curVersionName);
            return null;
        } else if (prevVersionCode < curVersionCode) {
            // App was updated
            CoreInternal.sharedInstance().config_.appInfoPrefs.setLatestAppVersionCode(curVersionCode);
            CoreInternal.sharedInstance().config_.appInfoPrefs.setLatestAppVersionName(curVersionName);

            // Double-brace initialisation creates an anonymous HashMap subclass. previousVersion
            // is put even when it is null, e.g. when only the code had been saved.
            return new HashMap<String, Object>() {{
                put("version", curVersionName);
                put("build", curVersionCode);
                put("previousVersion", prevVersionName);
                put("previousBuild", prevVersionCode);
            }};
        }
        // App version not updated
        return null;
    }

    /**
     * Returns the installer package name, or an empty string when the call throws or returns null
     * or empty, so callers never get null.
     */
    static String getStore(Context context) {
        String store = "";
        try {
           store = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception ignored) {
            CoreInternal.sharedInstance().L.d("[DeviceInfo, getStore] Can't get Installer package ");
        }
        if (store == null || store.length() == 0) {
            CoreInternal.sharedInstance().L.d("[DeviceInfo, getStore] No store found");
            store = "";
        }
        return store;
    }

    /**
     * TV is checked before tablet, so a device that both helpers accept is reported as smarttv.
     */
    static String getDeviceType(Context context) {
        String type = "";
        if (Utils.isDeviceTv(context)) {
            type = "smarttv";
        } else if(Utils.isDeviceTablet(context)) {
            type = "tablet";
        } else {
            type = "mobile";
        }

        return  type;
    }

    static String getDeviceBrand() {
        return Build.BRAND;
    }

    static String getAppId(Context context) {
        return context.getPackageName();
    }

    static String getApiVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Returns firstInstallTime in epoch milliseconds as a string. It returns null when the lookup
     * fails, and putValue then leaves the key out.
     */
    static String getAppInstallTime(Context context) {
        try {
            long installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return String.valueOf(installTime);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Before setPushKey or setPushProvider is called the map can be empty. The provider is sent by
     * its enum constant name.
     */
    static Map<String, Object> getPushMetrics() {
        Map<String, Object> params = new HashMap<>();
        putValue(params, "pushKey", pushKey);
        putValue(params, "pushProvider", pushProvider != null ? pushProvider.name() : null);
        return params;
    }

    static boolean getInAppEnabled() {
        return CoreInternal.sharedInstance().config_.enableInAppMessaging;
    }

    /**
     * Builds the device metrics map. The advertising ID comes only from the cached preference and
     * only while collectAdvertisingId is on. Every entry goes through putValue, so a key whose
     * value is null is omitted entirely. Empty strings, such as a missing store or an unknown
     * resolution, are kept.
     */
    static Map<String, Object> getDeviceMetrics(final Context context) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (CoreInternal.sharedInstance().config_.collectAdvertisingId) {
            putValue(params, "advertisingId", CoreInternal.sharedInstance().config_.sharedPref.getCachedAdvertisingId());
        }
        putValue(params, "deviceManufacturer", getManufacturer());
        putValue(params, "deviceBrand", getDeviceBrand());
        putValue(params, "deviceModel", getDeviceModel());
        putValue(params, "carrier", getCarriers(context));
        putValue(params, "os", getOS());
        putValue(params, "androidId", null);
        putValue(params, "appId", getAppId(context));
        putValue(params, "appVersion", getAppVersion(context));
        putValue(params, "apiVersion", getApiVersion());
        putValue(params, "vendorId", null);

        putValue(params, "appInstalledDate", getAppInstallTime(context));
        putValue(params, "locale", getLocale());
        putValue(params, "latitude", CoreInternal.sharedInstance().config_.latitude);
        putValue(params, "longitude", CoreInternal.sharedInstance().config_.longitude);
        putValue(params, "sdkVersion", CoreInternal.sharedInstance().INTRACK_SDK_VERSION_STRING);
        putValue(params, "sdkName", CoreInternal.sharedInstance().INTRACK_SDK_NAME);
        putValue(params, "osVersion", getOSVersion());
        putValue(params, "resolution", getResolution(context));
        putValue(params, "density", getDensity(context));
        putValue(params, "store", getStore(context));
        putValue(params, "deepLink", DeviceInfo.deepLink);
        putValue(params, "deviceType", getDeviceType(context));
        putValue(params, "campaignMedium", campaignMedium);
        putValue(params, "campaignName", campaignName);
        putValue(params, "campaignSource", campaignSource);
        putValue(params, "campaignTerm", campaignTerm);
        putValue(params, "campaignContent", campaignContent);
        putValue(params, "acquisitionSource", null);

        putValue(params, "referrerHost", null);
        putValue(params, "referrerUrl", null);

        // The boolean is autoboxed and never null, so this key is always present.
        putValue(params, "inAppEnabled", getInAppEnabled());

        return params;
    }

    /**
     * Skipping nulls means a key is never mapped to null; the server sees the key missing instead.
     */
    private static void putValue(Map<String, Object> metrics, String key, Object value) {
        if (value == null) return;
        metrics.put(key, value);
    }

    /**
     * Writes alternating name and value arguments, e.g. (obj, "a", "1", "b", "") sets only a,
     * because null or empty values are skipped. An empty or odd-length list writes nothing. A
     * JSONException ends the loop silently, leaving earlier pairs in place.
     */
    static void fillJSONIfValuesNotEmpty(JSONObject inputObject, String... namesAndValues) {
        try {

            if (namesAndValues.length <= 0 || namesAndValues.length % 2 != 0) {
                return;
            }

            for (int i = 0; i < namesAndValues.length; i += 2) {
                String varName = namesAndValues[i];
                String varValue = namesAndValues[i + 1];
                if (varValue != null && varValue.length() > 0) {
                    inputObject.put(varName, varValue);
                }
            }
        } catch (JSONException e) {
        }
    }
}
