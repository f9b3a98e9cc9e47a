package sdk.main.core.inappmessaging.display

import kotlin.text.startsWith

/**
 * Overlay configuration.
 *
 * @property color The color of the overlay in hex format (e.g., "#000000").
 * @property opacity The opacity of the overlay, ranging from 0.0 to 1.0,
 *                  where 0.0 is fully transparent and 1.0 is fully opaque.
 *                  This property is optional and defaults to 0.3.
 * @property dismissible Whether the overlay can be dismissed. Defaults to true.
 */
data class Overlay(
    private val color: String?,
    private val opacity: Float?,
    private val dismissible: Boolean? = true,
) {
    /**
     * The color of the overlay in hex format.
     * Defaults to black if not provided.
     */
    fun getColor(): String = when {
        // Null or empty means black. A value without a leading '#' gets one, so "FF0000" becomes
        // "#FF0000". The text is not checked as hex.
        color.isNullOrEmpty() -> "#000000"
        color.startsWith("#") -> color
        else -> "#$color"
    }

    /**
     * The opacity of the overlay, ranging from 0.0 to 1.0.
     * Defaults to 0.3 if not provided.
     */
    fun getOpacity(): Float = opacity?.takeIf { it in 0.0f..1.0f } ?: 0.3f

    /**
     * Indicates whether the overlay can be dismissed.
     * Defaults to true if not provided.
     */
    fun isDismissible(): Boolean = dismissible ?: true

    // Compares the resolved values rather than the raw ones.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Overlay) return false
        // Out-of-range opacity such as 1.5 resolves to 0.3, so it equals an overlay with null
        // opacity. Explicit null dismissible equals true.
        return getColor() == other.getColor()
            && getOpacity() == other.getOpacity()
            && isDismissible() == other.isDismissible()
    }

    override fun hashCode(): Int = java.util.Objects.hash(getColor(), getOpacity(), isDismissible())
}
