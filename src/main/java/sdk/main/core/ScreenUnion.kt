/*
 * Wraps one screen reference (an activity, a fragment or a custom screen name) so that screens can
 * be tracked in one way. Each public constructor fills exactly one slot. fromAll checks the
 * activity, then the fragment, then the custom name, and applies the matching lambda to the first
 * one present. Equality, hashing, the title and the screen type all come from that one lookup. A
 * collected activity or fragment leaves them with null-based defaults.
 */
package sdk.main.core

import android.app.Activity
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import sdk.main.core.inappmessaging.CustomScreenTitle

internal class ScreenUnion private constructor() {

    @Deprecated("Don't use activity directly, use fromAll instead")
    private var activity: WeakReference<Activity>? = null

    @Deprecated("Don't use fragment directly, use fromAll instead")
    private var fragment: WeakReference<Fragment>? = null

    @Deprecated("Don't use customScreen directly, use fromAll instead")
    private var customScreen: String? = null

    constructor(activity: Activity) : this() {
        this.activity = WeakReference(activity)
    }

    constructor(fragment: Fragment) : this() {
        this.fragment = WeakReference(fragment)
    }

    constructor(customScreen: String) : this() {
        this.customScreen = customScreen
    }

    /**
     * Activity and fragment are held weakly, so once either is collected its branch yields null
     * and the next slot is tried; a lambda that returns null also falls through.
     */
    private fun <T : Any> fromAll(
        fromActivity: (Activity) -> T?,
        fromFragment: (Fragment) -> T?,
        fromCustomScreen: (String) -> T?
    ): T? {
        return activity?.get()?.let { activity ->
            fromActivity(activity)
        } ?: fragment?.get()?.let { fragment ->
            fromFragment(fragment)
        } ?: customScreen?.let { customScreen ->
            fromCustomScreen(customScreen)
        }
    }

    val filledItem: Any?
        get() = fromAll({ it }, { it }, { it })

    override fun toString(): String {
        val str = fromAll(
            { activity -> "Activity=$activity" },
            { fragment -> "Fragment=$fragment" },
            { customScreen -> "CustomScreen=$customScreen" }
        )
        return "ScreenUnion{$str}"
    }

    /**
     * Two unions are equal when their live items are equal, so two unions whose references were
     * both collected also compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is ScreenUnion) {
            return filledItem == other.filledItem
        }
        return false
    }

    override fun hashCode(): Int {
        return filledItem?.hashCode() ?: 0
    }

    private fun getShouldUseShortNames(): Boolean {
        // Without a shared instance or config this is false, so full class names are used.
        return CoreInternal.sharedInstance()?.config?.autoTrackingUseShortName ?: false
    }

    /**
     * A screen that implements CustomScreenTitle supplies its own title. Otherwise the simple
     * class name is used when short names are on, and the qualified name when they are off, e.g.
     * "MainActivity" versus "com.app.MainActivity".
     */
    val screenTitle: String
        get() = fromAll(
            { activity ->
                (activity as? CustomScreenTitle)?.customScreenTitle // пробуем получить screen title
                    ?: if (getShouldUseShortNames()) {
                        activity.javaClass.simpleName
                    } else {
                        activity.javaClass.name
                    }
            },
            { fragment ->
                (fragment as? CustomScreenTitle)?.customScreenTitle ?: if (getShouldUseShortNames()) {
                    fragment.javaClass.simpleName
                } else {
                    fragment.javaClass.name
                }
            },
            { it }
        ) ?: ""

    /**
     * Falls back to Activity when no item remains, the same case in which screenTitle is empty.
     */
    val trackingScreenType: TrackingScreenType
        get() = fromAll(
            { TrackingScreenType.Activity },
            { TrackingScreenType.Fragment },
            { TrackingScreenType.NamedScreen }
        ) ?: TrackingScreenType.Activity
}
