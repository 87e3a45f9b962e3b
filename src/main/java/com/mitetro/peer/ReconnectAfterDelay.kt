package com.mitetro.peer

import kotlinx.coroutines.delay

internal suspend fun PeerTransferManager.reconnectAfterDelay(delayMs: Long) {
    // Cancelling the caller's job during this wait skips the reconnect.
    delay(delayMs)
    connectSignaling()
}
