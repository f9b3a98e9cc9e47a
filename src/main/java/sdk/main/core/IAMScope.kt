package sdk.main.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import sdk.main.core.ext.nowMs

/** The scope of the in-app message flows; runs on the main thread. */
val IAMScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

private const val CLOCK_TICK_MS = 1000L

private val clockInvalidation = MutableStateFlow(false)

/**
 * The current time in ms, emitted once a second while the clock is invalidated (see
 * [startClockInvalidation]); silent otherwise. All collectors share the same ticks.
 */
@OptIn(ExperimentalCoroutinesApi::class)
val clock: Flow<Long> = clockInvalidation
    .flatMapLatest { on ->
        if (on) flow {
            while (true) {
                emit(nowMs)
                delay(CLOCK_TICK_MS)
            }
        } else emptyFlow()
    }
    .shareIn(IAMScope, SharingStarted.WhileSubscribed())

fun startClockInvalidation() {
    clockInvalidation.value = true
}

fun stopClockInvalidation() {
    clockInvalidation.value = false
}
