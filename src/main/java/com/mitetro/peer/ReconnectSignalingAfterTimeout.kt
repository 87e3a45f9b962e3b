/*
 * Suspends for ten seconds, then calls connectSignaling.
 */
package com.mitetro.peer

import kotlinx.coroutines.delay

internal suspend fun PeerMultiTransferManager.reconnectSignalingAfterTimeout() {
    delay(10000)
    connectSignaling()
}
