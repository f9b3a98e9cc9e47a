// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.courier

enum class QoS(val value: Int) {
    ONE(1),
    TWO(2),
}
