/*
 * Parses a message type name case-insensitively with the root locale, so "banner" gives BANNER.
 * Null input or an unknown name yields null.
 */
package sdk.main.core.pushmessaging

import java.util.Locale

/**
 * Type of messaging view to show
 */
enum class MessageType {
    TEXT, CAROUSEL, RATING, BANNER, TIMER;

    companion object {
        fun fromString(type: String?): MessageType? {
            return type?.let {
                try {
                    return valueOf(type.uppercase(Locale.ROOT))
                } catch (e: IllegalArgumentException) {
                    return null
                }
            }
        }
    }
}
