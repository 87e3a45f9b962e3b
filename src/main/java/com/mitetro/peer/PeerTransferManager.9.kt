package com.mitetro.peer

import android.content.Context
import android.net.Uri
import com.google.gson.JsonObject
import kotlinx.coroutines.Job

class PeerTransferManager private constructor(private val context: Context) {
    private val transferStore = PeerTransferStore.getInstance(context)

    @Volatile private var socket: PeerWebSocketClient? = null

    @Volatile private var pendingIncoming: IncomingOffer? = null

    @Volatile private var incomingWriter: PeerIncomingFileWriter? = null

    @Volatile private var incomingDestinationRoot: Uri? = null

    @Volatile private var negotiationTimeoutJob: Job? = null

    /**
     * Returns false when the id is unknown, the row is incoming, or it is not CANCELLED.
     */
    fun resumeCancelledOutgoing(transferId: String): Boolean {
        val transfer = transferStore.find(transferId) ?: return false
        if (!transfer.isOutgoing || transfer.state != TransferState.CANCELLED) return false
        // A blank or null rootId means this row is its own root, so all rows of one logical
        // transfer share this id.
        val logicalRootId =
                transfer.rootId?.takeIf(String::isNotBlank)
                        ?: transfer.transferId

        // Finds the root row and every child row that shares its root id, outgoing only.
        val rootRows = transferStore.all().filter {
            it.isOutgoing && (it.transferId == logicalRootId || it.rootId == logicalRootId)
        }
        if (rootRows.isEmpty()) return false

        PeerTransferControl.clear(logicalRootId)
        rootRows.forEach { row ->
            if (row.state == TransferState.CANCELLED) {
                transferStore.update(row.transferId) {
                    it.copy(
                            state = TransferState.WAITING_NETWORK,
                            errorMessage = null,
                            retryCount = 0
                    )
                }
            }
        }
        dispatchNextQueuedOffer()
        return true
    }

    private fun cancelIncomingTransfer(transfer: StoredTransfer) {
        val rootId =
                transfer.rootId?.takeIf(String::isNotBlank)
                        ?: transfer.transferId
        IncomingTransferActivity.cancelOfferNotification(context, rootId)

        val rows = transferStore.all().filter {
            !it.isOutgoing && (it.transferId == rootId || it.rootId == rootId)
        }
        rows.forEach { row ->
            if (row.state != TransferState.COMPLETED) {
                transferStore.update(row.transferId) {
                    it.copy(
                            state = TransferState.CANCELLED,
                            errorMessage = "Cancelled by user"
                    )
                }
            }
        }

        // Local negotiation state is torn down only when the pending offer belongs to this root;
        // otherwise only the peer is notified.
        val matchingOffer = pendingIncoming?.takeIf { it.transferId == rootId }
        if (matchingOffer != null) {
            pendingIncoming = null
            incomingDestinationRoot = null
            incomingWriter?.cancel()
            incomingWriter = null
            negotiationTimeoutJob?.cancel()
            cleanupTransport()
            PeerTransferForegroundService.stop(context, rootId)
            // Sent to the offer's sender; the else branch uses the stored row's target fields
            // instead.
            socket?.sendTransferState(
                    matchingOffer.senderUserId,
                    matchingOffer.senderDeviceId,
                    rootId,
                    TransferState.CANCELLED,
                    false
            )
        } else {
            socket?.sendTransferState(
                    transfer.targetUserId,
                    transfer.targetDeviceId,
                    rootId,
                    TransferState.CANCELLED,
                    false
            )
        }

        broadcast(
                "transfer_interrupted",
                JsonObject().apply {
                    addProperty("transfer_id", rootId)
                }
        )
    }

    fun cancelAllTransfers() {
        // One cancel per logical transfer (root id) and direction.
        transferStore.all()
            .filter { it.state in TransferQueuePolicy.activeStates }
            .distinctBy { it.isOutgoing to (it.rootId?.takeIf(String::isNotBlank) ?: it.transferId) }
            .forEach { cancelTransfer(it.transferId) }
    }

    data class IncomingOffer(
        val transferId: String,
        val senderUserId: Long,
        val senderDeviceId: String?,
        val files: List<PeerFileMetadata>,
        val comment: String? = null,
        val personalCloud: PersonalCloudTag? = null,
        val sourceDeviceId: String? = null,
        val initiatorDeviceId: String? = null
    )

    data class IncomingResume(
        val destination: Uri,
        val fileIndex: Int,
        val bytes: Long
    )

    companion object {
        @Volatile private var instance: PeerTransferManager? = null

        fun getInstance(context: Context): PeerTransferManager {
            return instance
                ?: synchronized(this) {
                    // Checked again under the lock so that two racing callers never create two
                    // instances.
                    instance
                        ?: PeerTransferManager(context.applicationContext).also {
                            instance = it
                        }
                }
        }
    }
}
