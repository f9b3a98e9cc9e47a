// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.mqtt.model

import com.gojek.mqtt.pingsender.AdaptiveMqttPingSender

/** Held only: the Paho-based client keeps the fixed keep-alive of its connect options. */
class AdaptiveKeepAliveConfig(
    val lowerBoundMinutes: Int,
    val upperBoundMinutes: Int,
    val stepMinutes: Int,
    val optimalKeepAliveResetLimit: Int,
    val pingSender: AdaptiveMqttPingSender,
)
