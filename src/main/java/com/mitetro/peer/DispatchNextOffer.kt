package com.mitetro.peer

/**
 * Same as dispatchAfterDelay with no wait, usable wherever a suspend call is expected.
 */
internal suspend fun PeerTransferManager.dispatchNextOffer() {
    dispatchNextQueuedOffer()
}
