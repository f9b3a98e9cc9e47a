// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.courier

import com.gojek.courier.logging.ILogger
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type

/**
 * Builds service objects over an [MqttClient]. Each method of a service interface takes the topic
 * as its only String argument and returns a stream type one of the stream adapter factories
 * handles; the stream subscribes the topic when observed, turns each payload into the stream's
 * element type through the first message adapter factory that accepts it, and removes its
 * listener and unsubscribes the topic when disposed.
 */
class Courier(private val configuration: Configuration) {

    class Configuration(
        val client: MqttClient,
        val streamAdapterFactories: List<StreamAdapter.Factory>,
        val messageAdapterFactories: List<MessageAdapter.Factory>,
        val logger: ILogger,
    )

    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T {
        val handler = InvocationHandler { proxy, method, args ->
            if (method.declaringClass == Any::class.java) {
                when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "Courier service ${service.name}"
                }
            } else {
                subscribe(method, args)
            }
        }
        return Proxy.newProxyInstance(service.classLoader, arrayOf<Class<*>>(service), handler) as T
    }

    private fun subscribe(method: Method, args: Array<Any?>?): Any {
        val topic = args?.singleOrNull() as? String
            ?: throw IllegalArgumentException("${method.name} must take the topic as its only String argument")
        val returnType = method.genericReturnType
        val streamAdapter = configuration.streamAdapterFactories.firstNotNullOfOrNull { it.create(returnType) }
            ?: throw IllegalArgumentException("no stream adapter for $returnType")
        val elementType: Type = (returnType as? ParameterizedType)?.actualTypeArguments?.singleOrNull()
            ?: throw IllegalArgumentException("$returnType has no element type")
        val messageAdapter = configuration.messageAdapterFactories.firstNotNullOfOrNull { it.create(elementType) }
            ?: throw IllegalArgumentException("no message adapter for $elementType")
        return streamAdapter.adapt(TopicStream(topic, messageAdapter))
    }

    private inner class TopicStream(private val topic: String, private val adapter: MessageAdapter<*>) : Stream<Any> {
        override fun start(observer: Stream.Observer<Any>): Stream.Disposable {
            val client = configuration.client
            val listener = object : MessageListener {
                override fun onMessageReceived(mqttMessage: MqttMessage) {
                    // A payload that cannot be read as the element type is dropped, the stream
                    // stays open.
                    val value = try {
                        adapter.fromMessage(mqttMessage.message)
                    } catch (e: Exception) {
                        configuration.logger.e(TAG, "dropped a message on $topic: ${e.message}", e)
                        return
                    }
                    if (value != null) observer.onNext(value)
                }
            }
            client.addMessageListener(topic, listener)
            client.subscribe(topic to QoS.ONE)
            return object : Stream.Disposable {
                override fun dispose() {
                    client.removeMessageListener(topic, listener)
                    client.unsubscribe(topic)
                }
            }
        }
    }

    private companion object {
        const val TAG = "Courier"
    }
}
