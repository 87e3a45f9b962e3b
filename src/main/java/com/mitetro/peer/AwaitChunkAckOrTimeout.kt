package com.mitetro.peer

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun awaitChunkAckOrTimeout(
    manager: PeerTransferManager,
    chunkIndex: Int
): Boolean {
    // Falls back to 256 KiB when the chunk's length was not recorded
    val payloadSize = manager.pendingChunkLengths.remove(chunkIndex) ?: 262144
    val timeoutMs = chunkAckTimeoutMs(payloadSize)
    // A timeout gives null, which is not equal to true, so it returns false.
    return withTimeoutOrNull(timeoutMs) { awaitChunkAck(manager, chunkIndex) } == true
}
