// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.mqtt.model

/**
 * Carries only the six settings this Paho client reads; Courier's options also hold others, such
 * as a read timeout and the MQTT version.
 */
class MqttConnectOptions private constructor(builder: Builder) {
    val serverUris: List<ServerUri> = builder.serverUris
    val clientId: String = builder.clientId
    val username: String = builder.username
    val password: String = builder.password
    val isCleanSession: Boolean = builder.cleanSession
    val keepAlive: KeepAlive = builder.keepAlive

    fun newBuilder(): Builder = Builder(this)

    class Builder() {
        internal var serverUris: List<ServerUri> = emptyList()
        internal var clientId: String = ""
        internal var username: String = ""
        internal var password: String = ""
        internal var cleanSession: Boolean = true
        internal var keepAlive: KeepAlive = KeepAlive(60)

        internal constructor(options: MqttConnectOptions) : this() {
            serverUris = options.serverUris
            clientId = options.clientId
            username = options.username
            password = options.password
            cleanSession = options.isCleanSession
            keepAlive = options.keepAlive
        }

        fun serverUris(serverUris: List<ServerUri>) = apply { this.serverUris = serverUris }
        fun clientId(clientId: String) = apply { this.clientId = clientId }
        fun userName(username: String) = apply { this.username = username }
        fun password(password: String) = apply { this.password = password }
        fun cleanSession(cleanSession: Boolean) = apply { this.cleanSession = cleanSession }
        fun keepAlive(keepAlive: KeepAlive) = apply { this.keepAlive = keepAlive }
        fun build() = MqttConnectOptions(this)
    }
}
