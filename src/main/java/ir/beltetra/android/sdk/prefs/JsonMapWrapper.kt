package ir.beltetra.android.sdk.prefs

/** One entry of a map pref as PrefsWrapper stores it in JSON; entries with a null key are skipped on load. */
data class JsonMapWrapper<K, V>(val key: K?, val value: V)
