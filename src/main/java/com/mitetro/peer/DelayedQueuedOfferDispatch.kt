/*
 * Waits delayMs, then asks the manager to dispatch its next queued offer.
 */
package com.mitetro.peer

import kotlinx.coroutines.delay

internal class DelayedQueuedOfferDispatch(
    private val manager: PeerMultiTransferManager,
    private val delayMs: Long,
) {
    suspend fun run() {
        delay(delayMs)
        manager.dispatchNextQueuedOffer()
    }
}
