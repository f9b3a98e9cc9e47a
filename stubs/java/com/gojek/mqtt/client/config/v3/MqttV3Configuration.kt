// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.mqtt.client.config.v3

import com.gojek.courier.logging.ILogger
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttInterceptor
import com.gojek.mqtt.client.config.ExperimentConfigs
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.pingsender.MqttPingSender

class MqttV3Configuration(
    val logger: ILogger,
    val authenticator: Authenticator,
    val eventHandler: EventHandler,
    val pingSender: MqttPingSender,
    val mqttInterceptorList: List<MqttInterceptor>,
    val persistenceOptions: PersistenceOptions,
    val experimentConfigs: ExperimentConfigs = ExperimentConfigs(),
)
