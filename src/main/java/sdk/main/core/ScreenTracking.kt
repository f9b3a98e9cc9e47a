package sdk.main.core

import android.app.Activity
import androidx.fragment.app.Fragment

/** Whether activities and fragments are tracked as screens on their own (from the config). */
val activityAndFragmentAutoTracking: Boolean
    get() = CoreInternal.sharedInstance()?.config_?.inAppMessagingActivityAndFragmentAutoTracking ?: false

/** The next ScreenData count. */
var screenDataCounter: Int = 0

internal fun getScreenUnion(activity: Activity): ScreenUnion = ScreenUnion(activity)

internal fun getScreenUnion(fragment: Fragment): ScreenUnion = ScreenUnion(fragment)

internal fun getScreenUnion(customScreen: String): ScreenUnion = ScreenUnion(customScreen)
