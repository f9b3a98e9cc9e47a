package ir.beltetra.android.sdk.prefs

/**
 * The map of PrefsWrapper's hash-map delegate: it calls [onChanged] once after each mutating call,
 * as [PrefsLinkedHashMap] does, whose insertion order it keeps too.
 */
class PrefsHashMap<K, V>(onChanged: (Map<K, V>) -> Unit) : PrefsLinkedHashMap<K, V>(onChanged)
