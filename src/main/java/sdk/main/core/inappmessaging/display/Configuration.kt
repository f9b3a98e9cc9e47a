package sdk.main.core.inappmessaging.display

import android.util.DisplayMetrics
import com.google.gson.Gson

/**
 * Configuration for in-app messages
 */
data class Configuration(
    var position: ViewportPosition? = ViewportPosition.CENTER,
    var fallbackMetric: ViewportMetrics? = ViewportMetrics(),
    var responsiveMetrics: MutableList<ViewportMetrics>? = mutableListOf(),
    var overlay: Overlay? = null
) {
    /**
     * returns [fallbackMetric] if required [responsiveMetrics] does not exists
     */
    fun getFinalViewportMetric(windowWidth: Dimension, metrics: DisplayMetrics): ViewportMetrics? {
        // A null list means no breakpoints at all, so the fallback metric applies.
        return if (responsiveMetrics === null) {
            fallbackMetric
        } else {
            responsiveMetrics!!.let {
                // List order decides the result: the first metric whose breakpoint is at least the
                // window width wins, so an ascending list picks the tightest fit.
                for (metric in it) {
                    if (metric.breakpointWidth != null) {
                        // "< 1" accepts equality, so a 360dp window matches a 360dp breakpoint.
                        // Percent breakpoints resolve against screen width.
                        if (windowWidth.compareTo(metric.breakpointWidth!!, metrics, true) < 1)
                            return metric
                    }
                }
                return fallbackMetric
            }
        }
    }

    /**
     * returns a new instance of configuration with same properties
     */
    fun copy(): Configuration {
        // The list is new but holds the same metric instances. The overlay is rebuilt from its
        // three fields.
        return Configuration(
            position,
            fallbackMetric?.copy(),
            responsiveMetrics?.toMutableList(),
            overlay?.let { Overlay(it.getColor(), it.getOpacity(), it.isDismissible()) }
        )
    }

    /**
     * checks if two instances of Configuration have same values
     */
    fun isEqual(other: Any?): Boolean {
        if (this === other) return true
        try {
            if (other?.let { it is Configuration } != true) return false
            if (position != (other as Configuration).position) return false
            if (overlay != other.overlay) return false
            if (fallbackMetric != other.fallbackMetric) return false
            // List equality is element-wise and ordered, so the same metrics in another order are
            // not equal.
            if (responsiveMetrics != other.responsiveMetrics) return false
        } catch (e: NullPointerException) {
            return false
        }

        return true
    }

    companion object {
        /**
         *  returns configuration object from a valid JSON.
         *  In-case serialization fails, returns null to avoid exceptions
         */
        fun fromString(jsonString: String): Configuration? {
            try {
                // Blank input returns null without calling Gson, and any parse failure also yields
                // null.
                return if (jsonString.isBlank()) null
                else Gson().fromJson(
                    jsonString,
                    Configuration::class.java
                )
            } catch (e: Exception) {
                return null
            }
        }
    }

    override fun toString(): String {
        // Output is JSON, so it can be fed back to fromString.
        return Gson().toJson(this)
    }

    /**
     * returns true if background overlay exists
     */
    fun shouldShowOverlay() = overlay != null
}
