package sdk.main.core.inappmessaging.display.mraid.utils

object Hex {
    /** "0aff" gives [0x0a, 0xff]. A trailing odd digit is ignored. */
    fun hexStringToByteArray(hex: String): ByteArray {
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            bytes[i] = ((Character.digit(hex[2 * i], 16) shl 4) + Character.digit(hex[2 * i + 1], 16)).toByte()
        }
        return bytes
    }
}
