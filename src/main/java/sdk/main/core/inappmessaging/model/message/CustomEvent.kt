package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

/**
 * Terms default to null here, unlike the empty list in ActivityData.
 */
data class CustomEvent(
    var conjunction: Conjunction? = null,
    var terms: ArrayList<Terms>? = null
)
