// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.courier.streamadapter.rxjava2

import com.gojek.courier.Stream
import com.gojek.courier.StreamAdapter
import io.reactivex.Observable
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Offers a subscription as an io.reactivex.Observable; disposing it ends the subscription. */
class RxJava2StreamAdapterFactory : StreamAdapter.Factory {
    override fun create(type: Type): StreamAdapter<Any>? {
        val raw = (type as? ParameterizedType)?.rawType ?: type
        if (raw != Observable::class.java) return null
        return object : StreamAdapter<Any> {
            override fun adapt(stream: Stream<Any>): Any = Observable.create<Any> { emitter ->
                val disposable = stream.start(object : Stream.Observer<Any> {
                    override fun onNext(data: Any) {
                        emitter.onNext(data)
                    }
                })
                emitter.setCancellable { disposable.dispose() }
            }
        }
    }
}
