/*
 * Keeps a single MQTT connection for the SDK, built with the Courier library, and sends two kinds
 * of incoming messages into core modules. init() builds the client, connects with an id made from
 * the app key and device id, and subscribes to an app-wide config topic whose JSON payloads update
 * the dynamic config module. User and device ids sit in state flows that combine into a per-user
 * in-app topic. initIAM() starts collectors on that topic and on the connection state, and each
 * change re-subscribes the Courier stream that feeds the IAM module, but only while the client
 * reports CONNECTED.
 */
package sdk.main.core

import android.app.Application
import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver

import com.gojek.courier.Courier
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.courier.messageadapter.gson.GsonMessageAdapterFactory
import com.gojek.courier.streamadapter.rxjava2.RxJava2StreamAdapterFactory
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.ExperimentConfigs
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttAndroidLogger
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.AdaptiveKeepAliveConfig
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory

import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn

import org.json.JSONObject

import sdk.main.core.ext.withHistory

/**
 * Collectors run on the main thread, and SupervisorJob keeps one failed child coroutine from
 * cancelling the other.
 */
internal object MqttController : DefaultLifecycleObserver, CoroutineScope by CoroutineScope(Dispatchers.Main + SupervisorJob()) {
    private lateinit var app: Application
    /**
     * Makes init() run once, since it creates and connects a client.
     */
    private var inited = false
    private val isForeground = MutableStateFlow(false)
    private val userId = MutableStateFlow<String?>(null)
    private val deviceId = MutableStateFlow<String?>(null)
    /**
     * Debounced by 100 ms, so setting both ids in a row yields one topic value; it starts as null
     * until both flows emit.
     */
    private val topic = combine(userId, deviceId) { user, device -> generateTopic(user, device) }
        .debounce(100)
        .stateIn(this, SharingStarted.Eagerly, null)
        .withHistory( this )

    private fun generateTopic() = generateTopic( userId.value, deviceId.value)
    private fun generateTopic( userId: String?, deviceId: String?, ): String? {
        // The user id takes priority: user "42" gives "U42"; no user but device "d1" gives "Ad1";
        // neither gives null.
        val critId = userId?.let { "U$it" } ?: deviceId?.let { "A$it" }
        val appId = CoreInternal.sharedInstance()?.config?.appKey?.let { appIdFromAppKey( it ) }
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: TOPIC: IN_APP/$appId/$critId" )
        // Null unless both the app id and the id exist, e.g. app "x" and user "42" give
        // "IN_APP/x/U42".
        return appId?.let { critId?.let { "IN_APP/$appId/$it" } }
    }

    private fun generateMqttDeviceId() = generateMqttDeviceId( deviceId.value )
    private fun generateMqttDeviceId( deviceId: String? ): String? {
        val appId = CoreInternal.sharedInstance()?.config?.appKey?.let { appIdFromAppKey( it ) }
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: DEVICE ID: ANDROID_${appId}_$deviceId")
        // App "x" and device "d1" give "ANDROID_x_d1"; a missing part gives null, and init() then
        // uses "clientId".
        return appId?.let { deviceId?.let { "ANDROID_${appId}_$it" } }
    }

    /**
     * Starts at INITIALISED and only changes when eventHandler copies the client's current state.
     */
    private val mqttConnectionState = MutableStateFlow(ConnectionState.INITIALISED)

    fun onActivityResume() { isForeground.value = true }
    fun onActivityPaused() { isForeground.value = false }

    /**
     * A new value changes the topic after the debounce, which the initIAM() collector turns into a
     * re-subscription.
     */
    fun updateUserId( userId: String?, ) { CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: updatedUserId: $userId");this.userId.value = userId }
    fun updateDeviceId( deviceId: String?, ) { CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: updatedDeviceId: $deviceId");this.deviceId.value = deviceId }

    /**
     * collectLatest cancels a still-running action when a newer value arrives.
     */
    private fun <T> invoke( flow: Flow<T>, action: suspend (value: T) -> Unit ) { launch { flow.collectLatest(action) } }
    private lateinit var mqttClient: MqttClient
    private lateinit var courierService: MqttCourierService
    private fun initialiseCourier() {
        val persistenceConfig = PersistenceOptions.PahoPersistenceOptions(
                100,
                false
            )

        val adaptiveKeepAliveWorkPingSender = WorkPingSenderFactory.createAdaptiveMqttPingSender(
            app,
            WorkManagerPingSenderConfig(
            )
        )
        val adaptiveKeepAliveConfig = AdaptiveKeepAliveConfig(
            1,
            9,
            2,
            10,
            adaptiveKeepAliveWorkPingSender
        )
        val lazyPingSender = WorkPingSenderFactory.createMqttPingSender(
            app,
            WorkManagerPingSenderConfig()
        )

        // Checks activity every 30 s, times out after 45 s of inactivity, and drops incoming
        // messages older than 60 s in a cleanup every 10 s.
        val experimentConfig = ExperimentConfigs(
            adaptiveKeepAliveConfig = adaptiveKeepAliveConfig,
            activityCheckIntervalSeconds = 30,
            inactivityTimeoutSeconds = 45,
            incomingMessagesTTLSecs = 60,
            incomingMessagesCleanupIntervalSecs = 10,
        )

        val v3Configuration = MqttV3Configuration(
            logger = MqttAndroidLogger,
            authenticator = object : Authenticator {
                // Returns the given options rebuilt with nothing added, whatever forceRefresh is.
                override fun authenticate( connectOptions: MqttConnectOptions, forceRefresh: Boolean ): MqttConnectOptions {
                    return connectOptions.newBuilder().build()
                }
            },
            eventHandler = eventHandler,
            pingSender = lazyPingSender,
            mqttInterceptorList = emptyList(),
            persistenceOptions = persistenceConfig,
            experimentConfigs = experimentConfig
        )

        val initialClient = MqttClientFactory.create(
            app,
            v3Configuration
        )
        val courierConfiguration = Courier.Configuration(
            initialClient,
            listOf(
                RxJava2StreamAdapterFactory()
            ),
            listOf(GsonMessageAdapterFactory()),
            MqttAndroidLogger
        )
        // Set before the Courier service is created on the same client, so its subscriptions share
        // this connection.
        mqttClient = initialClient
        courierService = Courier(
            courierConfiguration
        ).create<MqttCourierService>(MqttCourierService::class.java)
    }

    /**
     * Used by initialiseCourier(), which runs only from init() after the object is built, so this
     * property is set by then; mqttClient is assigned before connect(), so the first event can
     * read it.
     */
    private val eventHandler: EventHandler = object : EventHandler {
        override fun onEvent(mqttEvent: MqttEvent) {
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: Received event: $mqttEvent")
            mqttConnectionState.value = mqttClient.currentState
            if (mqttEvent is MqttEvent.MqttConnectFailureEvent) {
                mqttEvent.exception.printStackTrace()
            }
        }
    }
    private val compositeDisposable = CompositeDisposable()
    fun init( context: Context, ) {
        if ( inited ) { CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: initialized before!");return }
        inited = true

        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: init connection ")
        // The cast fails unless the application context is an Application.
        app = context.applicationContext as Application

        // Seeds the ids from the core instance before connecting, so the client id uses the
        // current device id.
        updateUserId( CoreInternal.sharedInstance()?.userId )
        updateDeviceId( CoreInternal.sharedInstance()?.deviceID )

        initialiseCourier()
        val id = generateMqttDeviceId() ?: "clientId"
        mqttClient.connect(mqttConnectOptions(id))

        // dynamic config
        val configTopic = CoreInternal.sharedInstance()?.config?.appKey?.run { appIdFromAppKey(this) }?.run { "APP_CONFIG/$this" }
        // Without an app key there is no config topic, and no dynamic config arrives over MQTT.
        configTopic?.let {
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: connect to config topic: $it")
            mqttClient.subscribe(it to QoS.TWO)
            mqttClient.addMessageListener(it, object : MessageListener {
                override fun onMessageReceived(mqttMessage: MqttMessage) {
                    try {
                        // The payload is taken as Bytes holding UTF-8 JSON; a failed cast or parse
                        // lands in the catch, and the config stays unchanged.
                        val dynamicConfig = JSONObject((mqttMessage.message as Message.Bytes).value.toString(Charsets.UTF_8))
                        CoreInternal.sharedInstance().L.d("[MQTT_CONTROLLER] dynamic config received $dynamicConfig")
                        // The false flag marks these values as pushed over MQTT rather than
                        // pulled.
                        CoreInternal.sharedInstance().moduleDynamicConfig.updateDynamicConfigValues(dynamicConfig, isFromPullConfigs = false)
                    } catch (e: Exception) {
                        CoreInternal.sharedInstance().L.d("[MQTT_CONTROLLER] dynamic config failed to parse ... ")
                    }
                }
            })
        }
    }

    fun initIAM(){
        // The topic and the connection state both lead to the same handler, so a topic set while
        // offline is applied once the state becomes CONNECTED.
        invoke( topic ) { topicAndConnectionStateChanged( true ) }
        invoke( mqttConnectionState ) { topicAndConnectionStateChanged( false ) }
    }

    internal fun topicAndConnectionStateChanged(isFromTopic : Boolean){
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: topicAndConnectionStateChanged....")
        // Any other state does nothing; a later change of state or topic calls this again.
        if (mqttConnectionState.value == ConnectionState.CONNECTED){
            try {
                topic.value?.let{topicId ->
                    compositeDisposable.clear()
                    val messages = courierService.subscribe(topicId)
                    compositeDisposable.add(messages.subscribe(
                        {
                            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: received: $it")
                            // Each message is passed on alone as a one-item list.
                            CoreInternal.sharedInstance().moduleIAM.updateMessages(listOf(it))
                        }
                        )
                    )
                }
            }catch (e : Exception){
                // A failed subscribe is only printed, and no retry happens until the topic or the
                // state changes again.
                e.printStackTrace()
            }
        }
    }

}
