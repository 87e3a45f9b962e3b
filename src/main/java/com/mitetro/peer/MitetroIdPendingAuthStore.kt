/*
 * Keeps one pending authorization attempt in private shared preferences between save and consume;
 * consume reads all four values, then wipes them, so each saved attempt is returned at most once.
 */
package com.mitetro.peer

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit

class MitetroIdPendingAuthStore(context: Context) {
    private val preferences = context.getSharedPreferences("mitetro_id_oauth_attempt", Context.MODE_PRIVATE)

    fun save(pending: MitetroIdOAuth.PendingAuthorization) {
        preferences.edit()
            .putString("state", pending.state)
            .putString("nonce", pending.nonce)
            .putString("verifier", pending.codeVerifier)
            .putLong("created_at", pending.createdAtMillis)
            .apply()
    }

    fun consume(): MitetroIdOAuth.PendingAuthorization? {
        val state = preferences.getString("state", null)
        val nonce = preferences.getString("nonce", null)
        val verifier = preferences.getString("verifier", null)
        val createdAt = preferences.getLong("created_at", 0)
        // Cleared before any check, so incomplete or expired attempts are discarded too.
        preferences.edit().clear().apply()
        if (state == null || nonce == null || verifier == null) return null
        // Rejects attempts older than ten minutes; a missing created_at reads as 0 and fails here.
        if (System.currentTimeMillis() - createdAt > TimeUnit.MINUTES.toMillis(10)) return null
        return MitetroIdOAuth.PendingAuthorization(state, nonce, verifier, createdAt)
    }
}
