package com.mitetro.peer

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PeerMultiTransferManager private constructor(private val context: Context) {

    /**
     * SupervisorJob keeps one failing launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val transferStore = PeerTransferStore(context)
    private val gson = Gson()
    private val incoming = ConcurrentHashMap<String, IncomingSession>()

    companion object {
        @Volatile private var instance: PeerMultiTransferManager? = null
        fun getInstance(context: Context): PeerMultiTransferManager {
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton holds no activity.
                instance ?: PeerMultiTransferManager(context.applicationContext).also { instance = it }
            }
        }
    }

    @Volatile private var _socket: PeerWebSocketClient? = null
    var socket: PeerWebSocketClient?
        get() = _socket
        set(value) { _socket = value }

    // Throttled progress report: at most every 500 ms unless the percentage changes.
    private fun reportProgress(
        metadata: PeerFileMetadata,
        session: IncomingSession,
        transferId: String,
        offer: IncomingOffer,
        startedAt: Long,
        resumeFromBytes: Long,
        bytesReceived: Long,
    ) {
        // Dividing by at least 1 keeps a zero-size file from throwing. For example, 512 of 2048
        // bytes gives 25.
        val pct = (bytesReceived * 100 / metadata.size.coerceAtLeast(1)).toInt()

        val now = System.currentTimeMillis()
        // A report goes out when 500 ms have passed or the whole percentage has changed, so small
        // chunks do not flood the store and broadcasts.
        if (now - session.lastProgressAt >= 500 || pct != session.lastProgressPercent) {
            val dtMs = (now - session.lastProgressAt).coerceAtLeast(0)
            val dBytes = bytesReceived - session.lastProgressBytes
            // Instantaneous speed in bytes per second since the last report. For example, 262144
            // bytes in 250 ms gives 1048576.
            val speed = if (dtMs > 0) (dBytes * 1000 / dtMs) else 0L
            session.lastProgressAt = now
            session.lastProgressPercent = pct
            session.lastProgressBytes = bytesReceived

            // A stored minimum of 0 counts as unset, so the first sample becomes the minimum. Any
            // report also resets retryCount to 0.
            transferStore.update(transferId) { t ->
                val minS = if (t.minSpeedBps != 0L && speed >= t.minSpeedBps) t.minSpeedBps else speed
                val maxS = if (speed > t.maxSpeedBps) speed else t.maxSpeedBps

                // The average counts only bytes received since startedAt, so resumed bytes do not
                // inflate it. For example, resuming at 1000000 and reaching 3000000 after 2000 ms
                // gives 1000000 B/s.
                val currentElapsed = (now - startedAt).coerceAtLeast(0)
                val currentSentDelta = bytesReceived - resumeFromBytes
                val currentSpeed = if (currentElapsed > 0) (currentSentDelta * 1000 / currentElapsed) else 0L
                t.copy(
                    state = TransferState.TRANSFERRING,
                    progress = bytesReceived,
                    retryCount = if (t.retryCount != 0) 0 else t.retryCount,
                    minSpeedBps = minS,
                    maxSpeedBps = maxS,
                    avgSpeedBps = currentSpeed,
                )
            }
            PeerTransferForegroundService.progress(context, offer.transferId, pct)
            broadcast("transfer_progress", JsonObject().apply {
                addProperty("transfer_id", transferId)
                addProperty("progress", bytesReceived)
                addProperty("total", metadata.size)
            })
        }
    }

    private fun onFileFinished(session: IncomingSession, fileIndex: Int, ok: Boolean, unused: String) {
        // A throw while completing counts as unverified. The sender always gets a file_result,
        // even when the session is already gone.
        val verified = runCatching { onIncomingFileCompleted(session, fileIndex, ok) }.isSuccess && ok
        session.transport?.sendControl(
            gson.toJson(mapOf("type" to "file_result", "file_index" to fileIndex, "verified" to verified)),
        )
    }

    private fun onIncomingError(offer: IncomingOffer, error: String) {
        failIncoming(offer.transferId, error)
    }

    private fun onChunkDone(session: IncomingSession, seq: Int) {
        session.transport?.sendControl(gson.toJson(mapOf("type" to "chunk_ack", "chunk_index" to seq)))
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun onIncomingFileCompleted(session: IncomingSession, fileIndex: Int, verified: Boolean) {
        val offer = session.offer
        // A session that has already been failed or cancelled is no longer in the map, so late
        // callbacks do nothing.
        if (!incoming.containsKey(offer.transferId)) return
        if (!verified) {
            failIncoming(offer.transferId, "Hash mismatch")
            return
        }
        // File 0 keeps the root id and later files are suffixed, so file 2 of "abc" is "abc_2".
        val id = if (fileIndex == 0) offer.transferId else "${offer.transferId}_$fileIndex"
        transferStore.update(id) { t ->
            t.copy(
                state = TransferState.COMPLETED,
                progress = offer.files[fileIndex].size,
                endTime = System.currentTimeMillis(),
            )
        }
        broadcast("transfer_completed", JsonObject().apply { addProperty("transfer_id", id) })
        if (fileIndex < offer.files.lastIndex) {
            val nextId = "${offer.transferId}_${fileIndex + 1}"
            val next = transferStore.find(nextId)
            // A next file already cancelled is passed through as completed at full size, and the
            // walk continues to the file after it. Recursion is bounded by the file count.
            if (next?.state == TransferState.CANCELLED) {
                onIncomingFileCompleted(session, fileIndex + 1, true)
                return
            }
            startIncomingFile(session, fileIndex + 1, 0L)
            return
        }

        // Whole session finished.
        session.negotiationTimeoutJob?.cancel()
        transferStore.update(offer.transferId) { t ->
            t.copy(
                state = TransferState.COMPLETED,
                errorMessage = null,
                receivedFiles = offer.files.size,
                endTime = System.currentTimeMillis(),
            )
        }

        // Notify sender that receiver side is done (up-to-date).
        socket?.sendTransferState(
            targetUserId = offer.senderUserId,
            targetDeviceId = offer.senderDeviceId,
            transferId = offer.transferId,
            status = TransferState.COMPLETED,
            receiverUpToDate = true,
        )

        PeerTransferForegroundService.stop(context, offer.transferId)
        broadcast("transfer_completed", JsonObject().apply { addProperty("transfer_id", offer.transferId) })
        // Removal comes after the final store update, so a later failIncoming or cancelIncoming
        // finds no session.
        incoming.remove(offer.transferId)
        PeerTransferEngineSelector.releaseIncomingOffer(offer.transferId)
        // The transport is captured before launching because the session is already out of the
        // map.
        val transport = session.transport
        scope.launch { transport?.onCompletionSettled() }
    }

    fun failIncoming(transferId: String, error: String) {
        // remove first so in-flight callbacks become no-ops (duplicate guard)
        val session = incoming.remove(transferId) ?: return
        IncomingTransferActivity.cancelOfferNotification(context, transferId)
        val offer = session.offer
        // Child entries are matched by rootId. Completed or cancelled files keep their state.
        transferStore.all()
            .filter { it.transferId == transferId || it.rootId == transferId }
            .forEach { t ->
                if (t.state != TransferState.COMPLETED && t.state != TransferState.CANCELLED) {
                    transferStore.update(t.transferId) { it.copy(state = TransferState.FAILED, errorMessage = error) }
                }
            }
        // A failed state send must not stop the local cleanup below.
        runCatching {
            socket?.sendTransferState(
                targetUserId = offer.senderUserId,
                targetDeviceId = offer.senderDeviceId,
                transferId = transferId,
                status = TransferState.FAILED,
                receiverUpToDate = false,
            )
        }

        session.negotiationTimeoutJob?.cancel()
        session.writer?.cancel()
        session.transport?.close()
        PeerTransferForegroundService.stop(context, transferId)
        PeerTransferEngineSelector.releaseIncomingOffer(transferId)
        playAlertSound()
        broadcast("transfer_failed", JsonObject().apply {
            addProperty("transfer_id", transferId)
            addProperty("error", error)
        })
    }

    fun cancelIncoming(transferId: String) {
        // Store entries and the engine selector are still released when no live session exists.
        val session = incoming.remove(transferId)
        IncomingTransferActivity.cancelOfferNotification(context, transferId)
        
        transferStore.all()
            .filter { !it.isOutgoing && (it.transferId == transferId || it.rootId == transferId) }
            .forEach { t ->
                if (t.state != TransferState.COMPLETED) {
                    transferStore.update(t.transferId) { it.copy(state = TransferState.CANCELLED, errorMessage = "Cancelled by user") }
                }
            }

        if (session != null) {
            session.negotiationTimeoutJob?.cancel()
            session.writer?.cancel()
            session.transport?.close()
            PeerTransferForegroundService.stop(context, transferId)
            socket?.sendTransferState(
                targetUserId = session.offer.senderUserId,
                targetDeviceId = session.offer.senderDeviceId,
                transferId = transferId,
                status = TransferState.CANCELLED,
                receiverUpToDate = false,
            )
        }
        PeerTransferEngineSelector.releaseIncomingOffer(transferId)
        broadcast("transfer_interrupted", JsonObject().apply { addProperty("transfer_id", transferId) })
    }

    private fun resolveIncomingFileUri(rootUri: Uri, file: PeerFileMetadata): Uri {
        var parent: DocumentFile = DocumentFile.fromTreeUri(context, rootUri)
            ?: error("Cannot open destination folder")
        // If the file belongs to a folder structure, honor it inside the selected dest.
        val rel = file.relative_path
        if (!rel.isNullOrBlank()) {
            // Blank segments are dropped, so "a//b/" yields a, then b.
            val segs = rel.split("/").filter { it.isNotBlank() }
            for (seg in segs) {
                // A same-named entry that is not a directory causes a new directory to be created.
                parent = parent.findFile(seg)?.takeIf { it.isDirectory }
                    ?: parent.createDirectory(seg)
                    ?: error("Cannot create folder $seg")
            }
        }
        // An existing file with this name is reused rather than a second one being created.
        val existing = parent.findFile(file.name)
        if (existing != null) return existing.uri
        return parent.createFile(file.mime.ifBlank { "application/octet-stream" }, file.name)?.uri
            ?: error("Cannot create file ${file.name}")
    }
}
