package com.evdatra.fluent.api

/**
 * OAuth 回调数据封装。
 */
data class CallbackData(
    val state: String?,
    val sessionToken: String?,
    val expiresAt: Long?,
    val name: String?,
    val email: String?,
)
