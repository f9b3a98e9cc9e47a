package sdk.main.core.ext

/** The current time in milliseconds since the epoch. */
val nowMs: Long
    get() = System.currentTimeMillis()
