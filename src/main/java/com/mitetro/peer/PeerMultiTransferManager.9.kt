package com.mitetro.peer

import android.content.Context
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PeerMultiTransferManager(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val transferStore = PeerTransferStore(context, scope)
    @Volatile
    private var socket: PeerWebSocketClient? = null
    private val outgoing = ConcurrentHashMap<String, OutgoingSession>()
    private val incoming = ConcurrentHashMap<String, IncomingSession>()

    @Volatile
    private var autoRetryJob: Job? = null
    private val autoRetryableStates = setOf(
        TransferState.WAITING_NETWORK,
        TransferState.WAITING_RECEIVER,
        TransferState.WAITING_DEVICE,
        TransferState.TRANSFERRING,
    )

    /** Cancels all in-flight and queued multi transfers visible for this peer store. */
    fun cancelAllTransfers() {
        // Keys are copied first because cancelling removes entries from the map while iterating.
        outgoing.keys.toList().forEach { cancelOutgoing(it) }
        incoming.keys.toList().forEach { cancelIncoming(it) }
        transferStore.all()
            .filter {
                it.viaMultiEngine &&
                    it.state in setOf(
                        TransferState.CREATED,
                        TransferState.WAITING_NETWORK,
                        TransferState.WAITING_DEVICE,
                    )
            }
            .map { it.rootId.ifBlank { it.transferId } }
            .distinct()
            .forEach { rootId ->
                transferStore.all().filter { it.transferId == rootId || it.rootId == rootId }.forEach { row ->
                    if (row.state != TransferState.COMPLETED) {
                        // Completed rows in the group keep their state; every other row becomes
                        // CANCELLED.
                        transferStore.update(row.transferId) { it.copy(state = TransferState.CANCELLED, error = "Cancelled by user") }
                    }
                }
            }
    }

    /** User explicitly tapped Resume on a cancelled outgoing parent. */
    fun resumeCancelledOutgoing(transferId: String): Boolean {
        val row = transferStore.find(transferId) ?: return false
        if (!row.isOutgoing || !row.viaMultiEngine || row.state != TransferState.CANCELLED) return false
        // A blank rootId means the row is its own root.
        val rootId = row.rootId.ifBlank { row.transferId }
        val rows = transferStore.all().filter { it.isOutgoing && (it.transferId == rootId || it.rootId == rootId) }
        if (rows.isEmpty()) return false
        PeerTransferControl.clear(rootId)
        rows.filter { it.state == TransferState.CANCELLED }.forEach { r ->
            transferStore.update(r.transferId) {
                // The live relay socket count is reset to 0 because the restarted transfer begins
                // with none.
                it.copy(state = TransferState.WAITING_NETWORK, error = null, peerRelayLiveSockets = 0)
            }
        }
        dispatchNextQueuedOffer()
        return true
    }

    private fun ensureAutoRetry() {
        val current = autoRetryJob
        // At most one retry loop runs at a time.
        if (current?.isActive == true) return
        if (transferStore.all().none { it.state in autoRetryableStates && it.viaMultiEngine }) return
        autoRetryJob = scope.launch {
            while (isActive) {
                delay(15_000)
                val retryable = transferStore.all().filter { it.state in autoRetryableStates && it.viaMultiEngine }
                if (retryable.isEmpty()) break
                retryable.filter { it.retryCount >= 25 }.forEach {
                    transferStore.update(it.transferId) { row -> row.copy(state = TransferState.FAILED, error = "Retry limit reached") }
                }
                // Stops once every retryable row has reached 25 retries, since all were just
                // marked FAILED. Each retry waits 15 s, so this is about 6 minutes.
                if (retryable.size == retryable.count { it.retryCount >= 25 }) break
                dispatchNextQueuedOffer()
            }
        }
    }

    private fun onDeviceOffline(payload: JsonObject) {
        val targetDeviceId = payload.str("target_device_id") ?: return
        // Only roots with a live outgoing session are affected; queued roots for that device are
        // untouched.
        val roots = outgoing.filterValues { it.manifest.targetDeviceId == targetDeviceId }.keys
        roots.forEach { rootId ->
            transferStore.all().filter { it.transferId == rootId || it.rootId == rootId }.forEach { row ->
                if (row.state != TransferState.COMPLETED && row.state != TransferState.CANCELLED) {
                    transferStore.update(row.transferId) { it.copy(state = TransferState.WAITING_DEVICE, error = null) }
                }
            }
            teardownOutgoing(rootId)
        }
        if (roots.isNotEmpty()) {
            dispatchNextQueuedOffer()
            ensureAutoRetry()
        }
    }

    fun dispatchNextQueuedOffer() {
        // Runs before the connection check so the retry loop also starts while disconnected.
        ensureAutoRetry()
        if (!isConnected()) return
        val rows = transferStore.all()
        val queuedRoots = rows
            .filter {
                it.isOutgoing &&
                    it.viaMultiEngine &&
                    it.state in setOf(
                        TransferState.CREATED,
                        TransferState.WAITING_NETWORK,
                        TransferState.WAITING_DEVICE,
                    )
            }
            .map { it.rootId.ifBlank { it.transferId } }
            .distinct()
        queuedRoots.forEach { rootId ->
            if (outgoing.containsKey(rootId)) return@forEach
            // Rows come from the snapshot taken before any offer of this pass was sent.
            val queuedRows = rows
                .filter {
                    it.isOutgoing &&
                        (it.transferId == rootId || it.rootId == rootId) &&
                        it.state != TransferState.CANCELLED
                }
                .sortedBy { it.createdAt }
            // Prefers the row whose id is the root; otherwise the earliest-created row in the
            // group stands in as parent.
            val parent = queuedRows.firstOrNull { it.transferId == rootId } ?: queuedRows.firstOrNull() ?: return@forEach
            val allFiles = queuedRows.flatMap { it.files }
            // A group with no files is never offered and stays queued.
            if (allFiles.isEmpty()) return@forEach
            val offerRow = parent.copy(
                transferId = rootId,
                files = allFiles,
                sourceUris = queuedRows.flatMap { it.sourceUris.ifEmpty { listOf(it.sourceUri) } },
                state = TransferState.WAITING_RECEIVER,
                rootId = rootId,
            )
            val session = OutgoingSession(offerRow)
            // Registered before sending so a concurrent dispatch skips this root. Removed again if
            // the send fails, so a later pass can retry it.
            outgoing[rootId] = session
            // A missing socket counts as a failed send.
            val sendOk = socket?.sendTransferOffer(
                targetUserId = offerRow.targetUserId,
                targetDeviceId = offerRow.targetDeviceId,
                transferId = rootId,
                files = allFiles,
                comment = offerRow.comment,
                personalCloud = offerRow.personalCloud,
                initiatorDeviceId = offerRow.initiatorDeviceId.ifEmpty { null },
            ) == true
            if (!sendOk) {
                outgoing.remove(rootId)
                return@forEach
            }
            // Rows move to WAITING_RECEIVER only after a successful send. On failure they stay
            // queued for the next pass.
            queuedRows.forEach { row ->
                if (row.state != TransferState.COMPLETED) {
                    transferStore.update(row.transferId) {
                        it.copy(
                            state = TransferState.WAITING_RECEIVER,
                            error = null,
                        )
                    }
                }
            }
            scheduleNegotiationTimeout(session)
        }
    }

}
