// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.mqtt.client

import com.gojek.courier.QoS
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.model.MqttConnectOptions

/**
 * One MQTT connection. connect returns at once and reports the outcome to the configured
 * EventHandler. Subscriptions made before the connection is up are sent once it is.
 */
interface MqttClient {
    val currentState: ConnectionState
    fun connect(connectOptions: MqttConnectOptions)
    fun disconnect()
    fun subscribe(topic: Pair<String, QoS>, vararg topics: Pair<String, QoS>)
    fun unsubscribe(topic: String)
    fun addMessageListener(topic: String, listener: MessageListener)
    fun removeMessageListener(topic: String, listener: MessageListener)
}

/** Intercepts MQTT packets in the real library; nothing here uses one. */
interface MqttInterceptor
