package com.mitetro.peer

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PeerTransferManager(
    internal val context: Context,
    internal val scope: CoroutineScope,
    private val api: PeerApiClient,
    private val sessions: PeerSessionStore,
    internal val transferStore: PeerTransferStore
) {
    @Volatile
    internal var transport: PeerWebRtcTransport? = null

    @Volatile
    internal var activeOutgoing: StoredTransfer? = null

    @Volatile
    internal var pendingIncoming: IncomingOffer? = null

    /** Indices into the outgoing batch that the receiver actually accepted, or null
     * if all were accepted. */
    @Volatile
    internal var outgoingAcceptedIndices: Set<Int>? = null

    @Volatile
    private var iceServers: List<PeerIceServer> = emptyList()

    @Volatile
    internal var iceServersFetchedAt: Long = 0L

    /**
     * Receivers overwrite this, clamped to 512..16384; for example 65536 becomes 16384 and 100
     * becomes 512.
     */
    @Volatile
    internal var outgoingFramePayloadSize: Int = 16 * 1024

    @Synchronized
    internal fun onTransferAccepted(payload: JsonObject) {
        val transferId = payload.str("transfer_id")
        Log.i("PeerTransferManager", "Transfer accepted by receiver: $transferId")
        val outgoing = activeOutgoing
        if (outgoing == null) {
            Log.w("PeerTransferManager", "Dropping transfer_accept for $transferId: no active outgoing transfer")
            return
        }
        val activeRootId = outgoing.rootId.ifBlank { outgoing.transferId }
        // The receiver may answer with the file's own id or the batch root id, so either one
        // matches.
        if (transferId != outgoing.transferId && transferId != activeRootId) {
            Log.w("PeerTransferManager", "Dropping transfer_accept for $transferId: active transfer is ${outgoing.transferId}/$activeRootId")
            return
        }
        // A transport already set and a NEGOTIATING state mean an earlier accept has started
        // WebRTC, so a repeated accept is dropped here rather than opening a second offer.
        if (transport != null && outgoing.state == TransferState.NEGOTIATING) {
            Log.i("PeerTransferManager", "Ignoring duplicate transfer_accept for $transferId: already negotiating")
            return
        }
        val senderUserId = payload.lng("sender_user_id") ?: return
        val senderDeviceId = payload.str("sender_device_id") ?: outgoing.targetDeviceId
        val resumeBytes = payload.lng("resume_from_bytes") ?: 0L
        val resumeFileIndex = payload.int32("resume_file_index") ?: 0

        // Cancelled records are filtered out first, so accepted_indices and the resume index count
        // positions in this filtered list, not in the whole stored batch.
        val fileRecords = batchForRoot(transferStore.all(), activeRootId).filter {
            it.isOutgoing && it.state != TransferState.CANCELLED
        }
        if (fileRecords.isEmpty()) {
            Log.w("PeerTransferManager", "Dropping transfer_accept for $activeRootId: manifest is empty")
            return
        }
        // Work out which file and byte offset to resume from.
        val pos = TransferQueuePolicy.resumePosition(resumeFileIndex, resumeBytes, fileRecords)
        val resumeFromIndex = pos.fileIndex
        val resumeFromBytes = pos.bytes
        // Per-file selection from the accept. A missing accepted_indices means
        // "everything accepted".
        val acceptedJson = payload.getAsJsonArray("accepted_indices")
        // Null entries and indices outside the batch are dropped. An empty array gives an empty
        // set, which marks every file as declined.
        outgoingAcceptedIndices = acceptedJson?.mapNotNull { el ->
            if (el.isJsonNull) null else el.asInt
        }?.filter { it in fileRecords.indices }?.toSet()

        outgoingAcceptedIndices?.let { accepted ->
            Log.i("PeerTransferManager", "Receiver accepted files $accepted of ${fileRecords.size} for $activeRootId")
        }

        // Use the receiver's advertised frame payload, clamped into 512..16 KB;
        // 16 KB if it advertised none.
        outgoingFramePayloadSize = (payload.int32("max_frame_payload") ?: 16 * 1024)
            .coerceIn(512, 16 * 1024)
        Log.i("PeerTransferManager", "Receiver frame payload cap for $activeRootId: $outgoingFramePayloadSize bytes")

        // Update sibling records: skipped → CANCELLED; prior files below resume point →
        // COMPLETED; the resume file and the rest → NEGOTIATING, the resume file starting
        // at its resume offset.
        fileRecords.forEachIndexed { idx, rec ->
            val skipped = outgoingAcceptedIndices?.contains(idx)?.not() ?: false
            // The skip test comes first, so a declined file stays CANCELLED even when it lies
            // before the resume point.
            val newState = when {
                skipped -> TransferState.CANCELLED
                idx < resumeFromIndex -> TransferState.COMPLETED
                else -> TransferState.NEGOTIATING
            }
            transferStore.update(rec.transferId) { r ->
                r.copy(
                    state = newState,
                    cumulativeOffset = when {
                        // Each earlier file is marked fully sent at the size of its record's first
                        // file.
                        idx < resumeFromIndex -> r.files.first().size
                        idx == resumeFromIndex -> resumeFromBytes
                        else -> 0L
                    },
                    error = if (skipped) "declined_by_receiver" else r.error,
                    completedAt = if (idx < resumeFromIndex) System.currentTimeMillis() else r.completedAt
                )
            }
        }

        // The batch's root record carries the merged transfer; fall back to the active one.
        val rootRecord = fileRecords.firstOrNull { it.transferId == activeRootId } ?: outgoing
        // Files and source URIs are flattened in batch order, so a file index keeps the same
        // meaning on the merged record. A record with no sourceUris contributes its single
        // sourceUri.
        activeOutgoing = rootRecord.copy(
            transferId = activeRootId,
            rootId = activeRootId,
            targetDeviceId = senderDeviceId,
            recipientUserId = senderUserId,
            state = TransferState.NEGOTIATING,
            cumulativeOffset = resumeFromBytes,
            files = fileRecords.flatMap { it.files },
            sourceUris = fileRecords.flatMap { r -> r.sourceUris.ifEmpty { listOf(r.sourceUri) } },
            rootFileIndex = resumeFromIndex
        )

        startOutgoingWebRtc(activeOutgoing!!)
    }

    internal fun onTransferRejected(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val outgoing = activeOutgoing
        // A blank rootId falls back to transferId, so this compares the rejected id against the
        // active batch root.
        val isActive = outgoing?.rootId?.ifBlank { outgoing.transferId } == transferId
        Log.i("PeerTransferManager", "onTransferRejected($transferId): isActive=$isActive activeOutgoing=${outgoing?.transferId}")
        // Cancel every sibling file that is not already COMPLETED.
        val fileRecords = batchForRoot(transferStore.all(), transferId)
        for (rec in fileRecords) {
            // Files already delivered keep their COMPLETED state.
            if (rec.state == TransferState.COMPLETED) continue
            transferStore.update(rec.transferId) { r ->
                r.copy(
                    state = TransferState.CANCELLED,
                    error = "declined_by_receiver"
                )
            }
        }
        if (isActive) {
            activeOutgoing = null
            cleanupTransport()
        }
        PeerTransferForegroundService.stop(context, transferId)
        broadcast("transfer_rejected", payload)
        dispatchNextQueuedOffer()
    }

    internal fun onDeviceOffline(payload: JsonObject) {
        val outgoing = activeOutgoing ?: return
        if (payload.str("target_device_id") == outgoing.targetDeviceId) {
            // The WAITING_DEVICE state is persisted before the slot is cleared, so the next queued
            // offer can start while this one stays stored.
            activeOutgoing = outgoing.copy(
                state = TransferState.WAITING_DEVICE,
                error = null
            )
            transferStore.put(activeOutgoing!!)
            activeOutgoing = null
            PeerTransferForegroundService.stop(context, outgoing.transferId)
            dispatchNextQueuedOffer()
            ensureAutoRetry()
        }
    }

    private fun startOutgoingWebRtc(transfer: StoredTransfer) {
        scope.launch {
            // A transport with no pending incoming offer is an orphan; reclaim it.
            if (transport != null && pendingIncoming == null) {
                Log.w("PeerTransferManager", "Reclaiming orphaned transport before outgoing WebRTC for ${transfer.transferId}")
                cleanupTransport()
            }
            // Waits up to 20 × 500 ms = 10 s for the transport to free up.
            var tries = 0
            while (isTransportBusy() && tries < 20) {
                delay(500)
                tries++
            }
            if (isTransportBusy()) {
                Log.w("PeerTransferManager", "Giving up starting outgoing WebRTC for ${transfer.transferId}: transport stayed busy.")
                cleanupTransport()
                handleTransferInterrupted(transfer)
                return@launch
            }
            // ICE servers are resolved on every start, and the fetch time is recorded with them.
            iceServers = PeerIceServerResolver.resolve(context, api, sessions)
            iceServersFetchedAt = System.currentTimeMillis()
            val newTransport = createTransport()
            newTransport.createOffer(iceServers)
            // The timeout is armed only after the offer has been created.
            scheduleNegotiationTimeout(transfer.transferId)
        }
    }

}
