// Local stand-in for the Courier MQTT client library (com.gojek.*), not the real thing:
// only the members this project calls, with the MQTT work done by Eclipse Paho.
package com.gojek.courier.messageadapter.gson

import com.gojek.courier.Message
import com.gojek.courier.MessageAdapter
import com.google.gson.Gson
import java.lang.reflect.Type

/** Reads each payload as UTF-8 JSON into the requested type with Gson. */
class GsonMessageAdapterFactory : MessageAdapter.Factory {
    private val gson = Gson()

    override fun create(type: Type): MessageAdapter<*> = object : MessageAdapter<Any> {
        override fun fromMessage(message: Message): Any? =
            gson.fromJson<Any>((message as Message.Bytes).value.toString(Charsets.UTF_8), type)
    }
}
