// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.courier

/** The messages of one subscription, handed to a [StreamAdapter] to wrap in a stream type. */
interface Stream<T> {
    fun start(observer: Observer<T>): Disposable

    interface Observer<T> {
        fun onNext(data: T)
    }

    interface Disposable {
        fun dispose()
    }
}

interface StreamAdapter<T> {
    fun adapt(stream: Stream<T>): Any

    interface Factory {
        /** An adapter for the given service return type, or null if this factory does not handle it. */
        fun create(type: java.lang.reflect.Type): StreamAdapter<Any>?
    }
}

interface MessageAdapter<T> {
    fun fromMessage(message: Message): T?

    interface Factory {
        /** An adapter for the given element type, or null if this factory does not handle it. */
        fun create(type: java.lang.reflect.Type): MessageAdapter<*>?
    }
}
