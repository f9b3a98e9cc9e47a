/*
 * Decides whether a value passes a targeting condition: an Operator compares it with an acceptable
 * value held as a string. Both sides are compared as strings. The numeric operators parse both
 * sides as Double, ONE_OF and NONE_OF read a comma-separated list, and BETWEEN and NOT_BETWEEN
 * read a "low,high" pair. A null operator behaves as EQUAL_TO.
 */
package sdk.main.core.inappmessaging.model.message.enumeration

import sdk.main.core.inappmessaging.model.message.Terms
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Parses "low,high" into an inclusive range, e.g. "10,20" gives 10.0..20.0. It returns null for
 * null input, for any count of parts other than two, or for a part that is not a number.
 */
private fun String?.toDoubleRange(): ClosedFloatingPointRange<Double>? {
    val parts = this?.split(",") ?: return null
    if (parts.size != 2) return null
    val first = parts[0].toDoubleOrNull() ?: return null
    val second = parts[1].toDoubleOrNull() ?: return null
    return first..second
}

fun Operator?.accepts(term: Terms, value: Any?): Boolean = this.accepts(term.value, value)

fun Operator?.accepts(acceptableValue: String?, value: Any?): Boolean {
    // Matching uses toString, so 5 and "5" are equal, but the Double 5.0 becomes "5.0" and fails
    // EQUAL_TO against "5".
    val stringValue = value?.toString()
    return when (this ?: Operator.EQUAL_TO) {
        // Two nulls count as equal, so a null acceptable value accepts a missing value.
        Operator.EQUAL_TO -> acceptableValue == stringValue
        Operator.NOT_EQUAL_TO -> acceptableValue != stringValue

        Operator.IS_NOT_EMPTY -> stringValue != null && stringValue.isNotEmpty()

        Operator.ONE_OF -> {
            if (acceptableValue == null) return false
            // List items are not trimmed, so "a, b" holds " b" and does not match "b".
            return acceptableValue.split(",").contains(stringValue)
        }
        Operator.NONE_OF -> {
            // A missing list excludes nothing, so every value passes.
            if (acceptableValue == null) return true
            return !acceptableValue.split(",").contains(stringValue)
        }

        Operator.STARTS_WITH -> {
            // A null acceptable value becomes an empty prefix, which any non-null value starts
            // with.
            stringValue != null && stringValue.startsWith(acceptableValue ?: "")
        }
        Operator.ENDS_WITH -> {
            stringValue != null && stringValue.endsWith(acceptableValue ?: "")
        }
        Operator.MATCHES_REGEX -> {
            if (acceptableValue == null) return false
            // The regex must match the whole string, and a missing value is tested as the empty
            // string.
            Regex(acceptableValue).matches(stringValue ?: "")
        }
        Operator.CONTAINS -> {
            stringValue != null && stringValue.contains(acceptableValue ?: "")
        }

        Operator.LESS_THAN -> {
            // Both sides must parse as numbers, otherwise the result is false; "abc" < "5" is
            // false.
            stringValue?.toDoubleOrNull()?.let { userValue ->
                acceptableValue?.toDoubleOrNull()?.let { acceptableValueDouble ->
                    userValue < acceptableValueDouble
                }
            } ?: false
        }
        Operator.LESS_THAN_OR_EQUAL_TO -> {
            stringValue?.toDoubleOrNull()?.let { userValue ->
                acceptableValue?.toDoubleOrNull()?.let { acceptableValueDouble ->
                    userValue <= acceptableValueDouble
                } ?: false
            } ?: false
        }
        Operator.GREATER_THAN -> {
            stringValue?.toDoubleOrNull()?.let { userValue ->
                acceptableValue?.toDoubleOrNull()?.let { acceptableValueDouble ->
                    userValue > acceptableValueDouble
                }
            } ?: false
        }
        Operator.GREATER_THAN_OR_EQUAL_TO -> {
            stringValue?.toDoubleOrNull()?.let { userValue ->
                acceptableValue?.toDoubleOrNull()?.let { acceptableValueDouble ->
                    userValue >= acceptableValueDouble
                } ?: false
            } ?: false
        }
        Operator.BETWEEN -> {
            val range = acceptableValue.toDoubleRange()
            // Both ends are inclusive, so "5" is in "1,5". If low is above high, the range is
            // empty and nothing is inside it.
            range != null && stringValue != null && stringValue.toDoubleOrNull()?.let {
                range.contains(it)
            } == true
        }
        Operator.NOT_BETWEEN -> {
            val range = acceptableValue.toDoubleRange()
            // An unparseable range accepts the value, but a missing or non-numeric value is
            // rejected.
            range == null || stringValue?.toDoubleOrNull()?.let {
                !range.contains(it)
            } == true
        }
    }
}
