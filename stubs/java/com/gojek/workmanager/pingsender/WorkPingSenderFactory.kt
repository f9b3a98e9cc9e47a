// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.workmanager.pingsender

import android.content.Context
import com.gojek.mqtt.pingsender.AdaptiveMqttPingSender
import com.gojek.mqtt.pingsender.MqttPingSender

object WorkPingSenderFactory {
    @JvmStatic
    fun createMqttPingSender(context: Context, pingSenderConfig: WorkManagerPingSenderConfig): MqttPingSender =
        MqttPingSender(pingSenderConfig)

    @JvmStatic
    fun createAdaptiveMqttPingSender(context: Context, pingSenderConfig: WorkManagerPingSenderConfig): AdaptiveMqttPingSender =
        AdaptiveMqttPingSender(pingSenderConfig)
}
