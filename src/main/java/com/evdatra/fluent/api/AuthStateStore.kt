package com.evdatra.fluent.api

/**
 * Mutable auth fields that AuthManager reads and writes, plus a clearAuth hook.
 */
interface AuthStateStore {
    var sessionToken: String
    var userName: String
    var userEmail: String
    var tokenExpiresAt: Long
    var pendingAuthState: String
    fun clearAuth()
}
