package com.mitetro.peer

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

class PeerMultiTransferManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "PeerMultiTransferMgr"

        @Volatile
        private var instance: PeerMultiTransferManager? = null

        fun getInstance(context: Context): PeerMultiTransferManager {
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton never holds a shorter-lived
                // context.
                instance ?: PeerMultiTransferManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val transferStore = PeerTransferStore(context)

    /** Resume point for an incoming transfer stored under [rootId], or null if none is stored. */
    fun incomingResume(rootId: String): IncomingResume? {
        val candidates = transferStore.all()
            .filter { (it.transferId == rootId || it.rootId == rootId) && !it.isOutgoing }
            .sortedBy { it.createdAt }
        if (candidates.isEmpty()) return null
        // Takes the oldest entry that is not completed. If every entry is completed, it takes the
        // newest, whose byte count then becomes 0.
        val manifest = candidates.firstOrNull { it.state != TransferState.COMPLETED } ?: candidates.last()
        // The index is the entry's position in creation order among the matching incoming entries.
        val fileIndex = candidates.indexOf(manifest).coerceAtLeast(0)
        val destination = Uri.parse(manifest.sourceUri)
        val recordedBytes = if (manifest.state == TransferState.COMPLETED) {
            0L
        } else {
            manifest.completedBytes.coerceAtLeast(0L)
        }
        // The tree is searched only when stored progress could be resumed.
        val diskBytes = if (recordedBytes > 0L) {
            // Only the first file listed in the entry is measured.
            existingFileLength(destination, manifest.files.firstOrNull())
        } else {
            0L
        }
        // Resume from the smaller of the stored count and the bytes actually on disk. If 5000
        // bytes are recorded but only 3000 exist, the resume point is 3000. A missing file gives
        // 0, so the transfer starts again.
        val bytes = minOf(recordedBytes, diskBytes)
        return IncomingResume(destination, fileIndex, bytes)
    }

    /**
     * Length of the already received copy of [file] under the tree [root], following its
     * relative path. Returns 0 when the file or a folder on the way is missing or unreadable.
     */
    private fun existingFileLength(root: Uri, file: PeerFileMetadata?): Long {
        if (file == null) return 0L
        return runCatching {
            var directory = DocumentFile.fromTreeUri(context, root) ?: return@runCatching 0L
            // Blank segments are dropped, so leading, trailing or doubled slashes are ignored.
            file.relative_path?.split('/')?.filter { it.isNotBlank() }?.forEach { part ->
                val next = directory.findFile(part) ?: return@runCatching 0L
                // A path segment that names a file rather than a folder counts as missing.
                if (!next.isDirectory) return@runCatching 0L
                directory = next
            }
            val named = directory.findFile(file.name)
            when {
                named != null && named.isFile -> named.length()
                else -> 0L
            }
        }.getOrElse { e ->
            Log.w(TAG, "Cannot measure received file ${file.name}: ${e.message}")
            0L
        }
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

    private inner class IncomingSession(
        var offer: IncomingOffer
    ) {
        var destinationRoot: Uri? = null
        var transport: PeerWebRtcTransport? = null
        var writer: PeerIncomingFileWriter? = null
        var fileIndex: Int = 0
        var lastProgressAt: Long = 0L
        var lastProgressBytes: Long = 0L
        var lastProgressPercent: Int = -1
        var negotiationTimeoutJob: Job? = null
        val pendingSignalingIce: MutableList<org.webrtc.IceCandidate> = mutableListOf()
    }

    private inner class OutgoingSession(var manifest: StoredTransfer) {
        var transport: PeerWebRtcTransport? = null
        var runJob: Job? = null
        val pendingFileResults = ConcurrentHashMap<Int, kotlinx.coroutines.CompletableDeferred<Boolean>>()
        val pendingChunkAcks = ConcurrentHashMap<Int, kotlinx.coroutines.CompletableDeferred<Boolean>>()
        val pendingChunkLengths = ConcurrentHashMap<Int, Int>() // chunk_index → byte length
        var acceptedIndices: Set<Int>? = null
        var negotiationTimeoutJob: Job? = null
        val pendingSignalingIce: MutableList<org.webrtc.IceCandidate> = mutableListOf()
    }
}
