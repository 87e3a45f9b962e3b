package com.mitetro.peer

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PeerMultiTransferManager private constructor(private val context: Context) {

    companion object {
        fun getInstance(context: Context): PeerMultiTransferManager =
            instance ?: synchronized(this) {
                instance ?: PeerMultiTransferManager(context.applicationContext).also { instance = it }
            }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile var socket: PeerWebSocketClient? = null
    private val transferStore = PeerTransferStore.getInstance(context)
    internal val incoming = ConcurrentHashMap<String, IncomingSession>()

    // Takes PersonalCloud-tagged offers; returns true when it handled the offer.
    private var personalCloudIncomingInterceptor:
        ((IncomingOffer) -> Boolean)? = null

    /**
     * Accept an incoming offer without asking when auto_accept_trusted is on
     * AND the sender has the auto-receive toggle enabled AND the device has a
     * valid default receive folder + enough free space. PersonalCloud-tagged
     * offers are handed to the registered interceptor instead. Returns true
     * iff the offer was taken.
     */
    private fun autoAcceptDestination(offer: IncomingOffer): Boolean {
        // PersonalCloud offers skip the auto-accept settings. Without an interceptor they are not
        // taken.
        if (offer.personalCloud != null) {
            val interceptor = personalCloudIncomingInterceptor
                ?: run {
                    Log.w(
                        "PeerMultiTransferMgr",
                        "PersonalCloud-tagged offer ${offer.transferId} but no interceptor registered.",
                    )
                    return false
                }
            return interceptor(offer)
        }
        // A missing or blank sender is never auto-accepted.
        val sender = offer.senderDeviceId?.takeIf { it.isNotBlank() } ?: return false
        if (!context.getSharedPreferences("peer_settings", Context.MODE_PRIVATE)
                .getBoolean("auto_accept_trusted", false)) return false
        if (!cachedAutoReceive(sender)) return false
        val folderUri = context.getSharedPreferences("peer_settings", Context.MODE_PRIVATE)
            .getString("default_receive_folder_uri", null) ?: return false
        val destination = runCatching { Uri.parse(folderUri) }.getOrNull() ?: return false
        val totalBytes = offer.files.sumOf { it.size }
        val freeBytes = PeerStorageSpace.freeBytes(context, destination)
        // A negative free-space value counts as unknown and does not block; only a known shortfall
        // does. For example, 500 free bytes against a 1000-byte offer declines, while -1 goes
        // ahead.
        if (freeBytes in 0..<totalBytes) return false
        // The accept runs later on the scope, so true is returned before acceptIncoming starts.
        scope.launch {
            delay(300L)
            acceptIncoming(offer.transferId, destination, offer.files.indices.toSet())
        }
        return true
    }

    private fun fileIndex(id: String, root: String): Int = id.removePrefix(root).removePrefix("_").toIntOrNull() ?: 0
    /**
     * Returns -1 for a blank URI, an unreadable file or an unknown length.
     */
    private fun existingFileLength(uriText: String): Long = uriText.takeIf { it.isNotBlank() }?.let { text ->
        runCatching { context.contentResolver.openAssetFileDescriptor(Uri.parse(text), "r")?.use { it.length } ?: -1L }.getOrDefault(-1L)
    } ?: -1L

    fun acceptIncoming(
        transferId: String,
        destination: Uri,
        selectedIndices: Set<Int>,
        resumeFromBytes: Long = 0L,
        resumeFileIndex: Int = 0,
    ) {
        val session = incoming[transferId] ?: return
        IncomingTransferActivity.cancelOfferNotification(context, transferId)
        val offer = session.offer
        session.destinationRoot = destination
        offer.files.forEachIndexed { index, file ->
            val selected = index in selectedIndices
            // The first file keeps the bare transfer id and later files get "_<index>". fileIndex
            // reverses this: "abc_2" gives 2, and "abc" falls back to 0.
            val id = if (index != 0) "${offer.transferId}_$index" else offer.transferId
            // Files already completed are left as they are, so accepting again does not reset
            // them.
            if (transferStore.find(id)?.state == TransferState.COMPLETED) return@forEachIndexed
            // Unselected files are stored as cancelled with "declined_locally". Files before the
            // resume index count as complete at full size. The resume file starts at
            // resumeFromBytes, and later files wait.
            transferStore.put(StoredTransfer(id, destination.toString(), senderUserId = offer.senderUserId, senderDeviceId = offer.senderDeviceId.orEmpty(), files = listOf(file), state = when {
                !selected -> TransferState.CANCELLED
                index < resumeFileIndex -> TransferState.COMPLETED
                index == resumeFileIndex -> TransferState.TRANSFERRING
                else -> TransferState.WAITING_NETWORK
            }, bytesTransferred = when {
                index < resumeFileIndex -> file.size
                index == resumeFileIndex -> resumeFromBytes
                else -> 0L
            }, parentTransferId = offer.transferId, comment = offer.comment, errorMessage = if (!selected) "declined_locally" else null, completedAt = if (index < resumeFileIndex) System.currentTimeMillis() else null))
        }
        // This picks the first selected file at or after the resume index. If there is none, the
        // whole offer is rejected and the session is dropped.
        val startIndex = (resumeFileIndex until offer.files.size).firstOrNull { it in selectedIndices }
        if (startIndex == null) {
            socket?.sendTransferResponse("transfer_reject", offer.senderUserId, offer.senderDeviceId, offer.transferId)
            incoming.remove(transferId)
            return
        }
        // The resume offset applies only when the resume file itself is selected. With
        // resumeFileIndex 2 unselected and 3 selected, file 3 starts at 0.
        val startOffset = if (startIndex == resumeFileIndex) resumeFromBytes else 0L
        session.fileIndex = startIndex
        PeerTransferForegroundService.start(context, offer.transferId, offer.files[startIndex].name)
        scheduleNegotiationTimeout(session)
        scope.launch(Dispatchers.IO) {
            // The accept is sent only after the destination opens. If opening fails, the transfer
            // is failed locally instead.
            val ready = runCatching { startIncomingFile(session, startIndex, startOffset) }
            if (ready.isFailure) {
                failIncoming(transferId, ready.exceptionOrNull()?.message ?: "Cannot open destination")
                return@launch
            }
            val accepted = offer.files.indices.filter { it in selectedIndices }.toSet()
            socket?.sendTransferResponse("transfer_accept", offer.senderUserId, offer.senderDeviceId, offer.transferId, startOffset, startIndex, accepted)
        }
    }

    fun rejectIncoming(transferId: String) {
        val session = incoming.remove(transferId) ?: run {
            Log.w("PeerMultiTransferMgr", "rejectIncoming($transferId): no incoming session")
            return
        }
        // Clear the offer notification for this transfer.
        IncomingTransferActivity.cancelOfferNotification(context, transferId)
        val sent = socket?.sendTransferResponse("transfer_reject", session.offer.senderUserId, session.offer.senderDeviceId, transferId)
        Log.i("PeerMultiTransferMgr", "rejectIncoming($transferId): sent=$sent socket=${socket != null}")
        PeerTransferEngineSelector.releaseIncomingOffer(transferId)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun startIncomingFile(session: IncomingSession, index: Int, resumeBytes: Long) {
        // The previous writer is cancelled so that two writers never feed one session.
        session.writer?.cancel()
        // A session that has no accepted destination is left untouched.
        val root = session.destinationRoot ?: return
        val offer = session.offer
        val file = offer.files[index]
        val destinationFile = resolveIncomingFileUri(root, file)
        val id = if (index != 0) "${offer.transferId}_$index" else offer.transferId
        val startedAt = System.currentTimeMillis()
        session.lastProgressAt = startedAt
        // With -1, the first progress percentage always differs from the last one recorded.
        session.lastProgressPercent = -1
        session.lastProgressBytes = resumeBytes
        // On resume, the original start time is kept.
        transferStore.update(id) { it.copy(destinationUri = destinationFile.toString(), startedAt = it.startedAt ?: startedAt) }
        val writer = PeerIncomingFileWriter(
            context.contentResolver,
            destinationFile,
            file.size,
            file.hash,
            { written -> onIncomingProgress(file, session, id, offer, startedAt, resumeBytes, written) },
            { verified, checksum -> onIncomingComplete(session, index, verified, checksum) },
            { status -> onIncomingStatus(session, status) },
            { error -> onIncomingError(offer, error) },
            resumeBytes,
        )
        session.writer = writer
        // A zero-length file receives no data, so completion is triggered directly.
        if (file.size == 0L) writer.completeEmptyFile()
    }
}
