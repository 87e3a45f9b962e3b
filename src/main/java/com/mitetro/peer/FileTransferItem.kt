/*
 * Pairs one file of a stored transfer with its byte progress for display, deriving a per-file
 * state and percentage.
 */
package com.mitetro.peer

data class FileTransferItem(
    val transfer: StoredTransfer,
    val fileIndex: Int,
    val file: PeerFileMetadata,
    val fileBytes: Long,
    val isCompleted: Boolean,
) {
    val transferId: String get() = transfer.transferId

    val state: TransferState
        get() = if (isCompleted && fileIndex < transfer.files.lastIndex) {
            TransferState.COMPLETED
        } else {
            transfer.state
        }

    val percent: Int
        get() = if (file.size > 0L) {
            ((fileBytes * 100L) / file.size).toInt().coerceIn(0, 100)
        } else {
            0
        }
}
