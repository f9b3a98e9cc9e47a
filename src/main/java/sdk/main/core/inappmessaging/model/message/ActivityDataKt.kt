/*
 * Checks ActivityData against a screen data map by combining each term's result under the
 * conjunction.
 */
@file:JvmName("ActivityDataKt")

package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

fun ActivityData.accepts(screenData: Map<String, Any>?): Boolean {
    val terms = terms
    // A null conjunction or a null term list gives false.
    return when (conjunction) {
        Conjunction.AND -> terms?.all { it.accepts(screenData) } ?: false
        Conjunction.OR -> terms?.any { it.accepts(screenData) } ?: false
        else -> false
    }
}
