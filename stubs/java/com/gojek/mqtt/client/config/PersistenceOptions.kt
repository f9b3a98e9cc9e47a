// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.mqtt.client.config

/** Held only: the Paho-based client keeps its in-flight state in memory. */
sealed class PersistenceOptions {
    class PahoPersistenceOptions(
        val bufferCapacity: Int,
        val isDeleteOldestMessages: Boolean,
    ) : PersistenceOptions()
}
