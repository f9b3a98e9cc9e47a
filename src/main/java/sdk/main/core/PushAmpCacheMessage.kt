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
