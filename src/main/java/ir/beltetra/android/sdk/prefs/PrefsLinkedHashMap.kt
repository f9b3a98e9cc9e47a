/*
 * Each overridden mutator first runs the inherited LinkedHashMap call and only then passes the map
 * itself to the listener, so the listener sees the map after the change. Reads are inherited
 * unchanged.
 */
package ir.beltetra.android.sdk.prefs

import java.util.function.BiFunction
import java.util.function.Function

/**
 * A LinkedHashMap (insertion order) that calls [onChanged] once after each mutating call (put, putAll, remove, clear,
 * ...), whatever the call changed. PrefsWrapper stores the map from there.
 */
open class PrefsLinkedHashMap<K, V>(private val onChanged: (Map<K, V>) -> Unit) : LinkedHashMap<K, V>() {
    /**
     * The listener fires even when the stored value stays the same. If the inherited call throws,
     * the listener does not fire.
     */
    override fun put(key: K, value: V): V? = super.put(key, value).also { onChanged(this) }

    override fun putAll(from: Map<out K, V>) {
        super.putAll(from)
        onChanged(this)
    }

    override fun remove(key: K): V? = super.remove(key).also { onChanged(this) }

    /**
     * Fires even when nothing matched: remove("a", 2) on {a=1} returns false, leaves the map as it
     * was, and still calls the listener.
     */
    override fun remove(key: K, value: V): Boolean = super.remove(key, value).also { onChanged(this) }

    override fun clear() {
        super.clear()
        onChanged(this)
    }

    override fun putIfAbsent(key: K, value: V): V? = super.putIfAbsent(key, value).also { onChanged(this) }

    override fun replace(key: K, value: V): V? = super.replace(key, value).also { onChanged(this) }

    override fun replace(key: K, oldValue: V, newValue: V): Boolean =
        super.replace(key, oldValue, newValue).also { onChanged(this) }

    override fun replaceAll(function: BiFunction<in K, in V, out V>) {
        super.replaceAll(function)
        onChanged(this)
    }

    /**
     * A remapping result of null removes the key, and the listener then sees the map without it.
     */
    override fun compute(key: K, remappingFunction: BiFunction<in K, in V?, out V?>): V? =
        super.compute(key, remappingFunction).also { onChanged(this) }

    override fun computeIfAbsent(key: K, mappingFunction: Function<in K, out V>): V =
        super.computeIfAbsent(key, mappingFunction).also { onChanged(this) }

    override fun computeIfPresent(key: K, remappingFunction: BiFunction<in K, in V & Any, out V?>): V? =
        super.computeIfPresent(key, remappingFunction).also { onChanged(this) }

    override fun merge(key: K, value: V & Any, remappingFunction: BiFunction<in V & Any, in V & Any, out V?>): V? =
        super.merge(key, value, remappingFunction).also { onChanged(this) }
}
