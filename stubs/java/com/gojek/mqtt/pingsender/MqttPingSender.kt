// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.mqtt.pingsender

import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig

/**
 * Plain holders: the real library sends keep-alive pings through WorkManager; the Paho-based
 * client sends them on its own timer.
 */
open class MqttPingSender(val config: WorkManagerPingSenderConfig)

class AdaptiveMqttPingSender(config: WorkManagerPingSenderConfig) : MqttPingSender(config)
