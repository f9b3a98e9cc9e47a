package sdk.main.core.ext

// Kept apart from nowMs: in one file both compile to getNowMs() and clash on the JVM.
/** The current time in milliseconds since the epoch. */
fun getNowMs(): Long = System.currentTimeMillis()
