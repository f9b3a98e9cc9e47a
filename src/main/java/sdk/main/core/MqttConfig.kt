package sdk.main.core

import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri

/**
 * The MQTT broker settings of the initialised SDK (Config.mqttHost, mqttPort, mqttUsername,
 * mqttPassword). An unset host means this machine, an unset port the plain MQTT port 1883.
 */
data class MqttConfig(
    val host: String,
    val port: Int,
    val username: String?,
    val password: String?,
) {
    companion object {
        fun get(): MqttConfig {
            val config = CoreInternal.sharedInstance().config_
            return MqttConfig(
                config.mqttHost ?: "127.0.0.1",
                if (config.mqttPort > 0) config.mqttPort else 1883,
                config.mqttUsername,
                config.mqttPassword,
            )
        }
    }
}

/**
 * The app id the server puts in the MQTT topics: the Base64-decoded app key folded big-endian into
 * a Long, as PushAmpWorker does. Null when the key is not Base64.
 */
fun appIdFromAppKey(appKey: String): String? {
    val bytes = try {
        android.util.Base64.decode(appKey, android.util.Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
        return null
    }
    var id = 0L
    for (b in bytes) {
        id = (id shl 8) + (b.toInt() and 0xFF)
    }
    return id.toString()
}

/** Options for the in-app message connection; port 8883 selects ssl, any other port tcp. */
fun mqttConnectOptions(clientId: String): MqttConnectOptions {
    val config = MqttConfig.get()
    return MqttConnectOptions.Builder()
        .serverUris(listOf(ServerUri(config.host, config.port, if (config.port == 8883) "ssl" else "tcp")))
        .clientId(clientId)
        .userName(config.username ?: "")
        .password(config.password ?: "")
        .cleanSession(true)
        .keepAlive(KeepAlive(30))
        .build()
}
