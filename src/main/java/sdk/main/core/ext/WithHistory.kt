package sdk.main.core.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A state flow whose current value can be read.
 */
class StateFlowWithHistory<T>(private val state: StateFlow<T>, scope: CoroutineScope) : Flow<T> by state {
    val value: T get() = state.value
}

fun <T> StateFlow<T>.withHistory(scope: CoroutineScope): StateFlowWithHistory<T> =
    StateFlowWithHistory(this, scope)
