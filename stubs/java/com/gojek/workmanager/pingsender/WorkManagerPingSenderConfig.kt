// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.workmanager.pingsender

/** Held only (see MqttPingSender). */
class WorkManagerPingSenderConfig(val timeoutSeconds: Long = 30L)
