/*
 * A single view count condition made of an operator, a text value, a negate flag and a data type.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Operator

data class ActivityViews(
    var negate: Boolean = false,
    var operator: Operator? = null,
    var value: String? = null,
    var dataType: String? = null
)
