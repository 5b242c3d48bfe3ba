package com.evdatra.fluent.data

import android.content.Context
import com.evdatra.fluent.api.AuthManager
import com.evdatra.fluent.api.AuthStateStore

/**
 * App settings and login state, kept in SharedPreferences.
 */
class SettingsStore(context: Context) : AuthStateStore {
    private val prefs = context.getSharedPreferences("fluent_settings", Context.MODE_PRIVATE)

    private fun get(key: String, default: String = "") = prefs.getString(key, default) ?: default
    private fun set(key: String, value: String) = prefs.edit().putString(key, value).apply()

    override var sessionToken: String
        get() = get(KEY_SESSION_TOKEN)
        set(value) = set(KEY_SESSION_TOKEN, value)
    override var userName: String
        get() = get(KEY_USER_NAME)
        set(value) = set(KEY_USER_NAME, value)
    override var userEmail: String
        get() = get(KEY_USER_EMAIL)
        set(value) = set(KEY_USER_EMAIL, value)
    override var tokenExpiresAt: Long
        get() = prefs.getLong(KEY_TOKEN_EXPIRES_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_TOKEN_EXPIRES_AT, value).apply()
    override var pendingAuthState: String
        get() = get(KEY_PENDING_AUTH_STATE)
        set(value) = set(KEY_PENDING_AUTH_STATE, value)

    override fun clearAuth() {
        prefs.edit().apply {
            AUTH_KEYS.forEach { remove(it) }
        }.apply()
    }

    val isLoggedIn: Boolean
        get() = sessionToken.isNotEmpty()

    /** "fluent-server" or "cloud". */
    var engineMode: String
        get() = get("engine_mode", "fluent-server")
        set(value) = set("engine_mode", value)
    var fluentServerUrl: String
        get() = get("fluent_server_url", AuthManager.EDGE_BASE)
        set(value) = set("fluent_server_url", value)
    var cloudBaseUrl: String
        get() = get("cloud_base_url", "https://api.openai.com/v1")
        set(value) = set("cloud_base_url", value)
    var cloudApiKey: String
        get() = get("cloud_api_key")
        set(value) = set("cloud_api_key", value)
    var cloudAsrModel: String
        get() = get("cloud_asr_model", "whisper-1")
        set(value) = set("cloud_asr_model", value)
    var cloudLlmModel: String
        get() = get("cloud_llm_model", "gpt-4o-mini")
        set(value) = set("cloud_llm_model", value)

    private companion object {
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_USER_NAME = "user_name"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_TOKEN_EXPIRES_AT = "token_expires_at"
        const val KEY_PENDING_AUTH_STATE = "pending_auth_state"
        val AUTH_KEYS = listOf(
            KEY_SESSION_TOKEN, KEY_USER_NAME, KEY_USER_EMAIL, KEY_TOKEN_EXPIRES_AT, KEY_PENDING_AUTH_STATE,
        )
    }
}
