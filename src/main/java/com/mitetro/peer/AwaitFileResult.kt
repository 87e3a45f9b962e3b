package com.mitetro.peer

internal suspend fun awaitFileResult(
    manager: PeerTransferManager,
    index: Int
): Boolean? {
    // Null means no result was registered for this index, unlike false.
    val ack = manager.pendingFileResults[index] ?: return null
    return ack.await()
}
