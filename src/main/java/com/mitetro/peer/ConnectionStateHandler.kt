package com.mitetro.peer

import kotlinx.coroutines.delay

private suspend fun handleConnectionState(
    normalized: String,
    listener: TransportListener,
    manager: PeerTransferManager,
    ) {
    // "disconnected" gets an 8 s grace period. If this listener is replaced meanwhile, nothing is
    // reset.
    if (normalized == "disconnected") {
        delay(8_000)
        if (!listener.isCurrent()) return
    }
    // Zeroing the fetch time marks the ICE servers as stale.
    manager.iceServersFetchedAt = 0L
    manager.activeOutgoing?.let { manager.handleTransferInterrupted(it) }
    manager.pendingIncoming?.let { manager.onIncomingFailed(it, "Connection lost") }
}
