/*
 * Checks whether a ScreenUnion satisfies the ActivityNames terms under their conjunction.
 */
@file:JvmName("ActivityNamesKt")

package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ScreenUnion
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

internal fun ActivityNames.doesScreenCompliesTo(screenUnion: ScreenUnion): Boolean {
    // A null conjunction counts as AND, so an empty term list passes.
    return when (conjunction ?: Conjunction.AND) {
        Conjunction.AND -> terms.all { it.doesScreenCompliesTo(screenUnion) }
        Conjunction.OR -> terms.any { it.doesScreenCompliesTo(screenUnion) }
    }
}
