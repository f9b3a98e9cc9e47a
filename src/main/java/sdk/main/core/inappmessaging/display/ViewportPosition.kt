/*
 * Maps each of the nine screen positions to a Compose Alignment, so layout code can place the
 * message's viewport by reading alignment from the chosen value.
 */
package sdk.main.core.inappmessaging.display

import androidx.compose.ui.Alignment

/** Where the message's viewport sits on the screen. */
enum class ViewportPosition(val alignment: Alignment) {
    TOP_START(Alignment.TopStart),
    TOP_CENTER(Alignment.TopCenter),
    TOP_END(Alignment.TopEnd),
    CENTER_START(Alignment.CenterStart),
    CENTER(Alignment.Center),
    CENTER_END(Alignment.CenterEnd),
    BOTTOM_START(Alignment.BottomStart),
    BOTTOM_CENTER(Alignment.BottomCenter),
    BOTTOM_END(Alignment.BottomEnd)
}
