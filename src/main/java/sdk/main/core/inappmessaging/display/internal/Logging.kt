/*
 * Wraps android.util.Log at debug, info and error levels; every method logs under the fixed tag
 * InAppMessaging except logd with two arguments, which takes the caller's tag.
 */
package sdk.main.core.inappmessaging.display.internal

import android.util.Log

/** Log lines of the in-app message display. */
object Logging {
    private const val TAG = "InAppMessaging"

    fun logd(msg: String) {
        Log.d(TAG, msg)
    }

    fun logd(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logi(msg: String) {
        Log.i(TAG, msg)
    }

    fun loge(msg: String) {
        Log.e(TAG, msg)
    }

    fun loge(msg: String, t: Throwable) {
        Log.e(TAG, msg, t)
    }
}
