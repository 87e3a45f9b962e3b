package com.mitetro.peer

/**
 * Where the app's server lives. One setting, the system property `peer.server` (a base URL such as
 * `http://127.0.0.1:8080`), points the API, the signaling socket and the MitetroId issuer at one
 * server; without it the production hosts below are used.
 */
object PeerServerConfig {
    private val server: String?
        get() = System.getProperty("peer.server")?.trimEnd('/')?.takeIf { it.isNotBlank() }

    val apiBaseUrl: String
        get() = server ?: "https://api.peer.example"

    /** The server's URL with its scheme turned into ws:// or wss://. */
    val signalingUrl: String
        get() = server?.replaceFirst(Regex("^http"), "ws")?.plus("/peer") ?: "wss://ws.peer-relay.example/peer"

    val mitetroIdIssuer: String
        get() = server?.plus("/oauth") ?: "https://auth.example"
}
