package com.mitetro.peer

internal suspend fun isChunkSendable(currentId: String, current: StoredTransfer): Boolean {
    // Cancellation is checked first, so a cancelled transfer never waits for readiness.
    if (PeerTransferControl.isCancelled(currentId)) return false
    return PeerTransferControl.awaitReady(current.transferId)
}
