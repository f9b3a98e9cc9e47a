package ir.beltetra.android.sdk.prefs

import sdk.main.core.CoreInternal
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Per-message screen view counts, kept in preferences by message id. A message without an id has
 * no count.
 */
class CampaignDataPrefs : PrefsWrapper(CoreInternal.sharedInstance().context_) {
    private val screenViewCounts by hashMapPrefs<String, Int>()

    fun increaseScreenViewCount(message: IAMMessage) {
        val id = message.id ?: return
        screenViewCounts[id] = (screenViewCounts[id] ?: 0) + 1
    }

    fun screenViewCount(message: IAMMessage): Int = message.id?.let { screenViewCounts[it] } ?: 0
}
