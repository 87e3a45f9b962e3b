/*
 * Asks the server to log out, sending the refresh token in the body and the access token only when
 * each is non-blank.
 */
package com.mitetro.peer

class LogoutRequest(
    private val refreshToken: String?, private val client: PeerApiClient,
    private val accessToken: String?
) {
    suspend fun run() {
        val body = buildMap {
            refreshToken?.takeIf { value -> value.isNotBlank() }?.let { value ->
                put("refresh_token", value)
            }
        }
        client.post("/auth/logout", accessToken?.takeIf { it.isNotBlank() }, body)
    }
}
