/*
 * Builds a calendar event from MRAID createCalendarEvent JSON and turns it into an insert intent
 * for the calendar app. createFromJSON turns blank text fields into null and reads start and end
 * through parseDate; getInsertIntent then adds an extra only for each field that is set.
 */
package sdk.main.core.inappmessaging.display.mraid.utils

import android.content.Intent
import android.provider.CalendarContract
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * A calendar event as the MRAID createCalendarEvent call gives it (W3C calendar event fields:
 * description, location, summary, start, end).
 */
class W3CEvent(
    val description: String?,
    val location: String?,
    val summary: String?,
    val start: Date?,
    val end: Date?
) {
    /** An intent that opens the calendar app to insert this event. */
    fun getInsertIntent(): Intent {
        val intent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
        summary?.let { intent.putExtra(CalendarContract.Events.TITLE, it) }
        description?.let { intent.putExtra(CalendarContract.Events.DESCRIPTION, it) }
        location?.let { intent.putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        start?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it.time) }
        end?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, it.time) }
        return intent
    }

    companion object {
        /**
         * Tried in this order, e.g. "2024-05-01T10:15+02:00" fails the first pattern at the
         * missing seconds and matches the second.
         */
        private val DATE_FORMATS = arrayOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd")

        @JvmStatic
        fun createFromJSON(json: String): W3CEvent {
            val jsonObject = JSONObject(json)
            return W3CEvent(
                jsonObject.optString("description").ifBlank { null },
                jsonObject.optString("location").ifBlank { null },
                jsonObject.optString("summary").ifBlank { null },
                parseDate(jsonObject.optString("start")),
                parseDate(jsonObject.optString("end"))
            )
        }

        /** Milliseconds since the epoch, or an ISO 8601 date; null when neither. */
        private fun parseDate(value: String): Date? {
            if (value.isBlank()) return null
            value.toLongOrNull()?.let { return Date(it) }
            for (format in DATE_FORMATS) {
                try {
                    // parse(String) need not consume the whole text, so the last pattern accepts
                    // anything that starts with a date; a value without an offset is read in the
                    // device's default time zone.
                    return SimpleDateFormat(format, Locale.US).parse(value)
                } catch (_: ParseException) {
                }
            }
            return null
        }
    }
}
