package sdk.main.core.ext

/** Runs [block] and negates its result when [negate] is true; false or null keep it. */
fun withNegate(negate: Boolean?, block: () -> Boolean): Boolean =
    if (negate == true) !block() else block()

/** Runs [block] and negates its result when this is true. */
fun Boolean.withNegate(block: () -> Boolean): Boolean = withNegate(negate = this, block = block)
