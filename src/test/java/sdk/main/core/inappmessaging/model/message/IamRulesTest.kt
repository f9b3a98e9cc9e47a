/*
 * Tests how in-app message rules match through accepts: a custom event rule with a nested
 * predicate on a segmentation value, and operators applied to numbers, ranges and comma lists.
 */
package sdk.main.core.inappmessaging.model.message

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Operator
import sdk.main.core.inappmessaging.model.message.enumeration.accepts

class IamRulesTest {
    private fun event(key: String, vararg segmentation: Pair<String, Any>) = EventModel(key, mapOf(*segmentation), null)

    @Test
    fun customEventMatchesItsKeyAndThePredicateOnASegmentationValue() {
        val predicate = Predicates(term = "amount", operator = Operator.GREATER_THAN, value = "100")
        val purchase = CustomEvent(Conjunction.AND, arrayListOf(
            Terms(operator = Operator.EQUAL_TO, value = "purchase", predicates = arrayListOf(predicate))))

        assertTrue(purchase.accepts(event("purchase", "amount" to 150)))
        assertFalse(purchase.accepts(event("purchase", "amount" to 50)))
        assertFalse(purchase.accepts(event("refund", "amount" to 150)))
        // With no amount in the segmentation, the predicate fails, so the event is rejected
        // although its key matches.
        assertFalse(purchase.accepts(event("purchase")))

        // negate flips only the amount predicate: 50 > 100 is false, so the negated predicate is
        // true, and the key must still be purchase.
        predicate.negate = true
        assertTrue(purchase.accepts(event("purchase", "amount" to 50)))
    }

    @Test
    fun operatorsCompareNumbersRangesAndLists() {
        // The range ends are inclusive: 5 is within 1 to 5, 5.5 is not.
        assertTrue(Operator.BETWEEN.accepts("1,5", 5))
        assertFalse(Operator.BETWEEN.accepts("1,5", 5.5))
        assertTrue(Operator.NOT_BETWEEN.accepts("not a range", 3))
        assertFalse(Operator.GREATER_THAN.accepts("100", "many"))
        assertTrue(Operator.ONE_OF.accepts("a,b", "b"))
        // 3 < 3 is false, and negate turns it true.
        assertTrue(ActivityViews(negate = true, operator = Operator.LESS_THAN, value = "3").accepts(3))
        assertFalse(ActivityViews(operator = Operator.STARTS_WITH, value = "3").accepts(3))
    }
}
