@file:JvmName("PredicatesKt")

package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ext.withNegate
import sdk.main.core.inappmessaging.model.message.enumeration.accepts

/**
 * Tests the event's segmentation value under term against value with operator; a missing term
 * tests a null value.
 */
internal fun Predicates.accepts(event: EventModel): Boolean = negate.withNegate {
    operator.accepts(value, term?.let { event.segmentation[it] })
}
