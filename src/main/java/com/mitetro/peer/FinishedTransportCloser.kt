package com.mitetro.peer

import kotlinx.coroutines.delay

internal class FinishedTransportCloser(
    private val finishedTransport: PeerWebRtcTransport?,
) {
    /**
     * A null transport still waits the full 750 ms, then does nothing.
     */
    suspend fun run() {
        // close the finished transport after a short delay
        delay(750)
        finishedTransport?.close()
    }
}
