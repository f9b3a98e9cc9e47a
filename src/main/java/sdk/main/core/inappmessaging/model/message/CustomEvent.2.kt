package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

/**
 * A null or unrecognised conjunction rejects every event.
 */
internal fun CustomEvent.accepts (event : EventModel): Boolean {
    return when(conjunction){
       // An empty term list passes under AND but fails under OR. Null terms fail both.
       Conjunction.AND -> terms?.all { predicates -> predicates.accepts(event) }?:false
       Conjunction.OR -> terms?.any { predicates -> predicates.accepts(event) }?:false
       else -> false
   }
}
