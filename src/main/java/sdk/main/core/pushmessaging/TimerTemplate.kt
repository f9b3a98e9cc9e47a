package sdk.main.core.pushmessaging

/**
 * Timer settings of a TIMER message. With countDownType DURATION the countdown runs for
 * [duration] milliseconds from display; with END_TIME it runs until [endTime] (epoch milliseconds
 * or an ISO-8601 date-time with offset).
 */
class TimerTemplate(
    val type: TimerType?,
    val countDownType: CountDownType?,
    val duration: Long?,
    val endTime: String?,
    val timeColor: String?,
    val progressBarColor: String?,
)
