/*
 * Holds the token pair and the optional expiry strings that PeerApiClient parses from login,
 * registration-completion and refresh responses.
 */
package com.mitetro.peer

import com.google.gson.JsonObject

data class PeerAuthSession(
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAt: String?,
    val refreshExpiresAt: String?,
) {
    companion object {
        /**
         * Both tokens are read unconditionally. An expiry field that is absent or JSON null
         * becomes null.
         */
        fun from(auth: JsonObject): PeerAuthSession {
            return PeerAuthSession(
                accessToken = auth.get("access_token").asString,
                refreshToken = auth.get("refresh_token").asString,
                accessExpiresAt = auth.get("access_expires_at")?.takeIf { !it.isJsonNull }?.asString,
                refreshExpiresAt = auth.get("refresh_expires_at")?.takeIf { !it.isJsonNull }?.asString,
            )
        }
    }
}
