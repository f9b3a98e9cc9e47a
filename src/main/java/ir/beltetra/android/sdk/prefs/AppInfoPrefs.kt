package ir.beltetra.android.sdk.prefs

import android.content.Context

/**
 * The app version seen at the last start; DeviceInfo.checkAppUpdated compares it with the current
 * one. A version code of -1 means none was saved yet.
 */
class AppInfoPrefs(context: Context) : PrefsWrapper(context) {
    var latestAppVersionName: String? by stringPref()
    var latestAppVersionCode: Int by intPref(-1)
}
