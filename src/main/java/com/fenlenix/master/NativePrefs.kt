/*
 * Wraps a private SharedPreferences file for the session token, server base URL, notification
 * switch and the feed worker's seen-id state; each property maps to one key and writes
 * asynchronously via apply.
 */
package com.fenlenix.master

import android.content.Context
import android.content.SharedPreferences

/** App state kept natively in SharedPreferences. */
class NativePrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("dap_native", Context.MODE_PRIVATE)

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()

    var apiBase: String
        get() = prefs.getString("api_base", "") ?: ""
        set(v) = prefs.edit().putString("api_base", v).apply()

    /**
     * Defaults to true, so notifications stay on until turned off.
     */
    var notificationsEnabled: Boolean
        get() = prefs.getBoolean("notify", true)
        set(v) = prefs.edit().putBoolean("notify", v).apply()

    var seenIds: Set<String>
        get() = prefs.getStringSet("seen", emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet("seen", v).apply()

    var seeded: Boolean
        get() = prefs.getBoolean("seeded", false)
        set(v) = prefs.edit().putBoolean("seeded", v).apply()

    /**
     * Keeps the base URL and notification switch but clears the token and seen ids and resets
     * seeded, so the next signed-in feed run seeds a fresh baseline without alerting.
     */
    fun clearSession() = prefs.edit().remove("token").remove("seen").putBoolean("seeded", false).apply()
}
