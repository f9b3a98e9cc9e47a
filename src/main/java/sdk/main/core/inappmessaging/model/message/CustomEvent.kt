/*
 * Holds terms that are combined under a conjunction to test an event.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

data class CustomEvent(
    var conjunction: Conjunction? = null,
    var terms: ArrayList<Terms>? = null
)

/**
 * Gives false when the conjunction or the term list is null; otherwise AND needs every term and OR
 * needs any.
 */
internal fun CustomEvent.accepts (event : EventModel): Boolean {
    return when(conjunction){
       Conjunction.AND -> terms?.all { term -> term.accepts(event) }?:false
       Conjunction.OR -> terms?.any { term -> term.accepts(event) }?:false
       else -> false
   }
}
