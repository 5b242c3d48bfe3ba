/*
 * Keeps every setting and the login state in a private SharedPreferences file, exposed as Kotlin
 * properties. Each string property is backed by a small delegate that reads on every get and
 * writes with apply on every set, so reads always see the latest value. The auth fields implement
 * AuthStateStore so that AuthManager can read and update login state. clearAuth resets all of them
 * in one edit.
 */
package com.evdatra.fluent.data

import android.content.Context
import com.evdatra.fluent.api.AuthManager
import com.evdatra.fluent.api.AuthStateStore
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * App settings and login state, kept in SharedPreferences.
 */
class SettingsStore(context: Context) : AuthStateStore {
    private val prefs = context.getSharedPreferences("fluent_settings", Context.MODE_PRIVATE)

    /**
     * A missing key and a null stored value both give the default. An empty default means unset,
     * which isLoggedIn relies on.
     */
    private fun pref(key: String, default: String = "") = object : ReadWriteProperty<Any, String> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getString(key, default) ?: default
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) =
            prefs.edit().putString(key, value).apply()
    }

    override var sessionToken by pref("session_token")
    override var userName by pref("user_name")
    override var userEmail by pref("user_email")
    override var tokenExpiresAt: Long
        get() = prefs.getLong("token_expires_at", 0L)
        set(value) = prefs.edit().putLong("token_expires_at", value).apply()
    override var pendingAuthState by pref("pending_auth_state")

    /**
     * All five keys are removed in a single editor. Afterwards the getters fall back to their
     * defaults: "" for the strings and 0 for the expiry.
     */
    override fun clearAuth() {
        val editor = prefs.edit()
        listOf("session_token", "user_name", "user_email", "token_expires_at", "pending_auth_state")
            .forEach { editor.remove(it) }
        editor.apply()
    }

    /**
     * Only the token decides whether the user counts as logged in; name, email and expiry are not
     * checked.
     */
    val isLoggedIn: Boolean
        get() = sessionToken.isNotEmpty()

    /** "fluent-server" or "cloud". */
    var engineMode by pref("engine_mode", "fluent-server")
    /**
     * Defaults to the same base address AuthManager uses, which the settings screen shows when
     * nothing is saved.
     */
    var fluentServerUrl by pref("fluent_server_url", AuthManager.EDGE_BASE)
    var cloudBaseUrl by pref("cloud_base_url", "https://api.openai.com/v1")
    var cloudApiKey by pref("cloud_api_key")
    var cloudAsrModel by pref("cloud_asr_model", "whisper-1")
    var cloudLlmModel by pref("cloud_llm_model", "gpt-4o-mini")
}
