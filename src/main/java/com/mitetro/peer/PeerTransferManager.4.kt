package com.mitetro.peer

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PeerTransferManager private constructor(
    private val context: Context,
) {
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val transferStore = PeerTransferStore.getInstance(context)

    @Volatile
    private var socket: PeerWebSocketClient? = null
    @Volatile
    private var transport: PeerWebRtcTransport? = null
    @Volatile
    private var negotiationTimeoutJob: Job? = null
    @Volatile
    private var pendingIncoming: IncomingOffer? = null
    @Volatile
    private var incomingWriter: PeerIncomingFileWriter? = null
    @Volatile
    private var incomingDestinationRoot: Uri? = null

    /**
     * Throttle state for incoming progress. It is shared across files and not marked volatile.
     */
    private var lastIncomingProgressUpdate = 0L
    private var lastIncomingBytes = 0L
    private var lastIncomingPercent = 0

    private fun StoredTransfer.withDestination(uri: Uri, startTime: Long): StoredTransfer =
        copy(destinationUri = uri.toString(), startedAt = startedAt ?: startTime)

    private fun reportIncomingProgress(
        metadata: PeerFileMetadata,
        transferId: String,
        offer: IncomingOffer,
        startTime: Long,
        fileStartBase: Long,
        snapshotIndex: Int,
        currentBytes: Long,
    ) {
        val now = System.currentTimeMillis()
        val deltaTime = (now - lastIncomingProgressUpdate).coerceAtLeast(0)
        // Size is floored at 1 so an empty file does not divide by zero. For example, 512 of 2048
        // bytes gives 25.
        val percent = ((currentBytes * 100) / metadata.size.coerceAtLeast(1)).toInt()
        // Throttle updates: only report when enough time passed or the percentage changed.
        if (deltaTime <= 500 && percent == lastIncomingPercent) return
        // Instantaneous speed in bytes per second since the last report. For example, 100000 bytes
        // over 500 ms gives 200000. It is 0 when no time has passed.
        val instant = if (deltaTime > 0) ((currentBytes - lastIncomingBytes) * 1000 / deltaTime) else 0L
        lastIncomingProgressUpdate = now
        lastIncomingPercent = percent
        lastIncomingBytes = currentBytes
        transferStore.update(transferId) { current ->
            val minSpeed = when {
                // A stored minimum of 0 counts as unset, so the first sample seeds it.
                current.minSpeedBps == 0L -> instant
                instant < current.minSpeedBps -> instant
                else -> current.minSpeedBps
            }
            val maxSpeed = if (instant > current.maxSpeedBps) instant else current.maxSpeedBps
            // Average counts only bytes after fileStartBase, over time since startTime. For
            // example, 3000000 bytes in 1500 ms gives 2000000.
            val averageSpeed = ((now - startTime).coerceAtLeast(0))
                .takeIf { it > 0 }
                ?.let { elapsed -> ((currentBytes - fileStartBase) * 1000 / elapsed) } ?: 0L
            current.copy(
                state = TransferState.TRANSFERRING,
                transferredBytes = currentBytes,
                currentFileIndex = snapshotIndex,
                retryCount = if (current.retryCount != 0) 0 else current.retryCount,
                totalDurationMs = current.totalDurationMs + deltaTime,
                minSpeedBps = minSpeed,
                maxSpeedBps = maxSpeed,
                averageSpeedBps = averageSpeed,
            )
        }
        PeerTransferForegroundService.progress(context, offer.transferId, percent)
        broadcast("transfer_progress", JsonObject().apply {
            addProperty("transfer_id", transferId)
            addProperty("progress", currentBytes)
            addProperty("total", metadata.size)
        })
    }

    private fun finishIncomingFile(
        fileIndex: Int,
        offer: IncomingOffer,
        success: Boolean,
    ) {
        // An exception while completing counts as unverified, so the sender is told
        // verified=false.
        val result = runCatching { onIncomingFileCompleted(offer, fileIndex, success) }
        val verified = result.isSuccess && success
        transport?.sendControl(gson.toJson(mapOf("type" to "file_result", "file_index" to fileIndex, "verified" to verified)))
    }

    private fun reportIncomingFailure(offer: IncomingOffer, message: String) {
        onIncomingFailed(offer, message)
    }

    private fun sendChunkAck(index: Int) {
        transport?.sendControl(gson.toJson(mapOf("type" to "chunk_ack", "chunk_index" to index)))
    }

    private fun onIncomingFileCompleted(offer: IncomingOffer, fileIndex: Int, verified: Boolean) {
        // Callbacks for an offer that is no longer pending are ignored.
        if (pendingIncoming?.transferId != offer.transferId) return
        if (!verified) {
            onIncomingFailed(offer, "Hash mismatch")
            return
        }
        // The first file shares the transfer's own id. Later files use "<transferId>_<index>", so
        // file 2 of "abc" is "abc_2".
        val completedId = if (fileIndex == 0) offer.transferId else "${offer.transferId}_$fileIndex"
        transferStore.update(completedId) {
            it.copy(
                state = TransferState.COMPLETED,
                updatedAt = System.currentTimeMillis(),
                transferredBytes = offer.files[fileIndex].size,
            )
        }
        broadcast("transfer_completed", JsonObject().apply { addProperty("transfer_id", completedId) })
        if (fileIndex < offer.files.lastIndex) {
            val nextId = "${offer.transferId}_${fileIndex + 1}"
            val nextStored = transferStore.find(nextId)
            // Files the user cancelled are skipped and treated as done.
            if (nextStored?.state == TransferState.CANCELLED) {
                // Runs of cancelled files recurse until a file needing data is found. A cancelled
                // last file ends on the final completion path.
                onIncomingFileCompleted(offer, fileIndex + 1, true)
            } else {
                startIncomingFile(offer, fileIndex + 1, 0)
            }
            return
        }
        negotiationTimeoutJob?.cancel()
        val now = System.currentTimeMillis()
        transferStore.update(offer.transferId) {
            it.copy(
                state = TransferState.COMPLETED,
                updatedAt = now,
                error = null,
                currentFileIndex = offer.files.size,
            )
        }
        socket?.sendTransferState(offer.senderUserId, offer.senderDeviceId, offer.transferId, TransferState.COMPLETED, true)
        PeerTransferForegroundService.stop(context, offer.transferId)
        PeerSounds.play(context, PeerSounds.Event.TRANSFER_COMPLETED)
        // Cleared before the delayed check below, which needs pendingIncoming to be null to tear
        // down.
        pendingIncoming = null
        incomingWriter = null
        incomingDestinationRoot = null
        PeerTransferEngineSelector.releaseIncomingOffer(offer.transferId)
        broadcast("transfer_completed", JsonObject().apply { addProperty("transfer_id", offer.transferId) })
        // Captured so the delayed check can tell whether a new transfer replaced the transport.
        val finishedTransport = transport
        // Tear down the transport after a short delay unless another transfer has taken it over.
        scope.launch {
            delay(750)
            if (transport === finishedTransport && pendingIncoming == null) {
                cleanupTransport()
                dispatchNextQueuedOffer()
            }
        }
    }

    private fun onIncomingFailed(offer: IncomingOffer, message: String) {
        // Late failures for an offer that is no longer pending are dropped.
        if (pendingIncoming?.transferId != offer.transferId) return
        IncomingTransferActivity.cancelOfferNotification(context, offer.transferId)
        negotiationTimeoutJob?.cancel()
        // Marks the root and every per-file record of this offer as failed. Files already
        // completed or cancelled keep their state.
        transferStore.all()
            .filter { it.transferId == offer.transferId || it.rootId == offer.transferId }
            .forEach { stored ->
                if (stored.state != TransferState.COMPLETED && stored.state != TransferState.CANCELLED) {
                    transferStore.update(stored.transferId) { snap -> snap.copy(state = TransferState.FAILED, error = message) }
                }
            }
        socket?.sendTransferState(offer.senderUserId, offer.senderDeviceId, offer.transferId, TransferState.FAILED, false)
        PeerTransferForegroundService.stop(context, offer.transferId)
        pendingIncoming = null
        incomingWriter = null
        incomingDestinationRoot = null
        PeerTransferEngineSelector.releaseIncomingOffer(offer.transferId)
        cleanupTransport()
        playAlertSound()
        broadcast("transfer_failed", JsonObject().apply { addProperty("transfer_id", offer.transferId); addProperty("error", message) })
    }

    private fun resolveIncomingFileUri(root: Uri, file: PeerFileMetadata): Uri {
        var parent = DocumentFile.fromTreeUri(context, root) ?: error("Cannot open destination folder")
        file.relative_path?.split('/')?.filter { it.isNotBlank() }?.forEach { segment ->
            val existing = parent.findFile(segment)
            // A same-named entry that is not a folder is not reused, and a folder is created
            // instead.
            parent = if (existing != null && existing.isDirectory) existing else parent.createDirectory(segment)
                ?: error("Cannot create folder $segment")
        }
        // A file already present with this name is reused rather than created again.
        val uri = parent.findFile(file.name)?.uri
            ?: parent.createFile(file.mime.ifBlank { "application/octet-stream" }, file.name)?.uri
            ?: error("Cannot create file ${file.name}")
        return uri
    }

    companion object {
        @Volatile
        private var instance: PeerTransferManager? = null

        fun getInstance(context: Context): PeerTransferManager =
            instance ?: synchronized(this) {
                // Double-checked creation yields one instance. The application context is held,
                // not the caller's.
                instance ?: PeerTransferManager(context.applicationContext).also { instance = it }
            }
    }
}
