package com.mitetro.peer

import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate

class PeerTransferManager(
    internal val context: Context,
    internal val scope: CoroutineScope,
    private val api: PeerApiClient,
    private val sessions: PeerSessionStore,
    internal val transferStore: PeerTransferStore
) {
    @Volatile
    internal var activeOutgoing: StoredTransfer? = null

    @Volatile
    internal var iceServersFetchedAt: Long = 0L

    @Volatile
    internal var negotiationTimeoutJob: Job? = null

    @Volatile
    internal var pendingIncoming: IncomingOffer? = null

    @Volatile
    internal var socket: PeerWebSocketClient? = null

    @Volatile
    internal var transport: PeerWebRtcTransport? = null

    internal val pendingChunkAcks = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()
    internal val pendingChunkLengths = ConcurrentHashMap<Int, Int>()
    internal val pendingFileResults = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()
    private val pendingSignalingIce = mutableListOf<IceCandidate>()

    @Volatile
    private var iceServers: List<PeerIceServer> = emptyList()

    /**
     * Coroutine scope for the incoming file append loop.
     * It runs on a single IO thread, so appends happen one after another.
     */
    @Volatile
    internal var incomingAppendScope: CoroutineScope = createIncomingAppendScope()

    internal fun failOutgoingPermanently(rootId: String, error: String) {
        negotiationTimeoutJob?.cancel()
        // Cancelling the deferreds makes any coroutine awaiting a chunk ack or file result throw
        // CancellationException instead of waiting forever.
        pendingChunkAcks.values.forEach { it.cancel() }
        pendingChunkAcks.clear()
        pendingChunkLengths.clear()
        pendingFileResults.values.forEach { it.cancel() }
        pendingFileResults.clear()
        // The active transfer is captured before it is cleared, so the peer can still be told
        // about the failure afterwards.
        val had = activeOutgoing
        cleanupTransport()
        activeOutgoing = null
        PeerTransferControl.clear(rootId)
        transferStore.all()
            .filter { it.isOutgoing && (it.transferId == rootId || it.rootId == rootId) }
            .forEach { record ->
                if (record.state != TransferState.COMPLETED && record.state != TransferState.CANCELLED) {
                    transferStore.update(record.transferId) {
                        it.copy(state = TransferState.FAILED, error = error)
                    }
                }
            }
        if (had != null) {
            socket?.sendTransferState(had.targetUserId, had.targetDeviceId, rootId, TransferState.FAILED, false)
        }
        PeerTransferForegroundService.stop(context, rootId)
        val payload = JsonObject().apply {
            addProperty("transfer_id", rootId)
            addProperty("error", error)
        }
        broadcast("transfer_failed", payload)
    }

    internal fun cleanupTransport() {
        transport?.close()
        transport = null
        // The list is not thread-safe, so every access locks on it.
        synchronized(pendingSignalingIce) { pendingSignalingIce.clear() }
        // The new append scope is installed before the old one is cancelled, so appends launched
        // from here on run on a live scope. Cancelling the old scope drops any appends still
        // queued for the closed transport.
        val oldAppendScope = incomingAppendScope
        incomingAppendScope = createIncomingAppendScope()
        oldAppendScope.cancel()
    }

    private fun createIncomingAppendScope(): CoroutineScope {
        // limitedParallelism(1) makes appends run one at a time in launch order. SupervisorJob
        // keeps one failed append from cancelling the rest, and the handler only logs the failure.
        return CoroutineScope(
            SupervisorJob() +
                Dispatchers.IO.limitedParallelism(1) +
                CoroutineExceptionHandler { _, error ->
                    android.util.Log.e("PeerTransfer", "Incoming append failed", error)
                }
        )
    }

    private fun scheduleNegotiationTimeout(transferId: String) {
        negotiationTimeoutJob?.cancel()
        negotiationTimeoutJob = scope.launch {
            delay(45_000)
            // This timeout may outlive its transfer. It acts only if the same id is still the
            // active outgoing transfer or the pending incoming offer.
            if (activeOutgoing?.transferId != transferId && pendingIncoming?.transferId != transferId) {
                return@launch
            }
            cleanupTransport()
            val outgoing = activeOutgoing
            if (outgoing != null) handleTransferInterrupted(outgoing)
            val incoming = pendingIncoming
            if (incoming != null) onIncomingFailed(incoming, "Negotiation timed out")
        }
    }

    private fun ensureIceServers(ready: () -> Unit) {
        val cached = iceServers
        // A non-empty cached list is reused for 240,000 ms, which is 4 minutes. An empty list is
        // always fetched again.
        if (cached.isNotEmpty() && System.currentTimeMillis() - iceServersFetchedAt < 240_000L) {
            ready()
            return
        }
        scope.launch {
            iceServers = PeerIceServerResolver.resolve(context, api, sessions)
            iceServersFetchedAt = System.currentTimeMillis()
            ready()
        }
    }

    internal fun broadcast(event: String, payload: JsonObject) {
        // setPackage limits delivery to receivers in this app's own package.
        val intent = Intent("com.mitetro.peer.EVENT").setPackage(context.packageName).apply {
            putExtra("event", event)
            putExtra("payload", payload.toString())
        }
        context.sendBroadcast(intent)
    }

    class IncomingOffer(
        val transferId: String,
        val offer: Map<String, Any?>,
        val initiatorUserId: Long,
        val initiatorDeviceId: String,
        val platformDeviceType: String?
    )

    fun enqueueTransfer(
        files: List<PeerFileMetadata>,
        sourceUris: List<String>,
        targetUserId: Long,
        targetDeviceId: String,
        comment: String? = null,
        personalCloud: PersonalCloudTag? = null,
        initiatorDeviceId: String? = null
    ): String {
        val batchId = "tr_${UUID.randomUUID()}"
        /**
         * A blank or all-whitespace comment is stored as null.
         */
        val trimmedComment = comment?.trim()?.takeIf { it.isNotEmpty() }
        files.forEachIndexed { index, meta ->
            val transferId = if (index == 0) batchId else "${batchId}_$index"
            // With fewer URIs than files, the extra files reuse the first URI. If sourceUris is
            // empty and files is not, first() throws NoSuchElementException.
            val uri = sourceUris.getOrNull(index) ?: sourceUris.first()
            transferStore.put(
                StoredTransfer(
                    transferId = transferId,
                    sourceUri = uri,
                    targetUserId = targetUserId,
                    targetDeviceId = targetDeviceId,
                    files = listOf(meta),
                    state = TransferState.CREATED,
                    sourceUris = listOf(uri),
                    isOutgoing = true,
                    rootId = batchId,
                    description = trimmedComment,
                    personalCloud = personalCloud,
                    initiatorDeviceId = initiatorDeviceId.orEmpty()
                )
            )
        }
        dispatchNextQueuedOffer()
        return batchId
    }

    /** Cancel an outgoing or incoming transfer identified by root or child transfer id. */
    fun cancelTransfer(transferId: String) {
        val record = transferStore.find(transferId) ?: return
        if (!record.isOutgoing) {
            cancelIncomingTransfer(record)
            return
        }
        cancelOutgoingTransfer(record)
    }

    private fun cancelOutgoingTransfer(record: StoredTransfer) {
        // A record with a blank rootId is treated as its own root.
        val rootId = record.rootId.takeIf { it.isNotBlank() } ?: record.transferId
        transferStore.all()
            .filter { it.isOutgoing && (it.transferId == rootId || it.rootId == rootId) }
            .forEach { child ->
                if (child.state != TransferState.COMPLETED) {
                    transferStore.update(child.transferId) {
                        it.copy(state = TransferState.CANCELLED, error = "Cancelled by user")
                    }
                }
                PeerTransferControl.cancel(child.transferId)
            }
        PeerTransferControl.cancel(rootId)
        // Teardown happens only when the cancelled batch is the one in flight. Otherwise only
        // stored records change and the queue moves on at once.
        val rootActive = activeOutgoing?.let { it.rootId.takeIf { id -> id.isNotBlank() } ?: it.transferId } == rootId
        if (rootActive) {
            negotiationTimeoutJob?.cancel()
            pendingChunkAcks.values.forEach { it.cancel() }
            pendingChunkAcks.clear()
            pendingChunkLengths.clear()
            pendingFileResults.values.forEach { it.cancel() }
            pendingFileResults.clear()
            cleanupTransport()
            activeOutgoing = null
            PeerTransferForegroundService.stop(context, rootId)
            scope.launch {
                delay(250)
                dispatchNextQueuedOffer()
            }
        } else {
            dispatchNextQueuedOffer()
        }
        socket?.sendTransferState(record.targetUserId, record.targetDeviceId, rootId, TransferState.CANCELLED, false)
        broadcast("transfer_interrupted", JsonObject().apply { addProperty("transfer_id", rootId) })
    }

    companion object
}
