package com.mitetro.peer

internal fun updateTransferStartTime(
    store: PeerTransferStore,
    current: StoredTransfer,
    startTime: Long
) {
    // Only startTime changes; other fields keep the store's current values, not current's.
    store.update(current.transferId) { it.copy(startTime = startTime) }
}
