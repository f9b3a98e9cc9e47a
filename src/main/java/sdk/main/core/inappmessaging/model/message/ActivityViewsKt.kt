/*
 * Tests a view count against an ActivityViews condition, reading its text value as an integer, a
 * comma list or a range depending on the operator.
 */
@file:JvmName("ActivityViewsKt")

package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ext.withNegate
import sdk.main.core.inappmessaging.model.message.enumeration.Operator

// Parses "start,end" into an IntRange; null when the format or numbers are invalid
private val String?.toIntRange: IntRange?
    get() {
        // Any split other than exactly two parts, or a part that is not an integer, leaves null;
        // "7,3" gives an empty range.
        var intRange: IntRange? = null
        if (this != null) {
            val listValue = split(",")
            if (listValue.size == 2) {
                val start = listValue[0].toIntOrNull()
                if (start != null) {
                    val end = listValue[1].toIntOrNull()
                    intRange = if (end != null) IntRange(start, end) else null
                }
            }
        }

        return intRange
    }

fun ActivityViews?.accepts(viewCount: Int): Boolean {
    val viewCountText = viewCount.toString()
    // Null when the condition or its value is missing or not an integer; most comparisons below
    // then pass.
    val compareToIntValue = this?.value?.toIntOrNull()
    return withNegate(this?.negate) {
        when (this?.operator) {
            Operator.EQUAL_TO -> compareToIntValue != null && compareToIntValue == viewCount
            Operator.NOT_EQUAL_TO -> compareToIntValue == null || compareToIntValue != viewCount
            // Items are compared as raw text without trimming, so value "1, 2" with count 2 does
            // not match.
            Operator.ONE_OF -> this?.value?.split(",")?.contains(viewCountText) == true
            Operator.NONE_OF -> this?.value?.split(",")?.contains(viewCountText) != true
            Operator.CONTAINS -> this?.value?.split(",")?.contains(viewCountText) == true
            Operator.LESS_THAN -> compareToIntValue == null || viewCount < compareToIntValue
            Operator.LESS_THAN_OR_EQUAL_TO -> compareToIntValue == null || viewCount <= compareToIntValue
            Operator.GREATER_THAN -> compareToIntValue == null || viewCount > compareToIntValue
            Operator.GREATER_THAN_OR_EQUAL_TO -> compareToIntValue == null || viewCount >= compareToIntValue
            // For value "3,7" and count 5, the range 3..7 holds 5, giving true; an unparsable
            // value gives false here but true for NOT_BETWEEN.
            Operator.BETWEEN -> this?.value.toIntRange?.let { viewCount in it } ?: false
            Operator.NOT_BETWEEN -> this?.value.toIntRange?.let { viewCount !in it } ?: true
            // Text operators never match a count, while IS_NOT_EMPTY and a missing operator always
            // pass.
            Operator.STARTS_WITH -> false
            Operator.ENDS_WITH -> false
            Operator.MATCHES_REGEX -> false
            Operator.IS_NOT_EMPTY -> true
            null -> true
        }
    }
}
