package com.mitetro.peer

/** Peer-media die in delen via [readRange] gelezen wordt. */
interface PeerMediaStream {
    val totalSize: Long
    val mimeType: String?
    suspend fun readRange(offset: Long, length: Int): ByteArray
    fun close()
}
