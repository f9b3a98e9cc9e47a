package com.eltalio.pooleno

import android.app.Application
import android.util.Log
import com.eltalio.pooleno.feature.adtrace.AdTraceManager
import ir.beltetra.android.sdk.InTrack
import sdk.main.core.Config
import sdk.main.core.CoreProxy

/**
 * Starts the trackers once per process: the InTrack SDK with the settings from the string
 * resources, then AdTrace.
 */
class PoolenoApplication : Application() {
    companion object {
        private const val TAG = "PoolenoApplication"

        @Volatile
        private var inTrackInitialized = false

        /** True once InTrack.init finished and the SDK reports itself initialised. */
        fun isInTrackInitialized(): Boolean = inTrackInitialized
    }

    override fun onCreate() {
        super.onCreate()
        inTrackInitialized = initInTrack()
        AdTraceManager.initialize(this)
    }

    private fun initInTrack(): Boolean = runCatching {
        val config = Config().apply {
            appKey = getString(R.string.intrack_app_key)
            authKey = getString(R.string.intrack_auth_key)
            serverURL = getString(R.string.intrack_server_url)
            mqttHost = getString(R.string.intrack_mqtt_host)
            mqttPort = getString(R.string.intrack_mqtt_port).toInt()
            enableInAppMessaging = true
            application = this@PoolenoApplication
            context = this@PoolenoApplication
        }
        InTrack.init(config)
        // init logs and swallows its own failures, so the SDK is asked whether it came up.
        CoreProxy.isInitialized()
    }.onFailure { Log.e(TAG, "InTrack initialisation failed", it) }
        .getOrDefault(false)
}
