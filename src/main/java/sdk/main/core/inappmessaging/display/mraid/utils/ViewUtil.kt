/*
 * Holds stateless view helpers for the MRAID display: measuring the window in pixels, finding the
 * activity that hosts a view, and detaching a view from its parent.
 */
package sdk.main.core.inappmessaging.display.mraid.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import sdk.main.core.inappmessaging.display.Dimension
import sdk.main.core.inappmessaging.display.UnitType

object ViewUtil {
    /** The window's width ([0]) and height ([1]) in pixels. */
    fun getScreenSizeAsPixels(activity: Activity): Array<Dimension> {
        val width: Int
        val height: Int
        // From API 30 the current window's bounds are read; older versions fall back to the
        // display's real metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = activity.windowManager.currentWindowMetrics.bounds
            width = bounds.width()
            height = bounds.height()
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getRealMetrics(metrics)
            width = metrics.widthPixels
            height = metrics.heightPixels
        }
        return arrayOf(Dimension(width.toFloat(), UnitType.PX), Dimension(height.toFloat(), UnitType.PX))
    }

    /**
     * The activity the view is shown in, found through the contexts of the view and its parents;
     * the view's own context when there is none.
     */
    fun getTopContext(view: View): Context {
        var current: View? = view
        while (current != null) {
            var context: Context? = current.context
            // Unwraps nested wrapper contexts, such as themed ones, until an Activity is found or
            // the base is no longer a wrapper.
            while (context is ContextWrapper) {
                if (context is Activity) return context
                context = context.baseContext
            }
            // When this view's context chain holds no activity, its parent is tried next; the loop
            // ends at a parent that is not a View, such as the view root.
            current = current.parent as? View
        }
        return view.context
    }

    fun removeChildFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
