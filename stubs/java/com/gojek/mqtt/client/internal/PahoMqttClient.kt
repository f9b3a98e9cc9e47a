// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.mqtt.client.internal

import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttTopic
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.eclipse.paho.client.mqttv3.MqttConnectOptions as PahoConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage as PahoMessage

/**
 * An [MqttClient] over Paho's MqttAsyncClient with in-memory persistence. It keeps the topics
 * subscribed and sends them again on each successful connect; it does not reconnect by itself.
 */
internal class PahoMqttClient(private val configuration: MqttV3Configuration) : MqttClient {
    private val lock = Any()
    private val subscriptions = LinkedHashMap<String, QoS>()
    private val listeners = LinkedHashMap<String, MutableList<MessageListener>>()
    private var paho: MqttAsyncClient? = null

    @Volatile
    override var currentState: ConnectionState = ConnectionState.INITIALISED
        private set

    override fun connect(connectOptions: MqttConnectOptions) {
        try {
            val options = configuration.authenticator.authenticate(connectOptions, false)
            val uris = options.serverUris.map { it.toString() }
            require(uris.isNotEmpty()) { "no server uri" }
            val client = MqttAsyncClient(uris.first(), options.clientId, MemoryPersistence())
            client.setCallback(object : MqttCallback {
                override fun connectionLost(cause: Throwable?) {
                    configuration.logger.e(TAG, "connection lost", cause)
                    changeState(ConnectionState.DISCONNECTED, MqttEvent.MqttConnectionLostEvent(cause ?: IllegalStateException("connection lost")))
                }

                override fun messageArrived(topic: String, message: PahoMessage) {
                    deliver(topic, message.payload)
                }

                override fun deliveryComplete(token: IMqttDeliveryToken) {}
            })
            val pahoOptions = PahoConnectOptions().apply {
                serverURIs = uris.toTypedArray()
                isCleanSession = options.isCleanSession
                keepAliveInterval = options.keepAlive.timeSeconds
                if (options.username.isNotEmpty()) userName = options.username
                if (options.password.isNotEmpty()) password = options.password.toCharArray()
            }
            synchronized(lock) {
                paho = client
                currentState = ConnectionState.CONNECTING
            }
            configuration.logger.d(TAG, "connecting to $uris as ${options.clientId}")
            client.connect(pahoOptions, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    val pending = synchronized(lock) {
                        currentState = ConnectionState.CONNECTED
                        LinkedHashMap(subscriptions)
                    }
                    sendSubscribe(client, pending)
                    configuration.eventHandler.onEvent(MqttEvent.MqttConnectSuccessEvent)
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    val cause = exception ?: IllegalStateException("connect failed")
                    configuration.logger.e(TAG, "connect failed", cause)
                    changeState(ConnectionState.DISCONNECTED, MqttEvent.MqttConnectFailureEvent(cause))
                }
            })
        } catch (e: Exception) {
            configuration.logger.e(TAG, "connect failed", e)
            changeState(ConnectionState.DISCONNECTED, MqttEvent.MqttConnectFailureEvent(e))
        }
    }

    /** Closes the connection and keeps the topics, so a later connect subscribes them again. */
    override fun disconnect() {
        val client = synchronized(lock) {
            currentState = ConnectionState.DISCONNECTED
            paho.also { paho = null }
        } ?: return
        try {
            client.disconnect().waitForCompletion()
            client.close()
        } catch (e: Exception) {
            configuration.logger.e(TAG, "disconnect failed", e)
        }
    }

    private fun changeState(state: ConnectionState, event: MqttEvent) {
        synchronized(lock) { currentState = state }
        configuration.eventHandler.onEvent(event)
    }

    override fun subscribe(topic: Pair<String, QoS>, vararg topics: Pair<String, QoS>) {
        val added = linkedMapOf(topic, *topics)
        val client = synchronized(lock) {
            subscriptions.putAll(added)
            paho.takeIf { currentState == ConnectionState.CONNECTED }
        }
        // Sent now when connected, otherwise on the next successful connect.
        if (client != null) sendSubscribe(client, added)
    }

    private fun sendSubscribe(client: MqttAsyncClient, topics: Map<String, QoS>) {
        if (topics.isEmpty()) return
        try {
            client.subscribe(topics.keys.toTypedArray(), topics.values.map { it.value }.toIntArray(), null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    configuration.logger.d(TAG, "subscribed ${topics.keys}")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    configuration.logger.e(TAG, "subscribe ${topics.keys} failed", exception)
                }
            })
        } catch (e: Exception) {
            configuration.logger.e(TAG, "subscribe ${topics.keys} failed", e)
        }
    }

    override fun unsubscribe(topic: String) {
        val client = synchronized(lock) {
            subscriptions.remove(topic)
            paho.takeIf { currentState == ConnectionState.CONNECTED }
        } ?: return
        try {
            client.unsubscribe(topic)
        } catch (e: Exception) {
            configuration.logger.e(TAG, "unsubscribe $topic failed", e)
        }
    }

    override fun addMessageListener(topic: String, listener: MessageListener) {
        synchronized(lock) { listeners.getOrPut(topic) { mutableListOf() }.add(listener) }
    }

    override fun removeMessageListener(topic: String, listener: MessageListener) {
        synchronized(lock) {
            val list = listeners[topic] ?: return
            list.remove(listener)
            if (list.isEmpty()) listeners.remove(topic)
        }
    }

    /**
     * Hands each message straight to whatever listeners match at that moment and stores nothing,
     * so a message whose topic has no listener is lost and the incoming-message TTL and cleanup
     * values of ExperimentConfigs are never read, unlike Courier, which keeps incoming messages in
     * storage until their TTL runs out.
     */
    private fun deliver(topic: String, payload: ByteArray) {
        val matching = synchronized(lock) {
            listeners.filterKeys { filter -> filter == topic || MqttTopic.isMatched(filter, topic) }.values.flatten()
        }
        val message = MqttMessage(Message.Bytes(payload))
        for (listener in matching) {
            // A throwing listener must not reach Paho, which would drop the connection.
            try {
                listener.onMessageReceived(message)
            } catch (e: Exception) {
                configuration.logger.e(TAG, "listener of $topic failed", e)
            }
        }
    }

    private companion object {
        const val TAG = "CourierMqttClient"
    }
}
