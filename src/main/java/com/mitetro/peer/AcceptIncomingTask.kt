package com.mitetro.peer

import android.util.Log

private suspend fun acceptIncomingTask(
    offer: PeerTransferManager.IncomingOffer,
    manager: PeerTransferManager,
    startBytes: Long,
    startIndex: Int?,
    selectedIndices: Set<Int>,
    ) {
    // The destination is opened before transfer_accept is sent, so if it cannot be opened the
    // sender gets no accept and only local failure handling runs.
    val started = runCatching { manager.startIncomingFile(offer, startIndex, startBytes) }
    if (started.isFailure) {
        val message = started.exceptionOrNull()?.message ?: "Cannot open destination"
        Log.e("PeerTransferManager", "Cannot prepare incoming file for ${offer.transferId}: $message")
        manager.onIncomingFailed(offer, message)
        return
    }
    // Selected indices that are not in the offer's file list are dropped.
    val responseIndices = offer.files.indices.filter { index -> index in selectedIndices }.toSet()
    // A null socket counts as not sent. Nothing is retried; it is only logged.
    val sent = manager.socket?.sendTransferResponse(
        type = "transfer_accept",
        destinationUserId = offer.senderUserId,
        destinationDeviceId = offer.senderDeviceId,
        transferId = offer.transferId,
        startBytes = startBytes,
        startFileIndex = startIndex,
        fileIndices = responseIndices
    ) == true
    if (sent) {
        Log.i("PeerTransferManager", "Accepted ${offer.transferId}: files $responseIndices, starting at file $startIndex / $startBytes bytes")
    } else {
        Log.w("PeerTransferManager", "Could not send transfer_accept for ${offer.transferId}: signaling socket unavailable")
    }
}
