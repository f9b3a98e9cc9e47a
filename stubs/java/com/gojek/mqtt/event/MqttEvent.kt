// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.mqtt.event

sealed class MqttEvent {
    data object MqttConnectSuccessEvent : MqttEvent()
    data class MqttConnectFailureEvent(val exception: Throwable) : MqttEvent()
    data class MqttConnectionLostEvent(val exception: Throwable) : MqttEvent()
}
