package sdk.main.core.inappmessaging.display

/** The unit of a [Dimension]: pixels, density-independent pixels or percent of the screen. */
enum class UnitType {
    PX,
    DP,
    PERCENT
}
