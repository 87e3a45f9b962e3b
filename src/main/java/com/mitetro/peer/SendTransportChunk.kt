package com.mitetro.peer

internal suspend fun sendTransportChunk(
    transport: PeerWebRtcTransport?,
    bytes: ByteArray,
    fileIndex: Int
): Boolean {
    // A missing transport counts as a failed send and returns false.
    return transport?.sendChunk(bytes, fileIndex) ?: false
}
