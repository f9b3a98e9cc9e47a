package sdk.main.core.ext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update

/**
 * A map whose structural changes (put, putAll, remove, clear) are observed as a flow. Collecting
 * it emits a copy of the map at once and again after each such change. Changes made inside the
 * values are not seen; use [refreshWith] to re-read the map on a trigger as well.
 */
class MapStateFlow<K, V>(initial: HashMap<K, V>) : MutableMap<K, V> by initial, Flow<Map<K, V>> {
    private val map = initial
    private val version = MutableStateFlow(0)

    override fun put(key: K, value: V): V? = map.put(key, value).also { changed() }

    override fun putAll(from: Map<out K, V>) {
        map.putAll(from)
        changed()
    }

    override fun remove(key: K): V? = map.remove(key).also { changed() }

    override fun clear() {
        map.clear()
        changed()
    }

    private fun changed() = version.update { it + 1 }

    internal fun snapshot(): Map<K, V> = HashMap(map)

    override suspend fun collect(collector: FlowCollector<Map<K, V>>) {
        version.map { snapshot() }.collect(collector)
    }
}

/**
 * Emits a copy of the map after each change and on each item of [trigger].
 */
fun <K, V> MapStateFlow<K, V>.refreshWith(trigger: Flow<*>): Flow<Map<K, V>> =
    merge(this, trigger.map { snapshot() })
