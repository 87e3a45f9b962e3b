package com.mitetro.peer

internal suspend fun awaitChunkAck(
    manager: PeerTransferManager,
    chunkIndex: Int
): Boolean {
    // With no pending ack for this chunk, returns false without waiting.
    val ack = manager.pendingChunkAcks[chunkIndex] ?: return false
    return ack.await()
}
