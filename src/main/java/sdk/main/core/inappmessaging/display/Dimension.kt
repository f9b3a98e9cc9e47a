/*
 * Converts sizes given in px, dp or percent of the screen into Compose Dp, and reads system bar
 * sizes from the platform's "android" dimen resources. Dimension.toDp is the shared conversion:
 * percent values pass through percentToPx and then pxToDp, and the resource helpers wrap pixel
 * sizes in a PX Dimension before converting. safeInsetsPadding turns window insets into padding
 * and, on older API levels, keeps them current through a layout listener.
 */
package sdk.main.core.inappmessaging.display

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.ViewTreeObserver
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import sdk.main.core.inappmessaging.display.mraid.Orientation

/**
 * A null value or a null unit gives 0.dp. For example, 50 PERCENT with widthPixels 1080 and
 * density 2.0 becomes 540 px and then 270 dp.
 */
data class Dimension(val value: Float?, val unit: UnitType?) {
    fun toDp(metrics: DisplayMetrics, isWidth: Boolean = true): Dp {
        return value?.let {
            when (unit) {
                UnitType.PX -> it.pxToDp(metrics)
                UnitType.DP -> it.dp
                UnitType.PERCENT -> it.percentToPx(
                    metrics,
                    isWidth
                ).pxToDp(metrics)
                else -> 0.dp
            }
        } ?: 0.dp
    }

    /**
     * @param isWidth: if [value] is in horizontal [UnitType.PERCENT] units
     */
    @Suppress("BooleanMethodIsAlwaysInverted")
    fun compareTo(other: Dimension, metrics: DisplayMetrics, isWidth: Boolean): Int {
        // A null value sorts below any non-null value, and two nulls are equal. Otherwise both
        // sides convert to Dp with the same isWidth flag, so a PX size can be compared with a
        // PERCENT size.
        return when {
            value == null && other.value == null -> 0
            value == null -> -1
            other.value == null -> 1
            else -> this.toDp(metrics, isWidth)
                .compareTo(
                    other.toDp(
                        metrics,
                        isWidth
                    )
                )
        }
    }

    override fun hashCode(): Int = java.util.Objects.hash(value, unit)
}

@Suppress("BooleanMethodIsAlwaysInverted")
fun Float.percentToPx(metrics: DisplayMetrics, isWidth: Boolean): Float {
    // Takes the percentage of the screen width or height in pixels, for example 25f of 2000 px is
    // 500 px.
    return (this / 100) * (if (isWidth) metrics.widthPixels else metrics.heightPixels).toFloat()
}

fun Float.pxToDp(metrics: DisplayMetrics): Dp {
    return (this / metrics.density).dp
}

fun Resources.getSizePx(key: String): Int {
    // getIdentifier returns 0 when no such resource exists, so a missing key yields 0 px rather
    // than an exception.
    val resourceId = getIdentifier(key, "dimen", "android")
    return if (resourceId > 0) {
        getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

fun Resources.getSizeDp(key: String): Dp {
    return Dimension(getSizePx(key).toFloat(), UnitType.PX).toDp(displayMetrics)
}

/**
 * A smallest screen width below 600 dp counts as a phone.
 */
fun Resources.isSmartPhone(): Boolean = configuration.smallestScreenWidthDp < 600

fun Resources.getStatusBarSizePx(): Int = getSizePx("status_bar_height")

fun Resources.getStatusBarSizeDp(): Dp = getSizeDp("status_bar_height")

/**
 * Phones in either landscape orientation read navigation_bar_width, and every other case reads
 * navigation_bar_height; getNavigationBarSizeDp below follows the same rule.
 */
fun Resources.getNavigationBarSizePx(orientation: Orientation): Int {
    return getSizePx(
        if (isSmartPhone() && (orientation == Orientation.Landscape || orientation == Orientation.LandscapeReverse))
            "navigation_bar_width"
        else
            "navigation_bar_height"
    )
}

fun Resources.getNavigationBarSizeDp(orientation: Orientation): Dp {
    return getSizeDp(
        if (isSmartPhone() && (orientation == Orientation.Landscape || orientation == Orientation.LandscapeReverse))
            "navigation_bar_width"
        else
            "navigation_bar_height"
    )
}

@Composable
fun Modifier.safeInsetsPadding(activity: Activity, displayMetrics: DisplayMetrics): Modifier {
    // Above API level R, Compose's safeDrawingPadding is used directly; the code below reads
    // insets by hand.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
        return safeDrawingPadding()

    // The insets are held in remembered state so that a listener update triggers recomposition
    // with the new padding.
    val insets = remember { mutableStateOf(activity.window.decorView.rootWindowInsets) }

    // Keyed on Unit, the listener is added once when this enters composition and removed on
    // dispose so the decor view does not keep holding it.
    DisposableEffect(Unit) {
        val listener =
            ViewTreeObserver.OnGlobalLayoutListener {
                insets.value = activity.window.decorView.rootWindowInsets
            }

        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)

        onDispose {
            activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    // rootWindowInsets is null while the view is detached, so each side then falls back to 0 px
    // before the conversion to Dp.
    val windowInsets = insets.value
    val paddingStart =
        (Dimension((windowInsets?.systemWindowInsetLeft ?: 0).toFloat(), UnitType.PX)
            .toDp(displayMetrics))
    val paddingTop =
        Dimension(
            value = (windowInsets?.systemWindowInsetTop ?: 0).toFloat(),
            UnitType.PX
        )
            .toDp(displayMetrics)
    val paddingEnd = Dimension(
        value = (windowInsets?.systemWindowInsetRight ?: 0).toFloat(),
        UnitType.PX
    )
        .toDp(displayMetrics)
    val paddingBottom = Dimension(
        value = (windowInsets?.systemWindowInsetBottom ?: 0).toFloat(),
        UnitType.PX
    )
        .toDp(displayMetrics)
    return padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
}
