/*
 * Fetches push messages from an MQTT broker in the background and either shows them as
 * notifications or stores them in SharedPref for a later run. On each run, doWork first replays
 * one cached message and then, on its own thread, connects with a client id built from the app key
 * and device id, subscribes to that device's inbox topic and passes each incoming payload to
 * displayMessage. At most one notification is shown per run, and none during DND hours; every
 * other message is cached with an expiry. The connection stays open until ttl passes with no MQTT
 * event. schedule registers the worker to run every 15 minutes.
 */
package sdk.main.core

import android.content.Context
import android.content.pm.PackageManager
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttAndroidLogger
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

class PushAmpWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private lateinit var workerThread: Thread
    private lateinit var mqttClient: MqttClient
    /**
     * Read by the worker thread's wait loop and reset both when that thread starts and by
     * eventHandler on every MQTT event, so it marks the start of the current idle period.
     */
    private var startTimeMark = TimeSource.Monotonic.markNow()

    /**
     * The MQTT keep-alive pings are sent through WorkManager jobs rather than by the client's own
     * timer.
     */
    private val pingSender = WorkPingSenderFactory.createMqttPingSender(
        applicationContext,
        WorkManagerPingSenderConfig(100L),
    )
    var threadIsRunning = false
    /**
     * This is the idle window, not a message TTL: three minutes with no MQTT event ends the
     * session. Inside displayMessage, this field is hidden by the parameter of the same name.
     */
    val ttl: Duration = 180.toDuration(DurationUnit.SECONDS)

    /**
     * Returns true, meaning do not show now, whenever the hour lies outside [pushAmpDDFrom + 1,
     * pushAmpDDTo). With from=10 and to=20, hour 19 returns false and hour 20 returns true.
     */
    private fun isInDND(): Boolean {
        return try {
            val dndFrom = CoreInternal.sharedInstance().moduleDynamicConfig.getValue("pushAmpDDFrom") as Int
            val dndTo = CoreInternal.sharedInstance().moduleDynamicConfig.getValue("pushAmpDDTo") as Int
            val dndFromNewLogic = dndFrom + 1 // now changing dnd for 10:00 to 20:00 produces the phrase between 11:00 and 19:00
            val calendar = Calendar.getInstance()
            val hourOfDay = calendar[Calendar.HOUR_OF_DAY]
            CoreInternal.sharedInstance()?.L?.d(
                "[PUSH_AMP] DnD from $dndFrom, DnDTo  $dndTo, hourOfDay $hourOfDay, DND APPLIED? ${!(dndFromNewLogic <= hourOfDay && hourOfDay < dndTo)}",
            )
            !(dndFromNewLogic <= hourOfDay && hourOfDay < dndTo)
        } catch (ex: Exception) {
            true
        }
    }

    /**
     * Returns false when the message was cached instead of shown; otherwise it returns whatever
     * CoreProxy.displayMessage reports. doWork uses the result to remember that a notification
     * already went out in this run.
     */
    internal fun displayMessage(
        data: Map<String, String>,
        ttl: Any?,
        messageDisplayedInThisSession: Boolean,
        app: Context,
    ): Boolean {
        return if (messageDisplayedInThisSession || isInDND()) {
            val rightNow = Calendar.getInstance()
            rightNow.time = Date()
            try {
                // A null ttl means a 28-day expiry; otherwise ttl is taken as seconds. For
                // example, time_to_live 3600 arrives from Gson as 3600.0 and expires one hour from
                // now.
                if (ttl == null) rightNow.add(
                    Calendar.DATE,
                    28,
                ) else rightNow.add(
                    Calendar.SECOND,
                    (ttl as Double).toInt(),
                )
            } catch (e: Exception) { // otherwise default TTL will apply for every pushamp message
                rightNow.add(Calendar.DATE, 28)
            }
            // When the payload has no "id", cacheMessage is null and is still passed to
            // SharedPref.
            val cacheMessage = data["id"]?.let { id ->
                PushAmpCacheMessage(
                    id,
                    false,
                    rightNow.time,
                    data,
                )
            }
            SharedPref.addCachedPushMessage(cacheMessage, app, false)
            false // not displayed
        } else {
            var icon = app.applicationInfo.icon
            try {
                // FIXME not sure that we have app-defined icon that we can use
                val ai =
                    app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                val bundle = ai.metaData
                icon = bundle.getInt(PushHandler.DEFAULT_PUSH_ICON_META, app.applicationInfo.icon)
            } catch (e: Exception) {
            }
            // The channel last stored in SharedPref is used; the fixed amplifier channel id
            // applies only when none was stored.
            val latestPushChannel = SharedPref.getLatestPushChannel(app)
            CoreProxy.displayMessage(
                app,
                data,
                latestPushChannel ?: "INT_TMP_MARKETING_AMPLIFIER",
                android.app.NotificationManager.IMPORTANCE_DEFAULT,
                null,
            )
        }
    }

    override fun doWork(): Result {
        var messageDisplayedInThisSession = false
        CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER is starting")
        // The network session runs on a separate thread, so doWork returns success at once while
        // the connection may stay open for minutes.
        workerThread = Thread {
            try {
                startTimeMark = TimeSource.Monotonic.markNow()
                CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER check with backend")

                // One cached message is replayed per run, with a null ttl. If it is cached again
                // because of DND, it gets a fresh 28-day expiry.
                val extraMessage = SharedPref.getACachedPushMessage(applicationContext)
                extraMessage?.let { message ->
                    message.data?.let { data ->
                        messageDisplayedInThisSession = displayMessage(
                            data,
                            null,
                            messageDisplayedInThisSession,
                            applicationContext,
                        )
                    }
                }

                val user = CoreInternal.sharedInstance()?.userId
                val deviceId = CoreInternal.sharedInstance()?.getDeviceID()

                val config = MqttConfig.get()
                // The user id takes precedence over the device id. Because the branch below
                // requires deviceId, prefix is never null inside it; for example, user 42 gives
                // topic IN_BOX/<appId>/U42.
                val prefix = if (user != null) "U${user}" else if (deviceId != null) "A${deviceId}" else null
                val appKey = CoreInternal.sharedInstance()?.config?.appKey
                val byteArray = android.util.Base64.decode(appKey, android.util.Base64.DEFAULT)
                // Folds the decoded key bytes big-endian into a Long: bytes 0x01, 0x02 give (1 shl
                // 8) + 2 = 258. With more than eight bytes, the leading bytes are shifted out.
                var appId = 0L
                for (i in byteArray.indices) {
                    appId = appId shl 8
                    appId += (byteArray[i].toInt() and 0xFF)
                }
                if (appKey != null && deviceId != null) {
                    val deviceIdForMQTT = "ANDROID_${appId}_$deviceId"
                    val topicToAnswer = "IN_BOX/$appId/$prefix"

                    // The authenticator puts the configured password back onto the options on
                    // every authentication. eventHandler keeps the idle timer alive on each client
                    // event.
                    mqttClient = MqttClientFactory.create(
                        applicationContext,
                        MqttV3Configuration(
                            logger = MqttAndroidLogger,
                            authenticator = object : Authenticator {
                                override fun authenticate(
                                    connectOptions: MqttConnectOptions,
                                    forceRefresh: Boolean,
                                ): MqttConnectOptions {
                                    return connectOptions.newBuilder().password(
                                        config.password ?: "",
                                    ).build()
                                }
                            },
                            eventHandler = eventHandler,
                            pingSender = pingSender,
                            mqttInterceptorList = emptyList(),
                            persistenceOptions = PersistenceOptions.PahoPersistenceOptions(
                                100,
                                false,
                            ),
                        ),
                    )
                    // Port 8883 selects the ssl scheme and any other port selects tcp. With
                    // cleanSession(false), the broker keeps the subscription and queued QoS 1/2
                    // messages between runs for this fixed client id.
                    val mqttConnectOptions = MqttConnectOptions.Builder()
                        .serverUris(
                            listOf(
                                ServerUri(
                                    config.host,
                                    config.port,
                                    if (config.port == 8883) "ssl" else "tcp",
                                ),
                            ),
                        )
                        .clientId(deviceIdForMQTT)
                        .userName(config.username ?: "")
                        .password(config.password ?: "")
                        .cleanSession(false)
                        .keepAlive(KeepAlive(30))
                        .build()

                    mqttClient.connect(mqttConnectOptions)
                    CoreInternal.sharedInstance()?.L?.i("[PUSH_AMP] Worker subscribe " + " TOPIC: $topicToAnswer with deviceId $deviceIdForMQTT")
                    // QoS 2 asks the broker for exactly-once delivery on the inbox topic.
                    mqttClient.subscribe(topicToAnswer to QoS.TWO)
                    mqttClient.addMessageListener(
                        topicToAnswer,
                        object : MessageListener {
                            override fun onMessageReceived(mqttMessage: MqttMessage) {
                                try {
                                    // The payload must be UTF-8 JSON with a "data" object and an
                                    // optional "time_to_live". Any parse or cast failure is
                                    // logged, and the listener keeps handling later messages.
                                    val jsonToParse = (mqttMessage.message as Message.Bytes).value.toString(Charsets.UTF_8)
                                    val mapType = object : TypeToken<Map<String, Any>>() {}.type
                                    val map = Gson().fromJson<Map<String, Any>>(jsonToParse, mapType)
                                    val data = map["data"] as MutableMap<String, String>
                                    val ttl = map["time_to_live"]
                                    CoreInternal.sharedInstance().L.d("[PUSH_AMP] received an inbox message with payload: $jsonToParse")
                                    if (data["id"] != null) {
                                        // Once a message was shown, every later one of this run
                                        // is cached, not shown.
                                        messageDisplayedInThisSession = displayMessage(
                                            data,
                                            ttl,
                                            messageDisplayedInThisSession,
                                            applicationContext,
                                        ) || messageDisplayedInThisSession
                                        CoreInternal.sharedInstance().L.d("[PUSH_AMP] displayed a message ($messageDisplayedInThisSession) with id: ${data["id"]}")
                                    }
                                } catch (e: Exception) {
                                    CoreInternal.sharedInstance().L.e("[PUSH_AMP] parsing message failed: ${e.message}")
                                }
                            }
                        },
                    )
                    // The session lasts until ttl has passed since its start or its last MQTT
                    // event; then the client disconnects, so runs do not pile up connections.
                    while (startTimeMark.elapsedNow() < ttl) Thread.sleep(1000)
                    // The disconnect runs only after the idle loop exits; an exception before this
                    // point skips it.
                    mqttClient.disconnect()
                }
            } catch (e: Exception) {
                // Any failure in connecting, subscribing or decoding ends this run's session.
                CoreInternal.sharedInstance().L.e("[PUSH_AMP] the whole things goes wrong${e.message}")
            }
        }
        workerThread.start()
        // The flag is set right after start and is not checked or cleared within this class.
        threadIsRunning = true
        CoreInternal.sharedInstance().L.i("[PUSH_AMP] WORKER Thread started ${workerThread.id}")
        return Result.success()
    }

    /**
     * Every MqttEvent, whether connection, message or ping, restarts the idle window, so an active
     * session outlives the three minutes.
     */
    private val eventHandler: EventHandler =
        object : EventHandler {
            override fun onEvent(mqttEvent: MqttEvent) {
                startTimeMark = TimeSource.Monotonic.markNow()
            }
        }

    companion object {
        private const val UNIQUE_WORK_NAME = "INT_PUSH_AMP_WORKER"

        /**
         * Runs the worker every 15 minutes while the network is up; calling it again keeps the
         * existing schedule. WorkManager is set up with its defaults if nothing set it up before
         * (no androidx.startup initializer, no Configuration.Provider application).
         */
        @JvmStatic
        fun schedule(context: Context) {
            val app = context.applicationContext
            // WorkManager.initialize throws if called twice, so it runs only when nothing has set
            // WorkManager up yet.
            if (!WorkManager.isInitialized() && app !is Configuration.Provider) {
                WorkManager.initialize(app, Configuration.Builder().build())
            }
            val request = PeriodicWorkRequest.Builder(PushAmpWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // Because of KEEP, repeated calls leave an already scheduled run and its period
            // untouched.
            WorkManager.getInstance(app).enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
