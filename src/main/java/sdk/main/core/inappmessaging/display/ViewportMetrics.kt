/*
 * Holds viewport layout sizes: the four edge insets default to zero dp, while breakpoint width,
 * width and height default to null.
 */
package sdk.main.core.inappmessaging.display

/**
 * Every property is a nullable var, so callers can change or clear any of them after construction.
 */
data class ViewportMetrics(
    var breakpointWidth: Dimension? = null,
    var top: Dimension? = Dimension(0f, UnitType.DP),
    var bottom: Dimension? = Dimension(0f, UnitType.DP),
    var start: Dimension? = Dimension(0f, UnitType.DP),
    var end: Dimension? = Dimension(0f, UnitType.DP),
    var width: Dimension? = null,
    var height: Dimension? = null
)
