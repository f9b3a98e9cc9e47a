package sdk.main.core

import org.json.JSONException
import org.json.JSONObject

/**
 * Values the backend sets for this app at run time (e.g. the push amplifier's do-not-disturb
 * hours pushAmpDDFrom / pushAmpDDTo). They are kept as JSON text in SharedPref's dynamic-config
 * value, so they outlive the process.
 */
class ModuleDynamicConfig internal constructor(coreInternal: CoreInternal) : ModuleBase(coreInternal) {
    private val sharedPref: SharedPref = coreInternal.config_.sharedPref
    private var values: JSONObject = load()

    private fun load(): JSONObject {
        val stored = sharedPref.dynamicConfigValues
        if (stored.isNullOrEmpty()) return JSONObject()
        return try {
            JSONObject(stored)
        } catch (e: JSONException) {
            _int.L.w("[ModuleDynamicConfig] stored values are not JSON, starting empty", e)
            JSONObject()
        }
    }

    /**
     * The value for [key], or null when it is not set. A whole number comes back as Int when it
     * fits (else Long), whether the JSON wrote it as 10 or 10.0; other values come back as parsed.
     */
    @Synchronized
    fun getValue(key: String): Any? {
        val value = values.opt(key)
        if (value == null || value == JSONObject.NULL) return null
        if (value is Number) {
            val asDouble = value.toDouble()
            if (asDouble == Math.floor(asDouble) && !asDouble.isInfinite()) {
                val asLong = value.toLong()
                return if (asLong in Int.MIN_VALUE..Int.MAX_VALUE) asLong.toInt() else asLong
            }
        }
        return value
    }

    /**
     * Values pulled from the backend are the whole set and replace what was kept; values pushed
     * (e.g. over MQTT) change only the keys they name.
     */
    @Synchronized
    fun updateDynamicConfigValues(config: JSONObject, isFromPullConfigs: Boolean) {
        val updated = if (isFromPullConfigs) JSONObject() else JSONObject(values.toString())
        val keys = config.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            updated.put(key, config.get(key))
        }
        values = updated
        sharedPref.dynamicConfigValues = updated.toString()
        _int.L.d("[ModuleDynamicConfig] values updated: $updated")
    }
}
