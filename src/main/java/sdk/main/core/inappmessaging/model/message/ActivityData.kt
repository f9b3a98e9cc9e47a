/*
 * Pairs a nullable conjunction with the terms checked against screen data.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

data class ActivityData(
    var conjunction: Conjunction? = null,
    var terms: ArrayList<Terms>? = ArrayList()
)
