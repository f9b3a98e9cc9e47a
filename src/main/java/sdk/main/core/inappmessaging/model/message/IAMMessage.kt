/*
 * Holds one in-app message's content, buttons, coupon, display count, end date and conditions as
 * mutable fields, plus a display configuration. Only theme has no default, so every caller must
 * pass it.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.Gson
import java.util.Date
import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.model.MessageType

data class IAMMessage(
    var id: String? = null,
    var communicationId: Int? = null,
    var layout: MessageType? = null,
    var title: String? = null,
    var description: String? = null,
    var image: String? = null,
    var backgroundImage: String? = null,
    var primaryButtonLabel: String? = null,
    var primaryButtonOnClick: String? = null,
    var secondaryButtonLabel: String? = null,
    var secondaryButtonOnClick: String? = null,
    var couponCode: String? = null,
    var showCount: Int = 0,
    var theme: Any?,
    var endDate: Date? = null,
    var whenAndWhereConditions: WhenAndWhereConditions? = WhenAndWhereConditions(),
    var html: String? = null,
    val config: Configuration? = Configuration()
){
    /**
     * Post-decrement returns the count before lowering it. A showCount of 1 returns 1 and leaves
     * 0.
     */
    fun decreaseShowCount():Int{
        return ( showCount -- )
    }

    /**
     * Gson serializes the fields by reflection, so the text is JSON rather than the data class's
     * default form.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
