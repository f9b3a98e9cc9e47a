package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Operator

/**
 * One condition term. Every accepts check wraps its result in negate.withNegate, and predicates
 * only feed event matching.
 */
data class Terms(
    var term: String? = null,
    var negate: Boolean = false,

    // Used for comparing a single value:
    var operator: Operator? = null,
    var value: String? = null,
    var dataType: String? = null,

    // Used for matching event predicates:
    var predicatesConjunction: Conjunction? = null,
    var predicates: ArrayList<Predicates> = ArrayList()
)
