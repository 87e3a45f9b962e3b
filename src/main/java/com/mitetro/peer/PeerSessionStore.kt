package com.mitetro.peer

import android.content.Context
import java.time.Instant

/** Keeps the signed-in session in prefs `peer_session`, beside what other code keeps there. */
class PeerSessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun accessToken(): String = prefs.getString(KEY_ACCESS, null).orEmpty()

    fun refreshToken(): String = prefs.getString(KEY_REFRESH, null).orEmpty()

    /** True when the access token expires within the next minute; an unknown expiry never does. */
    fun shouldRefreshAccessToken(): Boolean {
        val expiry = prefs.getString(KEY_ACCESS_EXPIRES, null) ?: return false
        val expiresAt = runCatching { Instant.parse(expiry).toEpochMilli() }.getOrNull() ?: return false
        return System.currentTimeMillis() >= expiresAt - REFRESH_MARGIN_MS
    }

    fun save(session: PeerAuthSession) {
        prefs.edit()
            .putString(KEY_ACCESS, session.accessToken)
            .putString(KEY_REFRESH, session.refreshToken)
            .putString(KEY_ACCESS_EXPIRES, session.accessExpiresAt)
            .putString(KEY_REFRESH_EXPIRES, session.refreshExpiresAt)
            .commit()
    }

    /** Removes the session only; peer_device_id and other keys stay. */
    fun clear() {
        prefs.edit()
            .remove(KEY_ACCESS)
            .remove(KEY_REFRESH)
            .remove(KEY_ACCESS_EXPIRES)
            .remove(KEY_REFRESH_EXPIRES)
            .commit()
    }

    companion object {
        private const val PREFS = "peer_session"
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_ACCESS_EXPIRES = "access_expires_at"
        private const val KEY_REFRESH_EXPIRES = "refresh_expires_at"
        private const val REFRESH_MARGIN_MS = 60_000L

        @Volatile
        private var instance: PeerSessionStore? = null

        fun getInstance(context: Context): PeerSessionStore =
            instance ?: synchronized(this) { instance ?: PeerSessionStore(context).also { instance = it } }
    }
}
