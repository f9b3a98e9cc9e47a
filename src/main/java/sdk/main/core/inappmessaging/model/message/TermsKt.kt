/*
 * Evaluates a Terms condition against a screen title, an event or a screen data map. In each case
 * a null operator gives false, and every result passes through negate.withNegate.
 */
@file:JvmName("TermsKt")

package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ScreenUnion
import sdk.main.core.ext.withNegate
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.accepts

internal fun Terms.doesScreenCompliesTo(screenUnion: ScreenUnion): Boolean = negate.withNegate {
    operator?.let { operator ->
        operator.accepts(this, screenUnion.screenTitle)
    } ?: false
}

internal fun Terms.accepts(event: EventModel): Boolean = negate.withNegate {
    when {
        // A missing operator never matches the event key
        operator?.accepts(this, event.key) != true -> false
        (predicatesConjunction ?: Conjunction.AND) == Conjunction.AND -> {
            // A null conjunction counts as AND. With no predicates, all returns true, so only the
            // event key decides the match.
            predicates.all { it.accepts(event) }
        }
        else -> {
            // Under OR, an empty predicate list never matches, since any on an empty list is
            // false.
            predicates.any { it.accepts(event) }
        }
    }
}

fun Terms.accepts(screenData: Map<String, Any>?): Boolean = negate.withNegate {
    operator?.let { operator ->
        operator.accepts(this, screenData?.get(term))
    } ?: false
}
