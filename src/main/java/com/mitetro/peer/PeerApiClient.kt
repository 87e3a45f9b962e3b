/*
 * Wraps the server's JSON-over-HTTPS API for account sign-in and peer devices, pairing, push and
 * relay setup. Each endpoint method builds a path and a map body and hands them to call, which
 * goes through request and returns only the response's data object. request runs the blocking
 * OkHttp call on the IO dispatcher and throws PeerApiException for a non-2xx status or a body that
 * is not a JSON object. The top-level validAccessToken and forceRefresh functions keep a
 * PeerSessionStore's tokens current, and they share one process-wide mutex so that concurrent
 * callers trigger only one refresh.
 */
package com.mitetro.peer

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Shared by every client and store in the process, so only one refresh request is in flight at a
 * time.
 */
private val tokenRefreshMutex = Mutex()

/**
 * A blank stored token throws IllegalStateException rather than PeerApiException; otherwise the
 * stored token is returned unless the store asks for a refresh.
 */
suspend fun PeerApiClient.validAccessToken(store: PeerSessionStore): String {
    if (store.accessToken().isBlank()) throw IllegalStateException("Sign in required")
    return if (!store.shouldRefreshAccessToken()) store.accessToken()
    else forceRefresh(store)
}

/**
 * The token is read before the lock is taken. If two callers both see token A and the first one
 * refreshes to B, the second finds B, which differs from A, and returns B without calling the
 * server again.
 */
suspend fun PeerApiClient.forceRefresh(store: PeerSessionStore): String {
    val seen = store.accessToken()
    return tokenRefreshMutex.withLock {
        // A caller that waited while the previous holder refreshed takes the token it saved.
        if (store.accessToken().let { it.isNotBlank() && it != seen }) return@withLock store.accessToken()
        val rt = store.refreshToken()
        // Without a refresh token the session cannot be recovered, so the store is wiped and
        // callers get the session_expired code.
        if (rt.isBlank()) {
            store.clear()
            throw PeerApiException("session_expired", "Session expired. Sign in again.")
        }
        try {
            val s = refresh(rt)
            store.save(s)
            // The value is read back from the store instead of from s, so the caller gets exactly
            // what later readers will see.
            store.accessToken()
        } catch (e: PeerApiException) {
            // Only a rejected refresh token ends the session. Other server errors are rethrown
            // with the session kept, and I/O failures are not caught here at all.
            if (e.code == "invalid_refresh_token") {
                store.clear()
                throw PeerApiException("session_expired", "Session expired. Sign in again.")
            }
            throw e
        }
    }
}

/**
 * The app's server API: JSON over HTTPS. A success answers `{"data": {...}}`; a failure answers a
 * non-2xx status with `{"error": {"code": "...", "message": "..."}}`, thrown as [PeerApiException].
 */
class PeerApiClient(private val baseUrl: String = PeerServerConfig.apiBaseUrl) {
    /**
     * The context is ignored, and the default base URL is used.
     */
    constructor(@Suppress("UNUSED_PARAMETER") context: Context) : this()

    suspend fun login(email: String, password: String, installationId: String, deviceName: String): PeerAuthSession =
        session(call("POST", "/auth/login", null, mapOf(
            "email" to email, "password" to password,
            "installation_id" to installationId, "device_name" to deviceName,
        )))

    /**
     * The returned data is discarded; a failure surfaces only as a thrown PeerApiException.
     */
    suspend fun register(email: String, password: String, fullName: String, locale: String, timeZone: String) {
        call("POST", "/auth/register", null, mapOf(
            "email" to email, "password" to password, "full_name" to fullName,
            "locale" to locale, "time_zone" to timeZone,
        ))
    }

    suspend fun verifyEmail(email: String, code: String) {
        call("POST", "/auth/verify-email", null, mapOf("email" to email, "code" to code))
    }

    suspend fun resendVerification(email: String, locale: String) {
        call("POST", "/auth/resend-verification", null, mapOf("email" to email, "locale" to locale))
    }

    suspend fun completeRegistration(
        email: String, password: String, username: String, installationId: String, deviceName: String,
    ): PeerAuthSession =
        session(call("POST", "/auth/complete-registration", null, mapOf(
            "email" to email, "password" to password, "username" to username,
            "installation_id" to installationId, "device_name" to deviceName,
        )))

    suspend fun requestPasswordReset(email: String, locale: String) {
        call("POST", "/auth/password-reset", null, mapOf("email" to email, "locale" to locale))
    }

    suspend fun resetPassword(email: String, token: String, newPassword: String) {
        call("POST", "/auth/password-reset/confirm", null, mapOf(
            "email" to email, "token" to token, "new_password" to newPassword,
        ))
    }

    suspend fun mitetroIdLogin(idToken: String, installationId: String, deviceName: String): PeerAuthSession =
        session(call("POST", "/auth/mitetro-id", null, mapOf(
            "id_token" to idToken, "installation_id" to installationId, "device_name" to deviceName,
        )))

    /**
     * No access token is sent, because this call is how an expired one gets replaced.
     */
    suspend fun refresh(refreshToken: String): PeerAuthSession =
        session(call("POST", "/auth/refresh", null, mapOf("refresh_token" to refreshToken)))

    /** The whole response, `data` included. */
    suspend fun post(path: String, accessToken: String?, body: Map<String, Any?>): JsonObject =
        request("POST", path, accessToken, body)

    suspend fun registerDevice(accessToken: String, identity: PeerIdentityStore, name: String, model: String): JsonObject =
        RegisterDeviceRequest(identity, this, accessToken, name, model).run()

    suspend fun listDevices(accessToken: String): JsonObject = call("GET", "/peer/devices", accessToken)

    suspend fun listTrustedDevices(accessToken: String): JsonObject = call("GET", "/peer/trusted-devices", accessToken)

    /**
     * The permission map is sent as the JSON body as given, with Boolean values.
     */
    suspend fun updateTrustedDevicePermissions(accessToken: String, deviceId: String, permissions: Map<String, Boolean>) {
        call("PATCH", "/peer/trusted-devices/${enc(deviceId)}", accessToken, permissions)
    }

    suspend fun removeTrustedDevice(accessToken: String, deviceId: String) {
        call("DELETE", "/peer/trusted-devices/${enc(deviceId)}", accessToken)
    }

    suspend fun revokeDevice(accessToken: String, deviceId: String) {
        // OkHttp rejects a POST with no body, so an empty map is sent, which serializes to {}.
        call("POST", "/peer/devices/${enc(deviceId)}/revoke", accessToken, emptyMap<String, Any?>())
    }

    suspend fun createPairing(accessToken: String, method: String = "code"): JsonObject =
        call("POST", "/peer/pairings", accessToken, mapOf("method" to method))

    suspend fun joinPairingByCode(accessToken: String, code: String): JsonObject =
        call("POST", "/peer/pairings/join", accessToken, mapOf("code" to code))

    suspend fun joinPairingByQr(accessToken: String, pairingId: String, secret: String): JsonObject =
        call("POST", "/peer/pairings/${enc(pairingId)}/join", accessToken, mapOf("secret" to secret))

    suspend fun getPairing(accessToken: String, pairingId: String): JsonObject =
        call("GET", "/peer/pairings/${enc(pairingId)}", accessToken)

    suspend fun confirmPairing(accessToken: String, pairingId: String): JsonObject =
        call("POST", "/peer/pairings/${enc(pairingId)}/confirm", accessToken, emptyMap<String, Any?>())

    suspend fun registerPushDevice(accessToken: String, installationId: String, registrationId: String) {
        call("POST", "/peer/push/register", accessToken, mapOf(
            "installation_id" to installationId, "registration_id" to registrationId,
        ))
    }

    /**
     * A response without an ice_servers array yields an empty list.
     */
    suspend fun turnServers(accessToken: String): List<PeerIceServer> =
        call("GET", "/peer/turn", accessToken).getAsJsonArray("ice_servers")?.map { element ->
            val server = element.asJsonObject
            PeerIceServer(
                urls = server.getAsJsonArray("urls").map { it.asString },
                username = server.str("username"),
                credential = server.str("credential"),
            )
        }.orEmpty()

    suspend fun issueWebSocketTicket(accessToken: String): String =
        call("POST", "/peer/ws-ticket", accessToken, emptyMap<String, Any?>()).get("ticket").asString

    /** The response's `data` object. */
    private suspend fun call(method: String, path: String, accessToken: String?, body: Map<String, Any?>? = null): JsonObject =
        request(method, path, accessToken, body).getAsJsonObject("data") ?: JsonObject()

    /**
     * Accepts the tokens either nested under session or placed directly in data.
     */
    private fun session(data: JsonObject): PeerAuthSession = PeerAuthSession.from(data.getAsJsonObject("session") ?: data)

    /**
     * execute() blocks, hence the switch to Dispatchers.IO. The Authorization header is added only
     * when a token is given.
     */
    private suspend fun request(method: String, path: String, accessToken: String?, body: Map<String, Any?>?): JsonObject =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder().url(baseUrl + path).header("Accept", "application/json")
            accessToken?.let { builder.header("Authorization", "Bearer $it") }
            // A null body, as used for GET and DELETE, sends no payload; otherwise Gson serializes
            // the map.
            builder.method(method, body?.let { gson.toJson(it).toRequestBody(JSON) })
            // use closes the response even when the error path below throws.
            http.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // An empty, malformed or non-object body becomes null and is treated as a failure
                // even under a 2xx status.
                val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
                if (!response.isSuccessful || json == null) {
                    // The error code may be null. Without a server message, the text falls back to
                    // the status, for example "HTTP 502".
                    val error = json?.getAsJsonObject("error")
                    throw PeerApiException(
                        error?.str("code"),
                        error?.str("message") ?: "HTTP ${response.code}",
                    )
                }
                json
            }
        }

    /**
     * URLEncoder produces form encoding, in which a space becomes +, so + is swapped for %20 to
     * suit a path segment. For example, "a b/c" becomes "a%20b%2Fc". A literal + in the input was
     * already encoded as %2B, so the swap leaves it untouched.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * The HTTP client and Gson here are shared by every PeerApiClient instance, so connections are
     * pooled across them.
     */
    companion object {
        /** Set by PeerApplication for code that has no context at hand. */
        @Volatile
        var sessionStore: PeerSessionStore? = null

        // Same as the no-argument constructor.
        fun fromConfig(): PeerApiClient = PeerApiClient()

        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val gson = Gson()
        // A connect timeout after 15 s or a read timeout after 30 s surfaces as an IOException,
        // not as a PeerApiException.
        private val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
