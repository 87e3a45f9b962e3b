/*
 * Holds one ICE server entry: its URLs and optional credentials.
 */
package com.mitetro.peer

data class PeerIceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
