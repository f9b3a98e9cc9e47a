/*
 * Copies a string to the system clipboard as a plain-text clip.
 */
package sdk.main.core

import android.content.ClipData
import android.content.Context

/** Puts plain text on the system clipboard. */
class ClipboardManager {
    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // Replaces whatever clip the clipboard held before.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }
}
