/*
 * Holds one predicate's term, operator, value and data type, with a negate flag that defaults to
 * false.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Operator

data class Predicates (
    var term: String?=null,
    var negate: Boolean=false,
    var `operator`: Operator?=null,
    var value: String?=null,
    var dataType: String?=null,
)
