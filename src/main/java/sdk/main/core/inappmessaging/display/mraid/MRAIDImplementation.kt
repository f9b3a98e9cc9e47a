package sdk.main.core.inappmessaging.display.mraid

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.media.AudioManager
import android.media.MediaRouter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.view.WindowInsets

import ir.beltetra.android.sdk.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

import sdk.main.core.ClipboardManager
import sdk.main.core.CoreProxy
import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.display.Dimension
import sdk.main.core.inappmessaging.display.UnitType
import sdk.main.core.inappmessaging.display.ViewportMetrics
import sdk.main.core.inappmessaging.display.internal.Logging
import sdk.main.core.inappmessaging.display.mraid.utils.Hex
import sdk.main.core.inappmessaging.display.mraid.utils.ViewUtil
import sdk.main.core.inappmessaging.display.mraid.utils.W3CEvent

/**
 * Per-web-view MRAID state and command handling; owner supplies the context, activity,
 * configurations, listener and script injection that every handler goes through.
 */
internal class MRAIDImplementation(private val owner: ViewportWebView) {
    companion object {
        /**
         * Always reported to the page as the placement type by webViewFinishedLoading, whatever
         * the ad actually is.
         */
        private const val DEFAULT_PLACEMENT_TYPE = "interstitial"
        /**
         * URL-decodes as UTF-8, so "a%20b" and "a+b" both become "a b"; if the charset is reported
         * unsupported the input comes back unchanged.
         */
        private fun decode(value: String): String {
            try {
                return URLDecoder.decode(value, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                return value
            }
        }
    }

    /**
     * Set together with mediaRouter when the audio listener registers and cleared together with it
     * in stopAudioVolumeListener.
     */
    private var callback: MediaRouter.Callback? = null
    private var expanded:Boolean = false
    /**
     * Guards the one-time ready sequence and makes onExposureChange and onAudioVolumeChange send
     * nothing until that sequence has run.
     */
    private var readyFired:Boolean = false

    private var resized:Boolean = false
    /**
     * True only when storage write permission was granted at load time; dispatchMraidCall routes
     * "storePicture" only while this holds.
     */
    private var supportsPictureAPI = false

    /**
     * dispatchMraidCall reaches createCalendarEvent only while this is true.
     */
    private var supportsCalendar = false

    /**
     * Non-null while the volume listener is registered; startAudioVolumeListener checks it so a
     * second "audioVolumeChange" call registers nothing.
     */
    private var mediaRouter: MediaRouter? = null
    /**
     * Last exposure JSON built by fireExposureChangeEvent; compared there to skip repeats and
     * resent by onExposureChange.
     */
    private var exposureVal = ""

    /**
     * Starts as Unspecified, so the first checkOrientationChange that reads a real orientation
     * sends orientation and sizes.
     */
    private var lastOrientation = Orientation.Unspecified

    /**
     * Runs once per instance; later calls do nothing. The ordering matters: placement, supported
     * features, sizes, orientation and position are injected before the state change and the ready
     * event, so the page already holds these values when its ready handlers run.
     */
    fun webViewFinishedLoading(view: ViewportWebView, state: MraidState) {
        if (!readyFired) {
            view.injectJavaScript(MraidCommands.setPlacementType(DEFAULT_PLACEMENT_TYPE))
            setSupportsValues(view)
            setScreenSize()
            setMaxSize()
            setCurrentAppOrientation()
            owner.checkPosition()
            view.injectJavaScript(MraidCommands.stateChangeEvent(state))
            view.injectJavaScript(MraidCommands.readyEvent())
            readyFired = true
        }
    }

    /**
     * The default is evaluated at call time, so a call with no argument reports the activity's
     * orientation at that moment.
     */
    private fun setCurrentAppOrientation(orientation: Orientation = Orientation.fromAndroidActivity(owner.activity)) {
        owner.injectJavaScript(MraidCommands.setCurrentAppOrientation(orientation))
    }

    private fun setSupports(view: ViewportWebView, feature: String, value: Boolean) {
        view.injectJavaScript(MraidCommands.setSupports(feature, value))
    }

    /**
     * "storePicture" is only declared when the permission check passes (nothing is sent
     * otherwise), while "inlineVideo" is always declared false.
     */
    private fun setSupportsValues(view: ViewportWebView) {
        if (owner.context.packageManager.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                owner.context.packageName
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            setSupports(view, "storePicture", true)
            supportsPictureAPI = true
        }
        setSupports(view, "inlineVideo", false)
    }

    /**
     * Resends the stored exposure JSON; before the ready event this returns without injecting
     * anything.
     */
    fun onExposureChange() {
        if (!readyFired) return
        owner.injectJavaScript(MraidCommands.exposureChangeEvent(exposureVal))
    }

    /**
     * Forwards the already-formatted volume JSON; ignored until the ready event has been sent.
     */
    fun onAudioVolumeChange(volumePercentage: String) {
        if (!readyFired) return
        owner.injectJavaScript(MraidCommands.audioVolumeChangeEvent(volumePercentage))
    }

    // The configuration last told to the page: the default one until a size change is told
    private var toldConfiguration: Configuration? = null

    /**
     * Compares against the last configuration told to the page, or the owner's default when none
     * was told yet. A size change event is sent and remembered only on a difference, so a first
     * call equal to the default sends nothing and leaves toldConfiguration null.
     */
    fun setCurrentPosition(configuration: Configuration) {
        val currentConfiguration = toldConfiguration ?: owner.defaultConfiguration
        if (!currentConfiguration.isEqual(configuration)) {
            owner.injectJavaScript(MraidCommands.sizeChangeEvent(configuration))
            toldConfiguration = configuration
        }
    }
    //**********************************************************
    //*** Wrapper methods (informing listener)
    //**********************************************************
    fun close() {
        // If expand, resize or setConfiguration changed the owner's configuration, close reverts
        // it instead of unloading; the listener's onClose is called in both cases.
        if (owner.isConfigurationChanged()) {
            owner.revertConfiguration()
        } else {
            unload(null)
        }
        owner.mraidListener?.onClose()
    }

    /**
     * shouldSendCloseEvent is true when no object was parsed or the key is missing. The owner is
     * destroyed before the listener hears of the unload.
     */
    fun unload(jsonObject: JSONObject?) {
        val shouldSendCloseEvent = jsonObject?.optBoolean("shouldSendCloseEvent", true) ?: true
        owner.destroy()
        owner.mraidListener?.onUnload(shouldSendCloseEvent)
    }

    /**
     * Keeps the first component of the current configuration, replaces the viewport with 100% by
     * 100%, and marks the view expanded.
     */
    private fun expand() {
        val currentConfiguration = owner.currentConfiguration
        // full-size viewport; the third configuration property is reset to an empty list
        val newConfiguration = currentConfiguration.copy(
            currentConfiguration.component1(),
            ViewportMetrics(
                width = Dimension(100f, UnitType.PERCENT),
                height = Dimension(100f, UnitType.PERCENT)
            ),
            ArrayList()
        )
        owner.setConfiguration(newConfiguration)
        expanded = true
    }

    fun dispatchMraidCall(url: String) {
        Logging.logd("MRAID-CALL", url)
        val command = url.replaceFirst(Regex("mraid://"), "")
        val idx = command.indexOf('?')

        val functionName = if (idx < 0) command else command.substring(0, idx)
        var jsonString: String? = null
        var jsonObject: JSONObject? = null
        if (idx >= 0) {
            val queryString = command.substring(idx + 1)
            // A query not starting with "json=" loses its first "json=" anywhere, so "a=1&json=b"
            // becomes "a=1&b".
            jsonString = (if (queryString.startsWith("json=")) queryString.substring(5) else queryString.replaceFirst(Regex("json="), ""))
            jsonString = decode(jsonString)
            // On a parse failure jsonObject stays null but jsonString keeps the decoded text, so
            // the string-based handlers (setConfiguration, resize, createCalendarEvent) still
            // receive it.
            try {
                jsonObject = JSONObject(jsonString)
            } catch (ex: JSONException) {
                Logging.loge("Exception parsing parameters: " + ex.message)
            }
        }

        // The first matching name wins. "createCalendarEvent" and "storePicture" fall through to
        // the unsupported log when their support flags are false, and the expand and resize names
        // come from the MraidState labels.
        if (functionName == "recordNativeEvent") recordInternalEvent(jsonObject)
        else if (functionName == "authKey") authKeyJsCallback()
        else if (functionName == "appKey") appKeyJsCallback()
        else if (functionName == "deviceId") deviceIdJsCallback()
        else if (functionName == "userId") userIdJsCallback()
        else if (functionName == "copyToClipboard") copyToClipboard(jsonObject)
        else if (functionName == "recordNativeClickEvent") recordClick(jsonObject)
        else if (functionName == "deeplink") deeplink(jsonObject)
        else if (functionName == "setConfiguration") setConfiguration(jsonString)
        else if (functionName == MraidState.Expanded.label) expand()
        else if (functionName == "setOrientationProperties") setOrientationProperties(jsonObject)
        else if (functionName == "close") close()
        else if (functionName == "unload") unload(jsonObject)
        else if (functionName == MraidState.Resized.label) resize(jsonString)
        else if (supportsCalendar && functionName == "createCalendarEvent") createCalendarEvent(jsonString)
        else if (functionName == "playVideo") playVideo(jsonObject)
        else if (supportsPictureAPI && functionName == "storePicture") storePicture(
            jsonObject
        )
        else if (functionName == "open") open(jsonObject)
        else if (functionName == "audioVolumeChange") startAudioVolumeListener()
        else if (functionName == "enable") owner.fireMRAIDEnabled()
        else {
            Logging.logd(owner.context.resources.getString(R.string.unsupported_mraid, functionName))
        }
    }

    /**
     * Blank text is ignored, and so is text that Configuration.fromString cannot turn into a
     * configuration.
     */
    private fun setConfiguration(json: String?) {
        if (json.isNullOrBlank()) return
        val newConfiguration = Configuration.fromString(json)
        if (newConfiguration != null) {
            owner.setConfiguration(newConfiguration)
        }
    }

    /**
     * optString yields an empty string for a missing "url", and that empty value is still passed
     * to onClicked.
     */
    private fun recordClick(jsonObject: JSONObject?) {
        jsonObject ?: return
        val url = jsonObject.optString("url")
        owner.mraidListener?.onClicked(url)
    }

    /**
     * The intent is restricted to the host app's own package. Resolving activities first means an
     * unhandled deeplink is only logged instead of throwing ActivityNotFoundException from
     * startActivity.
     */
    private fun deeplink(jsonObject: JSONObject?) {
        jsonObject ?: return
        val deeplink = jsonObject.optString("deeplink")
        if (deeplink.isNotBlank()) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(deeplink)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setPackage(owner.context.packageName)
            val packageManager: PackageManager = owner.context.packageManager
            val activities = packageManager.queryIntentActivities(intent, 0)
            if (activities.isEmpty()) {
                Logging.loge("No application found to handle deeplink")
                return
            }
            owner.activity.startActivity(intent)
        }
    }

    /**
     * Example: {"key":"buy","attributes":{"a":"1","b":""}} records "buy" with {a=1}; blank
     * attribute values are dropped, non-string values arrive as their string form, and a blank key
     * records nothing.
     */
    private fun recordInternalEvent(jsonObject: JSONObject?) {
        jsonObject ?: return
        val key = jsonObject.optString("key")
        val customAttrs = mutableMapOf<String, Any>()
        val attributesJson = jsonObject.optJSONObject("attributes")
        attributesJson?.let {
            it.keys().forEach { attrKey ->
                val attrValue = it.optString(attrKey)
                if (attrValue.isNotBlank()) customAttrs[attrKey] = attrValue
            }
        }
        if (key.isNotBlank()) {
            if (customAttrs.isNotEmpty()) {
                CoreProxy.recordEvent(key, customAttrs)
            } else {
                CoreProxy.recordEvent(key)
            }
        }
    }

    /**
     * This and the next three callbacks take no page parameters: each reads one value from
     * CoreProxy and injects it back through the matching MraidCommands script.
     */
    private fun authKeyJsCallback() {
        val authKey = CoreProxy.getAuthKey()
        owner.injectJavaScript(MraidCommands.getAuthKey(authKey))
    }

    private fun appKeyJsCallback() {
        val appKey = CoreProxy.getAppKey()
        owner.injectJavaScript(MraidCommands.getAppKey(appKey))
    }

    private fun deviceIdJsCallback() {
        val deviceId = CoreProxy.getDeviceId()
        owner.injectJavaScript(MraidCommands.getDeviceId(deviceId))
    }

    private fun userIdJsCallback() {
        val userId = CoreProxy.getUserId()
        owner.injectJavaScript(MraidCommands.getUserId(userId))
    }

    /**
     * The text is URL-decoded again here, after dispatchMraidCall already decoded the whole query,
     * so escapes still present after that first pass are resolved too.
     */
    private fun copyToClipboard(jsonObject: JSONObject?) {
        jsonObject ?: return
        val text = jsonObject.optString("text")
        if (text.isNotBlank()) {
            val clipboardManager = ClipboardManager()
            clipboardManager.copyToClipboard(owner.context, decode(text))
        }
    }

    /**
     * Only a non-blank url reaches owner.fireAdClicked; no intent is started here.
     */
    private fun open(jsonObject: JSONObject?) {
        jsonObject ?: return
        val url = jsonObject.optString("url")
        if (url.isNotBlank()) {
            owner.fireAdClicked(url)
        }
    }

    /**
     * A missing "orientation" passes an empty string to Orientation.fromString; the owner applies
     * whatever value that returns.
     */
    private fun setOrientationProperties(jsonObject: JSONObject?) {
        jsonObject ?: return
        val strOrientation = jsonObject.optString("orientation")
        val orientation = Orientation.fromString(strOrientation)
        owner.setOrientationProperties(orientation)
    }

    /**
     * Asks the user with a dialog on the top context. On accept, a non-data URI is downloaded by
     * DownloadManager into the public Pictures directory, while a data URI is decoded and written
     * directly; decline does nothing.
     */
    private fun storePicture(jsonObject: JSONObject?) {
        jsonObject ?: return
        val imgUri = jsonObject.optString("uri")
        if (imgUri.isBlank()) {
            Logging.logd(owner.context.resources.getString(R.string.store_picture_error))
        } else {
            // Uri.decode resolves percent escapes before the "data:" prefix test and the download.
            val uri = Uri.decode(imgUri)
            val builder = AlertDialog.Builder(ViewUtil.getTopContext(owner))
            builder.setTitle(R.string.store_picture_title)
            builder.setMessage(R.string.store_picture_message)
                .setPositiveButton(R.string.store_picture_accept) { dialogInterface: DialogInterface, which: Int ->
                    if (!uri.startsWith("data:")) {
                        // DownloadManager is used only for URIs that don't start with "data:",
                        // such as http links.
                        val downloadManager =
                            owner.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        val req = DownloadManager.Request(Uri.parse(uri))
                        // Permission is checked again at accept time; without it only an error is
                        // logged.
                        if (owner.context.packageManager.checkPermission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                owner.context.packageName
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            req.setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_PICTURES,
                                uri.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()[uri.split("/".toRegex())
                                    .dropLastWhile { it.isEmpty() }.toTypedArray().size - 1]
                            )

                            // DownloadManager.Request methods and enqueue can throw
                            // IllegalStateException, for example when the destination directory
                            // cannot be used; it is logged only.
                            try {
                                req.allowScanningByMediaScanner()
                                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                downloadManager.enqueue(req)
                            } catch (e: IllegalStateException) {
                                Logging.logd(owner.context.resources.getString(R.string.store_picture_error))
                            }
                        } else {
                            Logging.logd(owner.context.resources.getString(R.string.store_picture_error))
                        }
                    } else {
                        // The extension comes from the first MIME substring matched in the URI;
                        // unknown types default to ".png".
                        var suffix: String
                        val base64: Boolean
                        if (uri.contains("image/gif")) {
                            suffix = ".gif"
                        } else if (uri.contains("image/jpeg") || uri.contains("image/pjpeg")) {
                            suffix = ".jpg"
                        } else if (uri.contains("image/png")) {
                            suffix = ".png"
                        } else if (uri.contains("image/tiff")) {
                            suffix = ".tif"
                        } else if (uri.contains("image/svg+xml")) {
                            suffix = ".svg"
                        } else {
                            suffix = ".png"
                        }
                        // Any "base64" text in the URI selects Base64 decoding; otherwise the
                        // payload is treated as a hex string.
                        base64 = uri.contains("base64")
                        // Named by the current time in milliseconds plus the suffix, for example
                        // "<millis>.png", in the public Pictures directory.
                        val file = File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            System.currentTimeMillis().toString() + suffix
                        )
                        try {
                            FileOutputStream(file).use { outputStream ->
                                if (file.canWrite()) {
                                    // The payload is everything after the last comma, so
                                    // "data:image/png;base64,AAAA" yields "AAAA".
                                    val data = uri.substring(uri.lastIndexOf(",") + 1)
                                    val imageData = if (!base64) Hex.hexStringToByteArray(data) else Base64.decode(data, Base64.DEFAULT)
                                    outputStream.write(imageData)
                                }
                            }
                        } catch (e: IOException) {
                            // Base64.decode throws IllegalArgumentException on malformed input;
                            // both that and I/O failures are only logged.
                            Logging.loge(owner.context.resources.getString(R.string.store_picture_error))
                        } catch (e: IllegalArgumentException) {
                            Logging.loge(owner.context.resources.getString(R.string.store_picture_error))
                        }
                    }
                }.setNegativeButton(R.string.store_picture_decline) { _, _ ->
                }
            val okDialog = builder.create()
            okDialog.show()
        }
    }

    /**
     * Opens the decoded URI as "video/mp4" with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is set because
     * the context may not be an activity, and a missing player just returns.
     */
    private fun playVideo(jsonObject: JSONObject?) {
        jsonObject ?: return
        val uri = jsonObject.optString("uri")
        if (uri.isBlank()) {
            Logging.logd(owner.context.resources.getString(R.string.play_vide_no_uri))
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            intent.setDataAndType(Uri.parse(URLDecoder.decode(uri, "UTF-8")), "video/mp4")
        } catch (e: UnsupportedEncodingException) {
            Logging.logd(owner.context.resources.getString(R.string.unsupported_encoding))
            return
        }

        try {
            owner.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            return
        }
    }

    /**
     * Hands the raw JSON text to W3CEvent and starts its insert intent in a new task; without a
     * calendar app it returns silently.
     */
    private fun createCalendarEvent(json: String?) {
        if (json.isNullOrBlank()) return
        val calEvent = W3CEvent.createFromJSON(json)
        try {
            val intent = calEvent.getInsertIntent()
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            owner.context.startActivity(intent)
            Logging.logd(owner.context.resources.getString(R.string.create_calendar_event))
        } catch (e: ActivityNotFoundException) {
            return
        }
    }

    /**
     * Works like setConfiguration but also marks the view resized; only null is rejected up front,
     * so blank text reaches Configuration.fromString.
     */
    private fun resize(json: String?) {
        json ?: return
        val newConfiguration = Configuration.fromString(json)
        if (newConfiguration != null) {
            owner.setConfiguration(newConfiguration)
            resized = true
        }
    }

    //**********************************************************
    //*** Fire-ready methods
    //**********************************************************
    private fun getScreenSize(): FloatArray {
        val screenSize = ViewUtil.getScreenSizeAsPixels(owner.activity)
        return floatArrayOf(screenSize[0].value!!, screenSize[1].value!!)
    }

    /**
     * Subtracts system bar insets from the full screen. For example, 1080x2340 with top 80 and
     * bottom 130 gives 1080x2130.
     */
    private fun setMaxSize() {
        val screenSize = getScreenSize()

        val top: Int
        val right: Int
        val bottom: Int
        val left: Int
        // API 30 and later read the systemBars insets of the current window metrics. Older
        // versions read the root window insets, which count as 0 while the view has none, for
        // instance when detached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = owner.activity.windowManager.currentWindowMetrics
            val insets = windowMetrics.windowInsets.getInsets(WindowInsets.Type.systemBars())
            top = insets.top
            bottom = insets.bottom
            left = insets.left
            right = insets.right
        } else {
            top = owner.rootWindowInsets?.systemWindowInsetTop ?: 0
            bottom = owner.rootWindowInsets?.systemWindowInsetBottom ?: 0
            left = owner.rootWindowInsets?.systemWindowInsetLeft ?: 0
            right = owner.rootWindowInsets?.systemWindowInsetRight ?: 0
        }
        screenSize[0] -= (left + right)
        screenSize[1] -= (bottom + top)
        owner.injectJavaScript(MraidCommands.setMaxSize(screenSize[0], screenSize[1]))
    }

    /**
     * Reports the full pixel size with no inset subtraction, together with the activity's display
     * metrics.
     */
    private fun setScreenSize() {
        val screenSize = getScreenSize()
        val displayMetrics = owner.activity.resources.displayMetrics
        owner.injectJavaScript(MraidCommands.setScreenSize(screenSize[0], screenSize[1], MraidDisplayMetrics(displayMetrics)))
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator. Example: 75.0 with Rect(10,20,110,220) gives
     * {"exposedPercentage":75.0,"visibleRectangle":{"x":10,"y":20,"width":100,"height":200},"occlusionRectangles":null};
     * occlusion rectangles are always null.
     */
    fun fireExposureChangeEvent(exposedPercentage: Double, visibleRect: Rect?) {
        var exposureJson: String
        exposureJson = if (visibleRect != null) {
            java.lang.String.format(
                Locale.ROOT,
                "{\"exposedPercentage\":%.1f,"  // 1st param: exposedPercentage, double
                        + "\"visibleRectangle\":{\"x\":%d,"     // 2nd param: x, integer
                        + "\"y\":%d,"           // 3rd param: y, integer
                        + "\"width\":%d,"       // 4th param: width, integer
                        + "\"height\":%d},"     // 5th param: height, integer
                        + "\"occlusionRectangles\":null}",
                exposedPercentage,
                visibleRect.left,
                visibleRect.top,
                visibleRect.width(),
                visibleRect.height()
            )
        } else {
            java.lang.String.format(
                Locale.ROOT,
                "{\"exposedPercentage\":%.1f,"  // 1st param: exposedPercentage, double
                        + "\"visibleRectangle\":null,"
                        + "\"occlusionRectangles\":null}",
                exposedPercentage
            )
        }
        // fire exposureChange only if its value differs from the previous value
        if (exposureVal != exposureJson) {
            exposureVal = exposureJson
            onExposureChange()
        }
    }

    /**
     * Uses the music stream: volume 7 of a maximum of 15 gives 46.666…, which
     * fireAudioVolumeChangeEvent formats as 46.7. Returns null when the audio service is
     * unavailable.
     */
    private fun getAudioVolumePercentage(): Double? {
        val audioManager = owner.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            ?: return null

        val streamType = AudioManager.STREAM_MUSIC
        val streamVolume = audioManager.getStreamVolume(streamType)
        val streamMaxVolume = audioManager.getStreamMaxVolume(streamType)
        return streamVolume * 100.0 / streamMaxVolume //audio volume percentage
    }

    /**
     * A null percentage becomes JSON null; otherwise one decimal with '.' as the separator.
     */
    fun fireAudioVolumeChangeEvent(volumePercentage: Double?) {
        val volumeJson = if (volumePercentage == null)
            "{\"volumePercentage\":null}"
        else
            java.lang.String.format(
                Locale.ROOT,
                "{\"volumePercentage\":%.1f}",
                volumePercentage
            )
        onAudioVolumeChange(volumeJson)
    }

    //**********************************************************
    //*** Media-router methods and helpers
    //**********************************************************
    fun checkOrientationChange() {
        val curOrientation = Orientation.fromAndroidActivity(owner.activity)
        if (lastOrientation != curOrientation) {
            lastOrientation = curOrientation
            setCurrentAppOrientation(curOrientation)
            setMaxSize()
            setScreenSize()
        }
    }

    @Suppress("DEPRECATION")
    private fun startAudioVolumeListener() {
        if (mediaRouter == null) {
            mediaRouter = owner.context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
            callback = object : MediaRouter.Callback() {
                override fun onRouteSelected(
                    router: MediaRouter,
                    type: Int,
                    info: MediaRouter.RouteInfo
                ) {
                    Logging.logd("onRouteSelected " + info.name)
                    fireAudioVolumeChangeEvent(getAudioVolumePercentage())
                }

                override fun onRouteUnselected(
                    router: MediaRouter,
                    type: Int,
                    info: MediaRouter.RouteInfo
                ) {
                    Logging.logd("onRouteUnselected " + info.name)
                }

                override fun onRouteAdded(router: MediaRouter, info: MediaRouter.RouteInfo) {
                    Logging.logd("onRouteAdded " + info.name)
                }

                override fun onRouteRemoved(router: MediaRouter, info: MediaRouter.RouteInfo) {
                    Logging.logd("onRouteRemoved " + info.name)
                }

                override fun onRouteChanged(router: MediaRouter, info: MediaRouter.RouteInfo) {
                    Logging.logd("onRouteChanged " + info.name)
                    fireAudioVolumeChangeEvent(getAudioVolumePercentage())
                }

                override fun onRouteGrouped(
                    router: MediaRouter,
                    info: MediaRouter.RouteInfo,
                    group: MediaRouter.RouteGroup,
                    index: Int
                ) {
                    Logging.logd("onRouteUngrouped " + info.name)
                }

                override fun onRouteUngrouped(
                    router: MediaRouter,
                    info: MediaRouter.RouteInfo,
                    group: MediaRouter.RouteGroup
                ) {
                    Logging.logd("onRouteUngrouped " + info.name)
                }

                override fun onRouteVolumeChanged(router: MediaRouter, info: MediaRouter.RouteInfo) {
                    Logging.logd("onRouteVolumeChanged " + router.defaultRoute.category.name)
                    fireAudioVolumeChangeEvent(getAudioVolumePercentage())
                }
            }
            // Listens to user routes with unfiltered events, then sends the current volume at once
            // so the page gets a first value without waiting for a change.
            mediaRouter?.addCallback(
                MediaRouter.ROUTE_TYPE_USER,
                callback!!,
                MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS
            )
            fireAudioVolumeChangeEvent(getAudioVolumePercentage())
        }
    }

    @Suppress("DEPRECATION")
    private fun stopAudioVolumeListener() {
        val router = mediaRouter
        val routerCallback = callback
        if (router != null && routerCallback != null) {
            router.removeCallback(routerCallback)
            mediaRouter = null
            callback = null
        }
    }

    /**
     * Only removes the media router callback, so the router stops calling this object after
     * teardown.
     */
    fun destroy() {
        stopAudioVolumeListener()
    }

}
