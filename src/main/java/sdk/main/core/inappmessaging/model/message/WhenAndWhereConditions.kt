/*
 * Groups the activity, timing and custom event conditions of a message. Only activityViews starts
 * non-null, and both time fields default to 0.
 */
package sdk.main.core.inappmessaging.model.message

data class WhenAndWhereConditions(
    var activityNames: ActivityNames? = null,
    var activityData: ActivityData? = null,
    var timeSpentOnActivity: Long = 0,
    var timeSpentOnApp: Long = 0,
    var activityViews: ActivityViews? = ActivityViews(),
    var customEvent: CustomEvent? = null
)
