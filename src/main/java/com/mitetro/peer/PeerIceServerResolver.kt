package com.mitetro.peer

import android.content.Context
import android.util.Log

/**
 * Resolves the ICE servers for a transfer: a user-supplied custom TURN server wins
 * (and skips the backend call entirely, returning it together with public STUN);
 * otherwise the backend is asked for its server list, falling back to STUN only
 * if that fails.
 */
object PeerIceServerResolver {

    private val publicStun = PeerIceServer(listOf("stun:stun.l.google.com:19302"))

    suspend fun resolve(
        context: Context,
        api: PeerApiClient,
        sessions: PeerSessionStore,
    ): List<PeerIceServer> {
        val custom = PeerCustomTurnStore(context).load()
        // A usable custom server returns early, so no access token or backend server list is
        // requested.
        if (custom.isUsable()) {
            // With tls on, port 5349 yields "turns:{host}:5349".
            val scheme = if (custom.tls) "turns" else "turn"
            return listOf(
                publicStun,
                PeerIceServer(
                    urls = listOf("$scheme:${custom.host}:${custom.port}"),
                    username = custom.username.ifBlank { null },
                    credential = custom.credential.ifBlank { null },
                ),
            )
        }
        // Any failure, the token included, is logged and falls back to STUN only rather than
        // propagating.
        return runCatching {
            val token = api.validAccessToken(sessions)
            api.turnServers(token)
        }.getOrElse { error ->
            Log.w("PeerIce", "TURN servers unavailable, falling back to STUN only: ${error.message}")
            listOf(publicStun)
        }
    }
}
