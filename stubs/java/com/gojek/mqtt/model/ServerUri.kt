// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.mqtt.model

data class ServerUri(val host: String, val port: Int, val scheme: String) {
    override fun toString(): String = "$scheme://$host:$port"
}
