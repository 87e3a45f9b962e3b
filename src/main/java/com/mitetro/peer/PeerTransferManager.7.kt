package com.mitetro.peer

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class PeerTransferManager(
    private val context: Context,
) {
    /**
     * With a supervisor job, one failed child coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val transferStore = PeerTransferStore.get(context)

    @Volatile private var socket: PeerWebSocketClient? = null
    @Volatile private var transport: PeerWebRtcTransport? = null
    @Volatile private var iceServersFetchedAt: Long = 0L
    private val pendingFileResults = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()

    private companion object {
        const val TAG = "PeerTransferManager"
        const val MAX_AUTO_RETRIES = 25
        const val POLL_INTERVAL_MS = 15_000L

        // The sent bytes are set to the full batch size, the sum of all file sizes.
        fun markCompleted(now: Long, transfer: StoredTransfer) = transfer.copy(
            state = TransferState.COMPLETED,
            sentBytes = transfer.files.sumOf { it.size },
            completedAt = now,
        )

        fun markWaitingReceiver(rootId: String, transfer: StoredTransfer) = transfer.copy(
            state = TransferState.WAITING_RECEIVER,
            rootId = rootId,
        )

        fun markInterrupted(state: TransferState, errorMessage: String?, retryCount: Int, transfer: StoredTransfer) = transfer.copy(
            state = state,
            errorMessage = errorMessage,
            retryCount = retryCount,
        )

        fun withConnectionInterrupted(transfer: StoredTransfer) = transfer.copy(
            state = TransferState.WAITING_NETWORK,
            errorMessage = "Connection interrupted",
            retryCount = transfer.retryCount + 1,
        )

        fun failRetryLimit(transfer: StoredTransfer) = transfer.copy(
            state = TransferState.FAILED,
            errorMessage = "Retry limit reached",
        )
    }

    private fun stopIncomingTransferFromRemote(offer: IncomingOffer, state: TransferState) {
        pendingIncoming = null
        incomingDestinationRoot = null
        incomingWriter?.cancel()
        incomingWriter = null
        negotiationTimeoutJob?.cancel()
        cleanupTransport()
        PeerTransferForegroundService.stop(context, offer.transferId)
        broadcast("transfer_interrupted", JsonObject().apply {
            addProperty("transfer_id", offer.transferId)
            addProperty(
                "error",
                if (state == TransferState.CANCELLED) "Remote cancelled" else "Remote error",
            )
        })
    }

    fun onPairingRequest(payload: JsonObject) {
        broadcast("pairing_request", payload)
    }

    fun sendPairingConfirmCode(targetUserId: Long, targetDeviceId: String, pairingId: String, code: String) {
        socket?.sendPairingConfirmCode(targetUserId, targetDeviceId, pairingId, code)
    }

    private val autoRetryableStates: Set<TransferState> = setOf(
        TransferState.CREATED,
        TransferState.WAITING_DEVICE,
        TransferState.WAITING_NETWORK,
        TransferState.NEGOTIATING,
        TransferState.TRANSFERRING,
        TransferState.VERIFYING,
        TransferState.WAITING_ACCEPT,
        TransferState.WAITING_RECEIVER,
        TransferState.FAILED,
    )

    @Volatile private var autoRetryJob: Job? = null
    @Volatile private var pendingIncoming: IncomingOffer? = null
    @Volatile private var incomingWriter: PeerIncomingFileWriter? = null
    @Volatile private var incomingDestinationRoot: Uri? = null
    @Volatile private var negotiationTimeoutJob: Job? = null
    @Volatile private var activeOutgoing: StoredTransfer? = null

    private fun ensureAutoRetry() {
        // Only one polling loop runs at a time. It is not started when nothing is retryable.
        if (autoRetryJob?.isActive == true) return
        val retryable = transferStore.all().filter {
            it.state in autoRetryableStates && !it.viaMultiEngine
        }
        if (retryable.isEmpty()) return
        autoRetryJob = scope.launch {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                val pending = transferStore.all().filter {
                    it.state in autoRetryableStates && !it.viaMultiEngine
                }
                if (pending.isEmpty()) break
                pending.filter { it.retryCount >= MAX_AUTO_RETRIES }.forEach { stored ->
                    transferStore.update(stored.transferId) { failRetryLimit(it) }
                }
                // The loop stops once every pending entry has reached the retry limit, since
                // dispatching again could not make progress.
                if (pending.size == pending.count { it.retryCount >= MAX_AUTO_RETRIES }) break
                dispatchNextQueuedOffer()
            }
        }
    }

    fun dispatchNextQueuedOffer() {
        ensureAutoRetry()
        if (activeOutgoing != null) return
        // With no outgoing dispatch and no incoming offer, nothing owns this transport. It is
        // released so the busy check below does not block the queue forever.
        if (transport != null && pendingIncoming == null) {
            Log.w(TAG, "Reclaiming orphaned transport before dispatching queued manifest")
            cleanupTransport()
        }
        if (isTransportBusy()) return

        val retryableStates = setOf(
            TransferState.CREATED,
            TransferState.WAITING_DEVICE,
            TransferState.WAITING_NETWORK,
        )
        val all = transferStore.all()
        val head = all.firstOrNull {
            it.state in retryableStates && !it.viaMultiEngine
        } ?: return
        // A null or blank root means the transfer is its own root, so a single transfer forms a
        // batch of one.
        val rootId = head.rootId?.takeIf { it.isNotBlank() } ?: head.transferId
        val batch = batchForRoot(all, rootId).filter {
            it.isOutgoing && it.state != TransferState.CANCELLED
        }
        val allFiles = batch.flatMap { it.files }
        if (allFiles.isEmpty()) return
        // The root entry supplies the batch settings when present; otherwise the first entry in
        // batch order does.
        val canonical = batch.firstOrNull { it.transferId == rootId } ?: batch.first()
        val comment = batch.map { it.comment }.firstOrNull { !it.isNullOrBlank() }
        val personalCloud = canonical.personalCloud
        val deliverySource = TransferState.WAITING_RECEIVER
        val transferId = rootId
        // Entries with no source list contribute their single source URI.
        val stable = batch.flatMap { stored ->
            stored.sourceUris.ifEmpty { listOf(stored.sourceUri) }
        }
        activeOutgoing = canonical.copy(
            transferId = transferId,
            rootId = rootId,
            files = allFiles,
            state = deliverySource,
            sourceUris = stable,
        )
        val filesPayload = allFiles
        val pairingId = transferId
        // The comparison with true treats a missing socket the same as a failed send.
        val ok = socket?.sendTransferOffer(
            targetUserId = head.targetUserId,
            targetDeviceId = head.targetDeviceId,
            transferId = pairingId,
            files = filesPayload,
            comment = comment,
            personalCloud = personalCloud,
            senderDeviceId = canonical.initiatorDeviceId.takeIf { it.isNotEmpty() },
        ) == true
        // Clearing the active batch lets a later dispatch pick it up again. Stored states are left
        // untouched, so the polling loop still sees these entries.
        if (!ok) {
            activeOutgoing = null
            Log.w(TAG, "Could not send offer for $transferId: signaling socket unavailable")
            return
        }
        Log.i(TAG, "Offered $transferId (${allFiles.size} files) to device ${head.targetDeviceId}")
        // The first file always exists because an empty batch has already returned.
        PeerTransferForegroundService.start(context, transferId, filesPayload.first().name)
        // Completed entries keep their state so they are not offered again.
        batch.forEach { stored ->
            if (stored.state == TransferState.COMPLETED) return@forEach
            transferStore.update(stored.transferId) {
                markWaitingReceiver(transferId, it)
            }
        }
        scheduleNegotiationTimeout(transferId)
    }

    private fun batchForRoot(transfers: List<StoredTransfer>, rootId: String): List<StoredTransfer> =
        TransferQueuePolicy.orderedBatch(transfers, rootId)

    private fun isTransportBusy(): Boolean = transport != null

    private fun createTransport(): PeerWebRtcTransport {
        // The previous transport is closed before it is replaced, so two never stay open together.
        transport?.close()
        // The transport events need a reference to the transport that is still being constructed.
        val transportRef = Ref.ObjectRef<PeerWebRtcTransport>()
        val handleRef = Ref.ObjectRef<Any?>()
        transportRef.element = PeerWebRtcTransport(context, createTransportEvents(transportRef, handleRef))
        transport = transportRef.element
        return transportRef.element
    }

    fun handleTransferInterrupted(transfer: StoredTransfer) {
        if (transfer.state == TransferState.COMPLETED) return
        val transferRoot = transfer.rootId?.takeIf { it.isNotBlank() } ?: transfer.transferId
        val activeRoot = activeOutgoing?.let {
            it.rootId?.takeIf { id -> id.isNotBlank() } ?: it.transferId
        }
        // Interruptions from a root other than the active outgoing batch are ignored. This
        // includes the case where nothing is active, because a null root never equals the
        // transfer's root.
        if (activeRoot != transferRoot) return

        iceServersFetchedAt = 0L
        cleanupTransport()
        // Pending file results are cancelled rather than left incomplete, so nothing keeps waiting
        // on a dead connection.
        pendingFileResults.values.forEach { it.cancel() }
        pendingFileResults.clear()
        PeerTransferForegroundService.stop(context, transfer.transferId)
        val userCancelled = PeerTransferControl.isCancelled(transfer.transferId)
        // A user cancel resets the retry count to 0 and ends in the cancelled state instead of
        // waiting for the network.
        val retryCount = if (userCancelled) 0 else transfer.retryCount + 1
        val failState = if (userCancelled) TransferState.CANCELLED else TransferState.WAITING_NETWORK
        val error = if (userCancelled) null else "Connection interrupted"
        val interruptRoot = transfer.rootId?.takeIf { it.isNotBlank() } ?: transfer.transferId
        // This covers the root and its child entries. Completed or cancelled entries keep their
        // final state.
        transferStore.all()
            .filter { it.transferId == interruptRoot || it.rootId == interruptRoot }
            .forEach { stored ->
                if (stored.state == TransferState.COMPLETED || stored.state == TransferState.CANCELLED) return@forEach
                transferStore.update(stored.transferId) {
                    markInterrupted(failState, error, retryCount, it)
                }
            }
        PeerTransferControl.clear(transfer.transferId)
        activeOutgoing = null
        broadcast("transfer_interrupted", JsonObject().apply {
            addProperty("transfer_id", transfer.transferId)
            addProperty("error", error)
        })
        // A user cancel plays no alert sound and schedules no retry.
        if (userCancelled) return
        playAlertSound()
        // Back off longer with each consecutive interruption.
        val delaysMs = longArrayOf(1000, 2000, 4000, 8000, 15000, 30000, 60000)
        // The retry count picks the delay: 1 waits 1000 ms, 3 waits 4000 ms, and 8 or more falls
        // back to 60000 ms. It is at least 1 here because a user cancel has already returned.
        val delayMs = delaysMs.getOrElse(retryCount - 1) { 60_000L }
        scope.launch {
            delay(delayMs)
            dispatchNextQueuedOffer()
        }
        ensureAutoRetry()
    }

    private fun playAlertSound() {
        PeerSounds.play(context, PeerSounds.Event.TRANSFER_FAILED)
    }

}
