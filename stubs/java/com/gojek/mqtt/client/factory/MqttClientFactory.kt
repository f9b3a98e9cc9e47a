// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.mqtt.client.factory

import android.content.Context
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.internal.PahoMqttClient

object MqttClientFactory {
    @JvmStatic
    fun create(context: Context, mqttConfiguration: MqttV3Configuration): MqttClient =
        PahoMqttClient(mqttConfiguration)
}
