package sdk.main.core

import io.reactivex.Observable
import sdk.main.core.inappmessaging.model.message.IAMMessage

/** Courier service of the in-app message link: each payload on the topic is one IAMMessage. */
interface MqttCourierService {
    fun subscribe(topic: String): Observable<IAMMessage>
}
