// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.mqtt.client.config

import com.gojek.mqtt.model.AdaptiveKeepAliveConfig

/** Tuning values of the real library, held only: the Paho-based client does not use them. */
class ExperimentConfigs(
    val adaptiveKeepAliveConfig: AdaptiveKeepAliveConfig? = null,
    val activityCheckIntervalSeconds: Int = 120,
    val inactivityTimeoutSeconds: Int = 10,
    val incomingMessagesTTLSecs: Long = 360,
    val incomingMessagesCleanupIntervalSecs: Long = 60,
)
