/*
 * Maps screen orientation to MRAID labels and Android activity orientation constants. Every lookup
 * falls back to Unspecified and never returns null.
 */
package sdk.main.core.inappmessaging.display.mraid

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.view.Surface

enum class Orientation(val label: String, val androidOrientation: Int) {
  Portrait("PORTRAIT", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
  PortraitReverse("PORTRAIT_REVERSE", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
  Landscape("LANDSCAPE", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
  LandscapeReverse("LANDSCAPE_REVERSE", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
  Unspecified("UNSPECIFIED", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

  companion object {
    fun fromString(value: String?): Orientation {
      if (value.isNullOrBlank()) return Unspecified
      return entries.firstOrNull { it.label.equals(value, ignoreCase = true) } ?: Unspecified
    }

    /**
     * The result is derived from the configuration orientation checked against the display
     * rotation. For example, landscape with ROTATION_90 gives Landscape, while landscape with
     * ROTATION_0, or any other pairing not listed, gives Unspecified.
     */
    fun fromAndroidActivity(activity: Activity): Orientation {
      val display = activity.windowManager.defaultDisplay
      val rotation = display.rotation

      return when (activity.resources.configuration.orientation) {
        ORIENTATION_LANDSCAPE -> when (rotation) {
          Surface.ROTATION_90 -> Landscape
          Surface.ROTATION_270 -> LandscapeReverse
          else -> Unspecified
        }

        ORIENTATION_PORTRAIT -> when (rotation) {
          Surface.ROTATION_0 -> Portrait
          Surface.ROTATION_180 -> PortraitReverse
          else -> Unspecified
        }

        else -> Unspecified
      }
    }
  }
}
