package com.eltalio.pooleno.feature.auth

import android.content.Context

/**
 * Remembers across launches whether a marketing ID cookie was ever seen, which picks the login
 * page over the register page.
 */
class AuthHistoryStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val hasLoggedIn: Boolean
        get() = prefs.getBoolean(KEY_HAS_LOGGED_IN, false)

    fun markLoggedIn() {
        prefs.edit().putBoolean(KEY_HAS_LOGGED_IN, true).apply()
    }

    private companion object {
        const val PREFS_NAME = "pooleno_auth_history"
        const val KEY_HAS_LOGGED_IN = "has_logged_in"
    }
}
