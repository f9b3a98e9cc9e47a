/*
 * Maps a string to a countdown kind case-insensitively. Null gives null, and any unrecognized name
 * falls back to END_TIME.
 */
package sdk.main.core.pushmessaging

import java.util.Locale

enum class CountDownType {
    DURATION, END_TIME;

    companion object{
        fun fromString(type: String?): CountDownType?{
            return type?.let {
                try {
                    return valueOf(type.uppercase(Locale.ROOT))
                }catch (e: IllegalArgumentException){
                    return END_TIME
                }
            }
        }
    }

}
