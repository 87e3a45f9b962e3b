/*
 * Prepares an OpenID Connect authorization-code request with PKCE. start generates a random state,
 * nonce and code verifier. authorizeUrl builds the issuer's authorize URL from them, sending the
 * verifier only as its SHA-256 challenge. The callback activity later compares state and nonce
 * against this same object and sends codeVerifier to the token endpoint. ISSUER is read again from
 * PeerServerConfig on every access.
 */
package com.mitetro.peer

import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

object MitetroIdOAuth {
    val ISSUER: String get() = PeerServerConfig.mitetroIdIssuer
    const val CLIENT_ID = "YOUR_CLIENT_ID"
    const val REDIRECT_URI = "https://app.example/oauth/callback"
    private const val SCOPE = "openid"

    data class PendingAuthorization(
        val state: String,
        val nonce: String,
        val codeVerifier: String,
        val createdAtMillis: Long,
    )

    /**
     * Without padding, 32 random bytes encode to 43 characters and 64 bytes encode to 86.
     */
    fun start(): PendingAuthorization =
        PendingAuthorization(
            state = randomUrlSafe(32),
            nonce = randomUrlSafe(32),
            codeVerifier = randomUrlSafe(64),
            createdAtMillis = System.currentTimeMillis(),
        )

    fun authorizeUrl(pending: PendingAuthorization): String {
        val params =
            listOf(
                "response_type" to "code",
                "client_id" to CLIENT_ID,
                "redirect_uri" to REDIRECT_URI,
                "scope" to SCOPE,
                "state" to pending.state,
                "nonce" to pending.nonce,
                "code_challenge" to codeChallenge(pending.codeVerifier),
                "code_challenge_method" to "S256",
            )
        /**
         * Each value is percent-encoded with Uri.encode. The parameter names are fixed and are
         * inserted as they are.
         */
        val query = params.joinToString("&") { (name, value) ->
            "$name=${Uri.encode(value)}"
        }
        return "$ISSUER/authorize?$query"
    }

    // PKCE S256 challenge: base64url(SHA-256(verifier)).
    private fun codeChallenge(verifier: String): String {
        // The verifier contains only base64url characters, so encoding it as US-ASCII loses
        // nothing.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return base64Url(digest)
    }

    private fun randomUrlSafe(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        // A new SecureRandom is created on each call.
        SecureRandom().nextBytes(bytes)
        return base64Url(bytes)
    }

    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
