package com.mitetro.peer

private const val PEER_FRAME_HEADER_SIZE = 25

/** "PEER" followed by 0x01. */
private val PEER_FRAME_MAGIC = byteArrayOf(0x50, 0x45, 0x45, 0x52, 0x01)

/**
 * Checks only the five magic bytes, not the full header size. Shorter arrays return false.
 */
private fun hasFrameMagic(frame: ByteArray): Boolean {
    if (frame.size < PEER_FRAME_MAGIC.size) return false
    for (i in PEER_FRAME_MAGIC.indices) {
        if (frame[i] != PEER_FRAME_MAGIC[i]) return false
    }
    return true
}
