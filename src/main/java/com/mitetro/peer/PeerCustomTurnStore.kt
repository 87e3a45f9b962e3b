package com.mitetro.peer

import android.content.Context

/** The TURN server that the person enters in the settings, kept in prefs `peer_settings`. */
class PeerCustomTurnStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("peer_settings", Context.MODE_PRIVATE)

    data class Config(
        val enabled: Boolean = false,
        val host: String = "",
        val port: Int = 3478,
        val tls: Boolean = false,
        val username: String = "",
        val credential: String = "",
    ) {
        /** Used only when switched on with a host and a valid port. */
        fun isUsable(): Boolean = enabled && host.isNotBlank() && port in 1..65535
    }

    fun load(): Config = Config(
        enabled = prefs.getBoolean("custom_turn_enabled", false),
        host = prefs.getString("custom_turn_host", null).orEmpty(),
        port = prefs.getInt("custom_turn_port", 3478),
        tls = prefs.getBoolean("custom_turn_tls", false),
        username = prefs.getString("custom_turn_username", null).orEmpty(),
        credential = prefs.getString("custom_turn_credential", null).orEmpty(),
    )

    fun save(config: Config) {
        prefs.edit()
            .putBoolean("custom_turn_enabled", config.enabled)
            .putString("custom_turn_host", config.host.trim())
            .putInt("custom_turn_port", config.port)
            .putBoolean("custom_turn_tls", config.tls)
            .putString("custom_turn_username", config.username.trim())
            .putString("custom_turn_credential", config.credential)
            .apply()
    }
}
