package sdk.main.core.pushmessaging

import java.util.Locale

/**
 * How a TIMER message shows its remaining time.
 */
enum class TimerType {
    COUNTDOWN, PROGRESS_BAR;

    companion object {
        /**
         * Null gives null. Any unknown name gives COUNTDOWN. Matching ignores case and uses
         * Locale.ROOT, so it does not depend on the device language.
         */
        fun fromString(type: String?): TimerType? {
            return type?.let {
                try {
                    return valueOf(type.uppercase(Locale.ROOT))
                } catch (e: IllegalArgumentException) {
                    return COUNTDOWN
                }
            }
        }
    }
}
