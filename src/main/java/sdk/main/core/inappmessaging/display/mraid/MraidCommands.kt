package sdk.main.core.inappmessaging.display.mraid

import com.google.gson.Gson

import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.model.message.IAMMessage

object MraidCommands {

  //URIs

  const val UTF_8 = "UTF-8"
  const val TEXT_HTML = "text/html"
  const val VIDEO_MP4 = "video/mp4"
  const val TEXT_JS = "text/javascript"
  const val HTTP = "http"
  const val REGEX_SPLIT_BACK_SPLASH = "\\?"
  const val JS = "javascript:"
  const val URL = "url"
  const val URI = "uri"

  /*
  * mraid:// URI Commands
  *
  * Commands passed using the mraid:// URI scheme must conform
  * to the following general pattern:
  *
  * mraid://<command>?k0=v0&k1=v1&k2=v2&...
  *
  * */

  const val MRAID_SCHEME = "mraid://"
  const val DEEPLINK = "deeplink"
  const val OPEN = "open"
  const val CLOSE = "close"
  const val SET_ORIENTATION_PROPERTIES = "setOrientationProperties"
  const val RECORD_NATIVE_CLICK_EVENT = "recordNativeClickEvent"
  const val RECORD_INTERNAL_EVENT = "recordNativeEvent"
  const val CREATE_CALENDAR_EVENT = "createCalendarEvent"
  const val COPY_TO_CLIPBOARD = "copyToClipboard"

  const val UNLOAD = "unload"
  const val PLAY_VIDEO = "playVideo"
  const val INLINE_VIDEO = "inlineVideo"

  const val STORE_PICTURE = "storePicture"
  const val SET_CONFIGURATION = "setConfiguration"

  const val APP_KEY = "appKey"
  const val AUTH_KEY = "authKey"
  const val DEVICE_ID = "deviceId"
  const val USER_ID = "userId"

  const val ORIENTATION = "orientation"
  const val ENABLE = "enable"

  const val AUDIO_VOLUME_CHANGE = "audioVolumeChange"

  /*
   * JS Bridges
   *
   * */

  const val MRAID_MINIFIED_FILE_NAME = "mraid.min.js"

  /**
   * The three prefixes differ only in the object they target; every builder below starts with one
   * of them.
   */
  private const val JS_INJECT_WINDOW_COMMAND = "javascript:window."
  private const val JS_INJECT_MRAID_COMMAND = "javascript:window.mraid."
  private const val JS_INJECT_MRAID_UTIL_COMMAND = "javascript:window.mraid.util."

  private fun jsString(value: Any): String {
    return Gson().toJson(value.toString()).replace("%", "\\u0025")
  }

  fun close(): String {
    return "$JS_INJECT_MRAID_COMMAND$CLOSE()"
  }

  fun setPlacementType(placementType: String): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}setPlacementType(${jsString(placementType)})"
  }

  /**
   * The label is wrapped in single quotes without escaping, which relies on it coming from the
   * fixed MraidState labels.
   */
  fun stateChangeEvent(event: MraidState): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}stateChangeEvent('${event.label}')"
  }

  fun readyEvent(): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}readyEvent()"
  }

  fun setCurrentAppOrientation(orientation: Orientation): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}setCurrentAppOrientation('${orientation.label}')"
  }

  fun setSupports(feature: String, value: Boolean): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}setSupports(${jsString(feature)},$value)"
  }

  /**
   * The argument is inserted verbatim as a JS expression, so "0.5" yields
   * exposureChangeEvent(0.5).
   */
  fun exposureChangeEvent(exposureVal: String): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}exposureChangeEvent($exposureVal)"
  }

  fun audioVolumeChangeEvent(volume: String): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}audioVolumeChangeEvent($volume)"
  }

  fun sizeChangeEvent(configuration: Configuration): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}sizeChangeEvent(${jsString(configuration)})"
  }

  /**
   * The key is passed to window.getAuthKey, and the function is then set to undefined so the page
   * cannot call it again after this delivery.
   */
  fun getAuthKey(authKey: String): String {
    return "${JS_INJECT_WINDOW_COMMAND}getAuthKey(${jsString(authKey)}); window.getAuthKey = undefined;"
  }

  fun getAppKey(appKey: String): String {
    return "${JS_INJECT_WINDOW_COMMAND}getAppKey(${jsString(appKey)}); window.getAppKey = undefined;"
  }

  private const val UNDEFINED = "undefined"

  /**
   * A null deviceId becomes the JS literal undefined instead of a quoted string, and the window
   * function is cleared in both branches.
   */
  fun getDeviceId(deviceId: String?): String {
    return "${JS_INJECT_WINDOW_COMMAND}" +
        (deviceId?.let { "getDeviceId(${jsString(it)}); window.getDeviceId = undefined;" }
            ?: "getDeviceId($UNDEFINED); window.getDeviceId = undefined;")
  }

  fun getUserId(userId: String?): String {
    return "${JS_INJECT_WINDOW_COMMAND}" +
        (userId?.let { "getUserId(${jsString(it)}); window.getUserId = undefined;" }
            ?: "getUserId($UNDEFINED); window.getUserId = undefined;")
  }

  /**
   * This assigns a JSON object literal to window.MRAID_ENV; it is not a function call.
   */
  fun setEnvironment(env: MraidEnvironment): String {
    return "${JS_INJECT_WINDOW_COMMAND}MRAID_ENV = ${env.toJSON()}"
  }

  /**
   * Floats print with Kotlin's toString, so 320f appears as 320.0.
   */
  fun setMaxSize(maxWidth: Float, maxHeight: Float): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}setMaxSize($maxWidth, $maxHeight)"
  }

  fun setScreenSize(
    screenWidth: Float,
    screenHeight: Float,
    displayMetrics: MraidDisplayMetrics
  ): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}setScreenSize($screenWidth, $screenHeight, ${displayMetrics.toJSON()})"
  }

  fun pageFinished(): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}pageFinished()"
  }

  /**
   * Only configuration.toString() reaches the page, and it arrives as a JS string and not as an
   * object.
   */
  fun setConfiguration(configuration: Configuration): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}setConfiguration(${jsString(configuration)})"
  }

  fun setMessage(message: IAMMessage): String {
    return "${JS_INJECT_MRAID_UTIL_COMMAND}setMessage(${jsString(message)})"
  }
}
