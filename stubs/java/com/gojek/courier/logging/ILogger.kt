// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.courier.logging

interface ILogger {
    fun d(tag: String, msg: String)
    fun e(tag: String, msg: String, tr: Throwable?)
}
