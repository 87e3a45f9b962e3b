/*
 * Groups stored transfers into batches by root id, orders each batch with the root first and its
 * numbered parts after it, and clamps a requested resume point into range.
 */
package com.mitetro.peer

/** Pure queue policy for transfer batches. */
object TransferQueuePolicy {
    val activeStates = setOf(
        TransferState.CREATED, TransferState.WAITING_RECEIVER, TransferState.NEGOTIATING,
        TransferState.CONNECTING, TransferState.AUTHENTICATING, TransferState.READY, TransferState.TRANSFERRING,
        TransferState.VERIFYING, TransferState.PAUSED, TransferState.WAITING_NETWORK, TransferState.WAITING_DEVICE,
        TransferState.MIGRATING
    )

    /**
     * A blank root id makes the transfer its own root.
     */
    fun rootId(transfer: StoredTransfer): String = transfer.rootId.ifBlank { transfer.transferId }

    /**
     * With root "r": "r" sorts at 0, "r_2" at 2, "r_10" at 10, and "r_x" at Int.MAX_VALUE, which
     * is last. Ties keep their input order.
     */
    fun orderedBatch(transfers: List<StoredTransfer>, rootId: String): List<StoredTransfer> =
        transfers
            .filter { this.rootId(it) == rootId }
            .sortedBy { transfer ->
                if (transfer.transferId == rootId) 0
                else transfer.transferId.removePrefix("${rootId}_").toIntOrNull() ?: Int.MAX_VALUE
            }

    fun resumePosition(requestedFileIndex: Int, requestedBytes: Long, batch: List<StoredTransfer>): ResumePosition {
        require(batch.isNotEmpty()) { "Cannot resume an empty manifest" }
        val safeIndex = requestedFileIndex.coerceIn(0, batch.lastIndex)
        // Each entry is sized by its first file; an entry with no files has size 0, so the bytes
        // clamp to 0.
        val fileSize = batch[safeIndex].files.firstOrNull()?.size ?: 0L
        // For example, index 7 in a three-entry batch becomes 2, and -5 bytes become 0.
        return ResumePosition(safeIndex, requestedBytes.coerceIn(0, fileSize))
    }

    data class ResumePosition(val fileIndex: Int, val bytes: Long)
}
