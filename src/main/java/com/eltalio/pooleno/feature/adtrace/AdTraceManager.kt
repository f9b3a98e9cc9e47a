package com.eltalio.pooleno.feature.adtrace

import android.app.Application
import android.content.Context
import android.net.Uri
import com.eltalio.pooleno.R
import io.adtrace.sdk.AdTrace
import io.adtrace.sdk.AdTraceConfig
import io.adtrace.sdk.AdTraceEvent

/**
 * The app's only way into the AdTrace SDK: start-up, deep links and the marketing ID.
 */
object AdTraceManager {
    private const val PREFS_NAME = "pooleno_adtrace"
    private const val KEY_LINKED_IDS = "linked_marketing_ids"
    private const val MARKETING_ID_PARAM = "marketing_id"

    @Volatile
    private var initialized = false
    private var marketingIdLinkedEventToken = ""

    fun initialize(application: Application) {
        val config = AdTraceConfig(
            application,
            application.getString(R.string.adtrace_app_token),
            application.getString(R.string.adtrace_environment),
        )
        AdTrace.onCreate(config)
        marketingIdLinkedEventToken = application.getString(R.string.adtrace_event_marketing_id_linked)
        initialized = AdTrace.isEnabled()
    }

    fun isInitialized(): Boolean = initialized

    fun handleDeepLink(uri: Uri, context: Context) {
        if (!initialized) return
        AdTrace.appWillOpenUrl(uri, context)
    }

    /** Sets the ID on every later AdTrace session and event; null clears it. */
    fun syncMarketingId(marketingId: String?) {
        if (!initialized) return
        if (marketingId != null) {
            AdTrace.addSessionCallbackParameter(MARKETING_ID_PARAM, marketingId)
        } else {
            AdTrace.removeSessionCallbackParameter(MARKETING_ID_PARAM)
        }
    }

    /**
     * Reports the link event once per ID; the reported IDs are kept across launches because the
     * caller runs this on every sync.
     */
    fun trackMarketingIdLinked(marketingId: String, context: Context) {
        if (!initialized) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val linkedIds = prefs.getStringSet(KEY_LINKED_IDS, emptySet()).orEmpty()
        if (marketingId in linkedIds) return

        AdTrace.trackEvent(
            AdTraceEvent(marketingIdLinkedEventToken).apply {
                addCallbackParameter(MARKETING_ID_PARAM, marketingId)
            },
        )
        // A new set is stored: the one returned by getStringSet must not be modified.
        prefs.edit().putStringSet(KEY_LINKED_IDS, linkedIds + marketingId).apply()
    }
}
