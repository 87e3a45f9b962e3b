package com.mitetro.peer

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull

class PeerMultiTransferManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: PeerMultiTransferManager? = null

        fun getInstance(context: Context): PeerMultiTransferManager =
            instance ?: synchronized(this) {
                // Double-checked locking keeps a single instance. The application context avoids
                // holding a shorter-lived context.
                instance ?: PeerMultiTransferManager(context.applicationContext).also { instance = it }
            }
    }

    @Volatile
    private var socket: PeerWebSocketClient? = null

    private val transferStore = PeerTransferStore(context)
    private val gson = Gson()

    private val transferEngine = PeerTransferEngine(
        context = context,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    )

    // ---- Sender ----

    private suspend fun runOutgoingSend(session: OutgoingSession) {
        val manifest = session.manifest
        val files = manifest.files
        val resumeFileIndex = manifest.completedFileIndex
        // If the resume index is past the list, the first file's name is used. An empty list
        // throws here.
        val firstName = files.getOrNull(resumeFileIndex)?.name ?: files.first().name
        PeerTransferForegroundService.start(context, manifest.transferId, firstName)
        var overallCompleted = true
        var index = manifest.completedFileIndex
        while (index < files.size) {
            val file = files[index]
            // The first file reuses the transfer id and later files get an index suffix, so
            // transfer "t" file 2 is tracked as "t_2".
            val fileTransferId = if (index == 0) manifest.transferId else "${manifest.transferId}_$index"
            // Skip files that were cancelled or not accepted.
            if (transferStore.find(fileTransferId)?.state == TransferState.CANCELLED) {
                index++
                continue
            }
            val acceptedIndices = session.acceptedIndices
            if (acceptedIndices != null && index !in acceptedIndices) {
                index++
                continue
            }
            val fileStartedAt = System.currentTimeMillis()
            transferStore.update(fileTransferId) { it.copy(startedAt = it.startedAt ?: fileStartedAt) }
            // Only the file being resumed starts at the saved byte offset. Every later file starts
            // at 0.
            val fileStartBytes = if (index == manifest.completedFileIndex) manifest.completedBytes else 0L
            // This is registered before sending so a verification result has an entry to complete,
            // and the entry is awaited after sending.
            session.pendingFileResults[index] = CompletableDeferred()
            var lastEmit = System.currentTimeMillis()
            var lastPct = -1
            var lastBatchBytes = fileStartBytes
            val sent = try {
                transferEngine.sendFile(
                    Uri.parse(manifest.sourceUriFor(index)),
                    file,
                    { data, length -> session.transport?.sendData(data, length) == true },
                    { PeerTransferControl.isCancelled(fileTransferId) },
                    { idx, offset, length ->
                        // Register chunk ACK before sending chunk_meta
                        session.pendingChunkAcks[idx] = CompletableDeferred()
                        session.pendingChunkLengths[idx] = length
                        session.transport?.sendControl(gson.toJson(mapOf(
                            "type" to "chunk_meta",
                            "chunk_index" to idx,
                            "offset" to offset,
                            "length" to length
                        )))
                    },
                    { idx -> session.pendingChunkAcks[idx]?.await() == true },
                    { bytes ->
                        val percent = (100L * bytes / file.size.coerceAtLeast(1)).toInt()
                        val now = System.currentTimeMillis()
                        // Progress is emitted at most every 500 ms unless the whole percent has
                        // changed.
                        if (now - lastEmit < 500 && percent == lastPct) return@sendFile
                        val deltaMs = (now - lastEmit).coerceAtLeast(0)
                        val deltaBytes = bytes - lastBatchBytes
                        // This is the speed since the last emit. For example, 250,000 bytes over
                        // 500 ms gives 500,000 B/s.
                        val instSpeed = if (deltaMs > 0) deltaBytes * 1000 / deltaMs else 0L
                        lastEmit = now; lastPct = percent; lastBatchBytes = bytes
                        transferStore.update(fileTransferId) { t ->
                            val elapsed = (now - fileStartedAt).coerceAtLeast(0)
                            t.copy(
                                state = TransferState.TRANSFERRING,
                                bytesTransferred = bytes,
                                retryCount = 0,
                                speedBps = if (elapsed > 0) (bytes - fileStartBytes) * 1000 / elapsed else 0L,
                                minSpeedBps = if (t.minSpeedBps != 0L && instSpeed >= t.minSpeedBps) t.minSpeedBps else instSpeed,
                                maxSpeedBps = if (instSpeed > t.maxSpeedBps) instSpeed else t.maxSpeedBps
                            )
                        }
                        PeerTransferForegroundService.progress(context, manifest.transferId, percent)
                        broadcast("transfer_progress", JsonObject().apply {
                            addProperty("transfer_id", fileTransferId)
                            addProperty("progress", bytes)
                            addProperty("total", file.size)
                        })
                    },
                    fileStartBytes
                )
            } catch (e: PeerSourceUnavailableException) {
                // The source file cannot be read; fail the transfer permanently.
                failOutgoingPermanently(manifest.transferId, e.message ?: "Source file is unavailable")
                // This returns directly, so the interrupted-failure path below does not run.
                return
            }
            if (sent) {
                transferStore.update(fileTransferId) {
                    it.copy(state = TransferState.VERIFYING, bytesTransferred = file.size)
                }
                // A timeout, a false result or a missing entry all count as unverified, and that
                // stops the loop.
                val verified = withTimeoutOrNull(30_000) { session.pendingFileResults[index]?.await() == true } == true
                session.pendingFileResults.remove(index)
                if (verified) {
                    transferStore.update(fileTransferId) {
                        it.copy(state = TransferState.COMPLETED, bytesTransferred = file.size, completedAt = System.currentTimeMillis())
                    }
                    broadcast("transfer_completed", JsonObject().apply {
                        addProperty("transfer_id", fileTransferId)
                    })
                } else {
                    overallCompleted = false; break
                }
            } else {
                session.pendingFileResults.remove(index)?.cancel()
                // A cancelled file is skipped and the rest continue. Any other send failure aborts
                // the whole transfer.
                if (PeerTransferControl.isCancelled(fileTransferId)) { index++; continue }
                overallCompleted = false; break
            }
            index++
        }
        // This stays true when files were skipped as cancelled or not accepted.
        if (overallCompleted) {
            PeerTransferControl.clear(manifest.transferId)
            transferStore.update(manifest.transferId) {
                it.copy(state = TransferState.COMPLETED, completedAt = System.currentTimeMillis())
            }
            socket?.sendTransferState(
                manifest.targetUserId,
                manifest.targetDeviceId,
                manifest.transferId,
                TransferState.COMPLETED,
                true
            )
            teardownOutgoing(manifest.transferId)
            broadcast("transfer_completed", JsonObject().apply {
                addProperty("transfer_id", manifest.transferId)
            })
        } else {
            failOutgoing(manifest.transferId, "Connection interrupted")
        }
    }
}
