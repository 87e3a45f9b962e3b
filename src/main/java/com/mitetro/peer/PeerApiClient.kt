package com.mitetro.peer

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared by every caller, so only one token refresh runs at a time.
 */
private val tokenRefreshMutex = Mutex()

suspend fun PeerApiClient.validAccessToken(store: PeerSessionStore): String {
    if (store.accessToken().isBlank()) throw IllegalStateException("Sign in required")
    return if (!store.shouldRefreshAccessToken()) store.accessToken()
    else forceRefresh(store)
}

suspend fun PeerApiClient.forceRefresh(store: PeerSessionStore): String =
    tokenRefreshMutex.withLock {
        // Read inside the lock, so a caller that waited uses the refresh token saved by the
        // previous holder.
        val rt = store.refreshToken()
        if (rt.isBlank()) {
            store.clear()
            throw PeerApiException("session_expired", "Session expired. Sign in again.")
        }
        try {
            val s = refresh(rt)
            store.save(s)
            store.accessToken()
        } catch (e: PeerApiException) {
            // Only a rejected refresh token ends the session; other errors keep the stored tokens.
            if (e.code == "invalid_refresh_token") {
                store.clear()
                throw PeerApiException("session_expired", "Session expired. Sign in again.")
            }
            throw e
        }
    }
