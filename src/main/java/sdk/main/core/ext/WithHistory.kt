package sdk.main.core.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A state flow that also remembers the value it held before the current one.
 */
class StateFlowWithHistory<T>(private val state: StateFlow<T>, scope: CoroutineScope) : Flow<T> by state {
    val value: T get() = state.value

    /** The value before the current one; null until the value has changed once. */
    @Volatile
    var previous: T? = null
        private set

    init {
        var last = state.value
        scope.launch {
            state.collect {
                if (it != last) {
                    previous = last
                    last = it
                }
            }
        }
    }
}

fun <T> StateFlow<T>.withHistory(scope: CoroutineScope): StateFlowWithHistory<T> =
    StateFlowWithHistory(this, scope)
