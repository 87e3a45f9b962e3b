/*
 * Integer capability flags, each defaulting to 1 when not given.
 */
package com.mitetro.peer

data class PeerCapabilities(
    val transfer: Int = 1,
    val resume: Int = 1,
    val chunks: Int = 1,
    val adaptive_chunks: Int = 1,
    val lan: Int = 1,
    val ipv6: Int = 1,
    val webrtc: Int = 1,
    val turn: Int = 1,
)
