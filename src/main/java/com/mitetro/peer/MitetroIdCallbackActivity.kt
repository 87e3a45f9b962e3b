/*
 * Handles the browser redirect that ends Mitetro ID sign-in. It reads the error, code and state
 * query parameters and checks them against the pending authorization returned by consume(). It
 * then exchanges the code for an ID token on the IO dispatcher, checks the token's nonce, and
 * passes the token to PeerApiClient to get a session. A successful session is saved and
 * MainActivity is opened. Each failure path goes through fail, whose dialog closes the activity
 * when dismissed.
 */
package com.mitetro.peer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class MitetroIdCallbackActivity : AppCompatActivity() {
    /**
     * This client is used only by exchange. The connection has a 15-second limit and each read has
     * a 20-second limit.
     */
    private val client =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // consume() is called before the URI is examined, so it also runs when the callback
        // carries an error.
        val pending = MitetroIdPendingAuthStore(this).consume()
        val uri: Uri? = intent?.data
        val error = uri?.getQueryParameter("error")
        val code = uri?.getQueryParameter("code")
        val state = uri?.getQueryParameter("state")

        // An error parameter is checked before code and state. The value access_denied shows the
        // cancelled message, and any other value shows the generic failure.
        if (error != null) {
            fail(
                getString(
                    if (error == "access_denied") R.string.auth_mitetro_id_cancelled
                    else R.string.auth_mitetro_id_failed,
                ),
            )
            return
        }
        // The callback must carry a code and the state issued for the pending authorization.
        if (pending == null || code.isNullOrBlank() || state.isNullOrBlank() || state != pending.state) {
            fail(getString(R.string.auth_mitetro_id_failed))
            return
        }

        // exchange and verifyNonce share one runCatching. A network error, a non-2xx status, a
        // missing id_token, a malformed token or a nonce mismatch therefore all reach the same
        // failure dialog.
        lifecycleScope.launch {
            runCatching {
                val idToken = exchange(code, pending)
                verifyNonce(idToken, pending.nonce)
                idToken
            }.onSuccess(::signIn)
                .onFailure { fail(it.friendlyMessage(this@MitetroIdCallbackActivity, R.string.auth_mitetro_id_failed)) }
        }
    }

    // Exchanges the authorization code (with the PKCE verifier) for an ID token.
    private suspend fun exchange(code: String, pending: MitetroIdOAuth.PendingAuthorization): String =
        withContext(Dispatchers.IO) {
            val body =
                FormBody.Builder()
                    .add("grant_type", "authorization_code")
                    .add("client_id", MitetroIdOAuth.CLIENT_ID)
                    .add("redirect_uri", MitetroIdOAuth.REDIRECT_URI)
                    .add("code", code)
                    .add("code_verifier", pending.codeVerifier)
                    .build()
            val request = Request.Builder().url("${MitetroIdOAuth.ISSUER}/token").post(body).build()
            // use closes the response whether the block returns or throws. The body is read first,
            // but an unsuccessful status throws the generic message whatever the body holds.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException(getString(R.string.auth_mitetro_id_failed))
                }
                // A non-JSON body, a missing id_token and a blank value all become null here and
                // end in the same exception.
                runCatching { JSONObject(text).optString("id_token") }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: throw IllegalStateException(getString(R.string.auth_mitetro_id_failed))
            }
        }

    // Checks that the nonce in the ID token payload matches the one sent with the request.
    private fun verifyNonce(idToken: String, expectedNonce: String) {
        // An ID token has the form header.payload.signature, and only the middle segment is
        // decoded here.
        val parts = idToken.split(".")
        require(parts.size == 3) { "malformed id_token" }
        val payload = JSONObject(String(base64UrlDecode(parts[1]), Charsets.UTF_8))
        val nonce = payload.optString("nonce")
        // optString returns an empty string when the nonce is absent, so the blank check rejects
        // it. A failed require throws IllegalArgumentException, which the runCatching in onCreate
        // catches.
        require(nonce.isNotBlank() && nonce == expectedNonce) { "nonce mismatch" }
    }

    private fun signIn(idToken: String) {
        // This runs as the onSuccess callback of the first coroutine and starts a second coroutine
        // for the login call.
        lifecycleScope.launch {
            runCatching {
                PeerApiClient().mitetroIdLogin(
                    idToken,
                    PeerIdentityStore(this@MitetroIdCallbackActivity).getInstallationId(),
                    PeerDeviceInfo.authSessionName(),
                )
            }.onSuccess { session ->
                PeerSessionStore(this@MitetroIdCallbackActivity).save(session)
                startActivity(Intent(this@MitetroIdCallbackActivity, MainActivity::class.java))
                // finish() removes this activity, so pressing back from MainActivity does not
                // return here.
                finish()
            }.onFailure {
                fail(it.friendlyMessage(this@MitetroIdCallbackActivity, R.string.auth_mitetro_id_failed))
            }
        }
    }

    private fun fail(message: String) {
        // The dismiss listener runs after OK, back or an outside tap, so every error ends the
        // activity.
        AlertDialog.Builder(this)
            .setTitle(R.string.common_error)
            .setMessage(message)
            .setPositiveButton(R.string.common_ok, null)
            .setOnDismissListener { finish() }
            .show()
    }

    // Decodes base64url, restoring the padding that JWT segments omit.
    private fun base64UrlDecode(value: String): ByteArray {
        // Missing padding is restored before decoding. For example, a 10-character segment gives
        // 10 % 4 = 2, so two '=' are added. A length that is a multiple of 4 is left unchanged.
        var encoded = value.replace('-', '+').replace('_', '/')
        val padding = encoded.length % 4
        if (padding != 0) encoded += "=".repeat(4 - padding)
        return Base64.decode(encoded, Base64.NO_WRAP)
    }
}
