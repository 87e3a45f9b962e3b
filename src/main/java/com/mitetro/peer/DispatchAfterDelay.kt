package com.mitetro.peer

import kotlinx.coroutines.delay

internal suspend fun PeerTransferManager.dispatchAfterDelay(delayMs: Long) {
    // Cancelling the caller's job during this wait skips the dispatch.
    delay(delayMs)
    dispatchNextQueuedOffer()
}
