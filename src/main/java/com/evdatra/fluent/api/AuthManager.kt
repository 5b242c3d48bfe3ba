/*
 * Runs a browser OAuth login and keeps the resulting session in an AuthStateStore. buildLoginUrl
 * must run first: it saves a random state as pendingAuthState and puts it in the authorize URL. A
 * callback, either a Uri or parsed CallbackData, is accepted only if its state matches that value
 * and it carries a token and expiry. The store is then filled and the state cleared. refreshToken
 * later trades the stored bearer token for a new one, and logout delegates to clearAuth.
 */
package com.evdatra.fluent.api

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * SSO OAuth 认证客户端。
 *
 * 负责生成登录 URL、处理 OAuth 回调、刷新 Token。
 *
 * @param settings 认证状态存储
 * @param stateGenerator 随机状态生成器（默认 [generateState]，可注入）
 */
class AuthManager(
    private val settings: AuthStateStore,
    private val stateGenerator: () -> String = ::generateState,
) {

    companion object {
        const val AUTH_BASE = "https://auth.sso-provider.example"
        const val EDGE_BASE = "https://edge.service.example"
        const val CLIENT_ID = "YOUR_CLIENT_ID"
    }

    private val client = OkHttpClient()
    private val gson = Gson()

    /**
     * 生成 OAuth 登录 URL。
     *
     * 格式：
     * `https://auth.sso-provider.example/oauth/authorize?client_id=...&redirect_uri=...&response_type=code&state=...`
     */
    fun buildLoginUrl(): String {
        val redirectUri = "$EDGE_BASE/auth/callback"
        val state = "android:${stateGenerator()}"
        // The prefixed string is stored before the URL is returned, and a later call overwrites
        // it, so only the newest login URL's callback can match.
        settings.pendingAuthState = state
        val encodedRedirect = URLEncoder.encode(redirectUri, Charsets.UTF_8.name())
        val encodedState = URLEncoder.encode(state, Charsets.UTF_8.name())
        return "$AUTH_BASE/oauth/authorize?client_id=$CLIENT_ID&redirect_uri=$encodedRedirect&response_type=code&state=$encodedState"
    }

    /**
     * 处理 OAuth 回调，从回调 URI 中提取 Token。
     *
     * @param uri 回调 URI
     * @return 是否成功提取并保存 Token
     */
    fun handleCallback(uri: Uri): Boolean {
        val data = CallbackData(
            state = uri.getQueryParameter("state"),
            sessionToken = uri.getQueryParameter("session_token"),
            expiresAt = uri.getQueryParameter("expires_at")?.toLongOrNull(),
            name = uri.getQueryParameter("name"),
            email = uri.getQueryParameter("email"),
        )
        return handleCallback(data)
    }

    /**
     * 处理 OAuth 回调数据。
     *
     * 验证 state 防 CSRF 攻击，然后持久化认证数据。
     *
     * @param callback 回调包含的字段
     * @return 是否成功保存 Token
     */
    fun handleCallback(callback: CallbackData): Boolean {
        // A blank value means no login is pending, for example after a state was consumed, so the
        // callback is rejected.
        val savedState = settings.pendingAuthState.takeIf { it.isNotBlank() } ?: return false
        // A null or different state fails; a stored "android:abc" against a returned "abc" is
        // rejected.
        if (callback.state != savedState) return false

        val token = callback.sessionToken ?: return false
        val expiresAt = callback.expiresAt ?: return false

        settings.sessionToken = token
        settings.tokenExpiresAt = expiresAt
        settings.userName = callback.name ?: ""
        settings.userEmail = callback.email ?: ""
        // The state is cleared only on success, so a failed callback leaves it pending for a later
        // valid one.
        settings.pendingAuthState = ""  // 清除已消费的 state
        return true
    }

    /**
     * 刷新会话 Token。
     *
     * 使用当前 Bearer Token 请求 `/auth/refresh` 端点。
     *
     * @return 是否成功刷新
     */
    suspend fun refreshToken(): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$EDGE_BASE/auth/refresh")
                .post(ByteArray(0).toRequestBody())
                .addHeader("Authorization", "Bearer ${settings.sessionToken}")
                .build()

            val response = client.newCall(request).execute()
            // A non-2xx reply, such as 401, returns false and leaves the stored token untouched.
            if (!response.isSuccessful) {
                response.close()
                return@withContext false
            }

            // A null body makes fromJson return null, and the next access throws, which the catch
            // turns into false.
            val body = gson.fromJson(response.body?.string(), JsonObject::class.java)
            // Without session_token it returns before writing anything, so the old token stays.
            settings.sessionToken = body.get("session_token")?.asString ?: return@withContext false
            // A missing expires_at still counts as success but stores 0.
            settings.tokenExpiresAt = body.get("expires_at")?.asLong ?: 0L
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 清除所有认证数据（登出）。
     */
    fun logout() {
        settings.clearAuth()
    }
}

private val secureRandom = SecureRandom()

/** 生成 32 字节随机数的 URL 安全 Base64 串（无填充），用作 OAuth state。 */
private fun generateState(): String {
    val bytes = ByteArray(32)
    secureRandom.nextBytes(bytes)
    // Encoding 32 bytes without padding gives 43 URL-safe characters.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
