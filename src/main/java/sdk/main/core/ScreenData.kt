/*
 * Per-screen record of time spent, the last check time and the lifecycle state. Each new instance
 * takes the next screenDataCounter value as its count.
 */
package sdk.main.core

import androidx.lifecycle.Lifecycle
import sdk.main.core.ext.getNowMs

data class ScreenData(
    var timeSpentOn: Double = 0.0,
    var lastTimeCheck: Long = getNowMs(),
    var state: Lifecycle.State = Lifecycle.State.INITIALIZED,
    var count: Int = screenDataCounter++,
    var screenData: Map<String, Any>? = null,
) {
    override fun toString(): String {
        return "ScreenData(timeSpentOn=$timeSpentOn, lastTimeCheck=$lastTimeCheck, state=$state, count=$count)"
    }
}
