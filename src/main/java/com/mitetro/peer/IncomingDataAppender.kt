package com.mitetro.peer

private suspend fun appendIncomingData(manager: PeerTransferManager, data: ByteArray) {
    // Data that arrives while no writer is open is dropped without error.
    manager.incomingWriter?.append(data)
}
