package com.mitetro.peer

import kotlinx.coroutines.delay

internal suspend fun PeerTransferManager.connectSignalingAfterDelay() {
    // The wait is fixed at one second, while reconnectAfterDelay lets the caller choose.
    delay(1_000L)
    connectSignaling()
}
