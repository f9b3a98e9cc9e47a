package sdk.main.core

import java.util.Calendar
import java.util.Date

/**
 * The result is always 28 days after the current clock time; the receiver's own value is not used.
 */
fun Date.getAfterTTL(): Date {
    val startCal = Calendar.getInstance()

    startCal.time = Date()
    startCal.add(Calendar.DATE, 28)
    return startCal.time
}

/**
 * A push message id remembered by SharedPref (stored with Gson): shown ones block a second
 * display of the same id, unshown ones (with their data) wait to be replayed by PushAmpWorker.
 */
data class PushAmpCacheMessage @JvmOverloads constructor(
    val id: String,
    val showed: Boolean,
    val expireDate: Date = Date().getAfterTTL(),
    val data: Map<String, String>? = null,
) {
    /** True once expireDate lies before now. */
    fun isExpired(): Boolean = expireDate.before(Date())
}
