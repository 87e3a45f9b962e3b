/*
 * Sends one chunk through the session's current transport, giving false when there's none.
 */
package com.mitetro.peer

internal class OutgoingChunkSender(
    private val session: PeerMultiTransferManager.OutgoingSession,
) {
    suspend operator fun invoke(packet: ByteArray, encryptIndex: Int): Boolean =
        session.transport?.sendChunk(packet, encryptIndex) ?: false
}
