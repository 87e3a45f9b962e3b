package com.mitetro.peer

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PeerMultiTransferManager private constructor(private val context: Context) {

    companion object {
        private val RETRY_BACKOFF_MS = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000, 30_000, 60_000)

        @Volatile
        private var instance: PeerMultiTransferManager? = null

        fun getInstance(context: Context): PeerMultiTransferManager {
            return instance ?: synchronized(this) {
                instance ?: PeerMultiTransferManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private lateinit var scope: CoroutineScope
    private val gson = Gson()
    private lateinit var transferStore: PeerTransferStore
    @Volatile
    private var socket: PeerWebSocketClient? = null
    private val outgoing = ConcurrentHashMap<String, OutgoingSession>()
    private val incoming = ConcurrentHashMap<String, IncomingSession>()

    private fun failOutgoing(parentTransferId: String, error: String?) {
        // Only a session that is still registered is failed. After teardown removes it, a second
        // failure report returns here, so retryCount is not raised twice and no second retry is
        // scheduled.
        if (!outgoing.containsKey(parentTransferId)) return
        val cancelled = PeerTransferControl.isCancelled(parentTransferId)
        // The attempt number comes from the parent row, and the same value is written to every
        // child row.
        val attempt = (transferStore.find(parentTransferId)?.retryCount ?: 0) + 1
        // A cancelled transfer ends as CANCELLED with no error and is never retried. Any other
        // failure waits for the network and is retried.
        val finalState = if (cancelled) TransferState.CANCELLED else TransferState.WAITING_NETWORK
        val finalError = if (cancelled) null else error
        transferStore.all().filter { it.transferId == parentTransferId || it.rootId == parentTransferId }.forEach { row ->
            if (row.state != TransferState.COMPLETED && row.state != TransferState.CANCELLED) {
                transferStore.update(row.transferId) {
                    it.copy(state = finalState, error = finalError, retryCount = attempt)
                }
            }
        }
        // The cancel flag is cleared only after it has been read above.
        PeerTransferControl.clear(parentTransferId)
        teardownOutgoing(parentTransferId)
        broadcast("transfer_interrupted", JsonObject().apply {
            addProperty("transfer_id", parentTransferId)
            addProperty("error", finalError)
        })
        if (!cancelled) {
            playAlertSound()
            // Backoff grows with the attempt number. Attempt 1 waits 1000 ms, attempt 3 waits 4000
            // ms, and attempt 8 or later falls back to 60000 ms.
            val delayMs = RETRY_BACKOFF_MS.getOrElse(attempt - 1) { 60_000L }
            scope.launch {
                delay(delayMs)
                retryTransfer(parentTransferId)
            }
        }
    }

    private fun teardownOutgoing(parentTransferId: String) {
        val session = outgoing.remove(parentTransferId) ?: return
        session.negotiationTimeoutJob?.cancel()
        session.pendingChunkAcks.values.forEach { it.cancel() }
        session.pendingFileResults.values.forEach { it.cancel() }
        session.transport?.close()
        PeerTransferForegroundService.stop(context, parentTransferId)
    }

    private fun failOutgoingPermanently(parentTransferId: String, error: String?) {
        // The session is read before teardown removes it, because its manifest addresses the
        // FAILED notice to the target.
        val session = outgoing[parentTransferId]
        PeerTransferControl.clear(parentTransferId)
        transferStore.all().filter { it.transferId == parentTransferId || it.rootId == parentTransferId }.forEach { row ->
            if (row.state != TransferState.COMPLETED && row.state != TransferState.CANCELLED) {
                transferStore.update(row.transferId) {
                    it.copy(state = TransferState.FAILED, error = error)
                }
            }
        }
        if (session != null) {
            socket?.sendTransferState(
                session.manifest.targetUserId,
                session.manifest.targetDeviceId,
                parentTransferId,
                TransferState.FAILED,
                false
            )
        }
        teardownOutgoing(parentTransferId)
        broadcast("transfer_failed", JsonObject().apply {
            addProperty("transfer_id", parentTransferId)
            addProperty("error", error)
        })
    }

    fun cancelOutgoing(rootId: String) {
        // The session is captured before teardown so the peer can still be told about the cancel.
        val session = outgoing[rootId]
        PeerTransferControl.cancel(rootId)
        transferStore.all().filter { it.isOutgoing && (it.transferId == rootId || it.rootId == rootId) }.forEach { row ->
            if (row.state != TransferState.COMPLETED) {
                transferStore.update(row.transferId) {
                    it.copy(
                        state = TransferState.CANCELLED,
                        error = "Cancelled by user"
                    )
                }
            }
            PeerTransferControl.cancel(row.transferId)
        }
        if (session != null) {
            socket?.sendTransferState(
                session.manifest.targetUserId,
                session.manifest.targetDeviceId,
                rootId,
                TransferState.CANCELLED,
                false
            )
            teardownOutgoing(rootId)
        }
        broadcast("transfer_interrupted", JsonObject().apply {
            addProperty("transfer_id", rootId)
        })
    }

    internal fun onIncomingTransfer(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val senderUserId = payload.lng("sender_user_id") ?: return
        val fileArray = payload.getAsJsonArray("files") ?: return
        val files = fileArray.map { element: JsonElement ->
            gson.fromJson(element, PeerFileMetadata::class.java)
        }
        if (files.isEmpty()) return
        val existingChildren = transferStore.all().filter {
            !it.isOutgoing && (it.transferId == transferId || it.rootId == transferId)
        }
        // A repeated offer whose children cover every file and are all finished is answered with
        // COMPLETED, with no prompt and no new session.
        if (existingChildren.size >= files.size && existingChildren.all { it.state == TransferState.COMPLETED || it.state == TransferState.CANCELLED }) {
            socket?.sendTransferState(senderUserId, payload.str("sender_device_id"), transferId, TransferState.COMPLETED, true)
            return
        }
        // A malformed personal_cloud object gives a null tag instead of rejecting the offer.
        val cloud = runCatching {
            payload.getAsJsonObject("personal_cloud")?.let {
                gson.fromJson(it, PersonalCloudTag::class.java)
            }
        }.getOrNull()
        val offer = IncomingOffer(
            transferId,
            senderUserId,
            payload.str("sender_device_id"),
            files,
            payload.str("comment")?.takeIf { it.isNotBlank() },
            cloud,
            payload.str("source_device_id"),
            payload.str("initiator_device_id")
        )
        // This replaces any earlier session stored under the same transfer id.
        incoming[transferId] = IncomingSession(offer)
        // If an unfinished child already has a stored URI, resume directly from the
        // lowest unfinished file index without prompting.
        val resumable = existingChildren
            .filter { it.state != TransferState.COMPLETED && it.state != TransferState.CANCELLED }
            .minByOrNull { fileIndex(it.transferId, transferId) }
        if (resumable != null && resumable.sourceUri.isNotBlank()) {
            // The index is clamped so that files[decidedIndex] stays in range.
            val decidedIndex = fileIndex(resumable.transferId, transferId).coerceIn(0, files.lastIndex)
            val activeChildren = existingChildren.filter { it.state != TransferState.CANCELLED }
            // Cancelled children and indices outside the offered file list are left out of the
            // selection.
            val selectedIndices = activeChildren
                .mapNotNull { fileIndex(it.transferId, transferId).takeIf { idx -> idx in files.indices } }
                .toSet()
            val existingLength = existingFileLength(resumable.destinationUri)
            // Resume from the smaller of the stored checkpoint and the bytes already on disk,
            // capped at the file size. For example, a checkpoint of 5000, 4000 bytes on disk and a
            // 10000-byte file give 4000. If the existing length is negative, the file restarts
            // from 0.
            val resumeBytes = minOf(
                if (existingLength >= 0L) {
                    val checkpoint = resumable.completedBytes.coerceAtLeast(0L)
                    minOf(checkpoint, existingLength)
                } else 0L,
                files[decidedIndex].size
            )
            scope.launch {
                delay(300)
                acceptIncoming(transferId, Uri.parse(resumable.sourceUri), selectedIndices, resumeBytes, decidedIndex)
            }
            return
        }
        // Prompt only when no destination is auto-accepted and this offer's UI has not been claimed yet.
        if (!autoAcceptDestination(offer) && PeerTransferEngineSelector.claimIncomingOfferUi(transferId)) {
            IncomingTransferActivity.postOfferNotification(
                context,
                transferId,
                senderUserId,
                offer.senderDeviceId,
                offer.files.size,
                true
            )
            val senderDeviceId = offer.senderDeviceId
            val intent = Intent(context, IncomingTransferActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("transfer_id", transferId)
                putExtra("sender_user_id", senderUserId)
                putExtra("sender_device_id", senderDeviceId)
                putExtra("use_multi_transfer", true)
            }
            // A failure to start the activity is ignored. The notification posted above remains.
            runCatching { context.startActivity(intent) }
        }
    }

}
