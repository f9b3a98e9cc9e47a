/*
 * Pairs an optional conjunction with a non-null term list for screen matching.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

data class ActivityNames(
    var conjunction: Conjunction? = null,
    var terms: ArrayList<Terms> = ArrayList()
)
