package com.mitetro.peer

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.gson.JsonObject
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PeerTransferManager private constructor(internal val context: Context) {

    /**
     * SupervisorJob keeps one failing launched job from cancelling the others in this scope.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal val transferStore = PeerTransferStore(context)
    private val identity = PeerIdentityStore(context)
    @Volatile
    internal var socket: PeerWebSocketClient? = null

    @Volatile
    private var incomingDestinationRoot: Uri? = null
    @Volatile
    internal var incomingWriter: PeerIncomingFileWriter? = null
    private var incomingStartTime = 0L
    private var lastIncomingProgressUpdate = 0L
    private var lastIncomingBytes = 0L
    private var lastIncomingPercent = -1
    private var personalCloudIncomingInterceptor: ((IncomingOffer) -> Boolean)? = null

    @Volatile
    internal var pendingIncoming: IncomingOffer? = null

    /** Verifies a signal's SDP identity proof (if present) against [senderDeviceId]. */
    private suspend fun verifyPeerSdp(
        senderDeviceId: String?,
        transferId: String,
        signal: JsonObject?,
        sdp: String?
    ): Boolean {
        // With no proof present, acceptance depends only on the sender having no registered
        // fingerprint. A blank or missing sender id counts as unregistered.
        if (!PeerIdentityProof.isPresent(signal)) {
            // A sender with a registered fingerprint always signs its signals.
            val registeredForSender = senderDeviceId?.takeIf { it.isNotBlank() }?.let { trustedFingerprint(it) }
            if (!registeredForSender.isNullOrBlank()) {
                Log.e(TAG, "Signal for $transferId carries no identity proof but $senderDeviceId has a registered fingerprint")
                return false
            }
            // Peer without an identity proof and without a registered fingerprint: accept.
            Log.w(TAG, "Signal for $transferId carries no identity proof (older peer?)")
            return true
        }
        if (senderDeviceId.isNullOrBlank()) {
            Log.e(TAG, "Signal for $transferId has a proof but no sender device id")
            return false
        }
        // The signature is checked against the key embedded in the signal before that key is used.
        // A valid signature alone only proves the signal is self-consistent, and the fingerprint
        // pinning below ties it to the device.
        if (!PeerIdentityProof.verify(signal, transferId, sdp)) {
            Log.e(TAG, "Signal for $transferId: signature does not match the embedded identity key")
            return false
        }
        val keyBytes = PeerIdentityProof.publicKey(signal) ?: return false
        val presentedFingerprint = PeerIdentityProof.fingerprintNormalized(keyBytes) ?: return false
        val registered = trustedFingerprint(senderDeviceId)
        // A null here means the sender could not be confirmed in the trusted list, which is
        // rejected, while a blank string means it is trusted but has no pinned fingerprint, which
        // is accepted below. Do not merge the two cases.
        if (registered == null) {
            // Fail closed: the sender could not be confirmed in the trusted list.
            Log.e(TAG, "Signal for $transferId: could not confirm $senderDeviceId in the trusted list")
            return false
        }
        if (registered.isBlank()) {
            // No registered fingerprint: accept the signature-embedded key without pinning.
            Log.w(TAG, "Signal for $transferId: no registered fingerprint for $senderDeviceId; signature verified without pinning")
            return true
        }
        // Both sides are normalized so that stored and presented fingerprints compare equal
        // regardless of formatting.
        if (presentedFingerprint != PeerIdentityProof.normalizeFingerprint(registered)) {
            Log.e(TAG, "Signal for $transferId: identity key fingerprint does not match $senderDeviceId")
            return false
        }
        return true
    }

    /** Builds a signal carrying [sdp] plus this device's identity proof. */
    internal fun signedSdpSignal(transferId: String, sdp: String?): JsonObject {
        return JsonObject().apply {
            addProperty("sdp", sdp)
            PeerIdentityProof.attach(this, identity, transferId, sdp)
        }
    }

    /**
     * Auto-accepts an incoming offer when it is safe to do so: the caller is a
     * trusted paired device AND "Receive automatically from trusted devices" is
     * enabled AND a receive folder is already chosen AND it has room for the
     * offered files. Anything else returns false and the user is asked to confirm.
     */
    internal fun autoAcceptDestination(senderDeviceId: String?, transferId: String): Boolean {
        // PersonalCloud offers are decided by the registered interceptor.
        val pending = pendingIncoming
        if (pending != null && pending.transferId == transferId && pending.personalCloud != null) {
            // Without an interceptor, false is returned and the user is asked to confirm.
            return personalCloudIncomingInterceptor?.invoke(pending) ?: false.also {
                Log.w(TAG, "PersonalCloud-tagged offer $transferId but no interceptor registered; falling back to manual confirmation")
            }
        }
        val sender = senderDeviceId?.takeIf { it.isNotBlank() } ?: return false
        val auto = context.getSharedPreferences("peer_settings", Context.MODE_PRIVATE)
            .getBoolean("auto_accept_trusted", false)
        // Both the global setting and the per-device auto-receive flag must be on.
        if (!auto || !cachedAutoReceive(sender)) return false

        val folderUri = context.getSharedPreferences("peer_settings", Context.MODE_PRIVATE)
            .getString("default_receive_folder_uri", null)
            ?: run {
                Log.i(TAG, "Device $sender is trusted but no receive folder is set; asking the user")
                return false
            }
        val destination = runCatching { Uri.parse(folderUri) }.getOrNull() ?: return false
        val offer = pendingIncoming?.takeIf { it.transferId == transferId } ?: return false

        // Every file is accepted (all indices below), so the space check covers the whole offer.
        val requiredBytes = offer.files.sumOf { it.size }
        val freeBytes = PeerStorageSpace.freeBytes(context, destination)
        // A negative value means the free space is unknown.
        if (freeBytes >= 0L && freeBytes < requiredBytes) {
            Log.i(TAG, "Auto-accept declined for $transferId: needs $requiredBytes B, $freeBytes B free")
            return false
        }

        Log.i(TAG, "Auto-accepting $transferId from trusted device $sender into $folderUri")
        // This returns true before acceptance actually runs. If the offer is rejected or replaced
        // during the delay, acceptIncoming finds a different or null pendingIncoming and does
        // nothing.
        scope.launch {
            // Brief delay before accepting.
            delay(800)
            acceptIncoming(transferId, destination, offer.files.indices.toSet())
        }
        return true
    }

    fun acceptIncoming(
        transferId: String,
        destination: Uri,
        selectedIndices: Set<Int>,
        resumeFromBytes: Long = 0L,
        resumeFileIndex: Int = 0
    ) {
        val pending = pendingIncoming ?: return
        if (pending.transferId != transferId) return
        // Dismiss the offer notification before accepting.
        IncomingTransferActivity.cancelOfferNotification(context, transferId)
        incomingDestinationRoot = destination

        pending.files.forEachIndexed { index, file ->
            val persistedId = if (index == 0) pending.transferId else "${pending.transferId}_$index"
            // Records already COMPLETED are left alone, so a resumed transfer never rewinds
            // finished files.
            if (transferStore.find(persistedId)?.state == TransferState.COMPLETED) return@forEachIndexed
            // A declined file is checked first, so it is CANCELLED even if it lies before the
            // resume point. For example, with 3 selected files and resumeFileIndex=1, file 0 is
            // COMPLETED, file 1 is TRANSFERRING and file 2 is WAITING_NETWORK.
            val state = when {
                index !in selectedIndices -> TransferState.CANCELLED
                index < resumeFileIndex -> TransferState.COMPLETED
                index == resumeFileIndex -> TransferState.TRANSFERRING
                else -> TransferState.WAITING_NETWORK
            }
            val progressedBytes = when {
                index < resumeFileIndex -> file.size
                index == resumeFileIndex -> resumeFromBytes
                else -> 0L
            }
            // Each file is stored as its own single-file record, so currentFileIndex is always 0.
            transferStore.put(
                StoredTransfer(
                    id = persistedId,
                    destinationUri = destination.toString(),
                    senderUserId = pending.senderUserId,
                    senderDeviceId = pending.senderDeviceId.orEmpty(),
                    files = listOf(file),
                    state = state,
                    bytesUploaded = progressedBytes,
                    error = if (index !in selectedIndices) "declined_locally" else null,
                    currentFileIndex = 0,
                    completedAt = if (index < resumeFileIndex) System.currentTimeMillis() else null,
                    isOutgoing = false,
                    transferId = pending.transferId,
                    message = pending.comment
                )
            )
        }
        // The search starts at the resume index. If nothing from there on is selected, the sender
        // gets a reject even though the per-file records were already written above.
        val firstSelected = (resumeFileIndex until pending.files.size).firstOrNull { it in selectedIndices }
        if (firstSelected == null) {
            Log.w(TAG, "Nothing selected in ${pending.transferId}; rejecting instead of accepting")
            socket?.sendTransferResponse(
                type = "transfer_reject",
                targetUserId = pending.senderUserId,
                targetDeviceId = pending.senderDeviceId,
                transferId = pending.transferId
            )
            pendingIncoming = null
            return
        }

        // resumeFromBytes belongs to the resume file only. If that file was deselected, the first
        // selected file starts at 0.
        val resumeBytes = if (firstSelected == resumeFileIndex) resumeFromBytes else 0L
        PeerTransferForegroundService.start(
            context = context,
            transferId = pending.transferId,
            fileName = pending.files[firstSelected].name
        )
        scheduleNegotiationTimeout(pending.transferId)
        // startIncomingFile does blocking content-resolver and hashing work and can throw, so it
        // runs off the main thread.
        scope.launch(Dispatchers.IO) {
            startIncomingFile(pending, firstSelected, resumeBytes)
        }
    }

    fun rejectIncoming(transferId: String) {
        val pending = pendingIncoming ?: run {
            Log.w(TAG, "rejectIncoming($transferId): no pendingIncoming offer")
            return
        }
        if (pending.transferId != transferId) {
            Log.w(TAG, "rejectIncoming($transferId): pendingIncoming is for ${pending.transferId}, ignoring")
            return
        }
        // Dismiss the offer notification before the signaling send.
        IncomingTransferActivity.cancelOfferNotification(context, transferId)
        val sent = socket?.sendTransferResponse(
            type = "transfer_reject",
            targetUserId = pending.senderUserId,
            targetDeviceId = pending.senderDeviceId,
            transferId = pending.transferId
        )
        Log.i(TAG, "rejectIncoming($transferId): sent=$sent socket=${socket != null}")
        // The offer is cleared even if no socket was available and nothing was sent.
        pendingIncoming = null
        PeerTransferEngineSelector.releaseIncomingOffer(transferId)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun startIncomingFile(offer: IncomingOffer, fileIndex: Int, resumeFromBytes: Long) {
        // Only one writer is active at a time, and a leftover writer is cancelled before a new one
        // is created.
        incomingWriter?.cancel()
        // The destination root is set by acceptIncoming. Without it, the method returns without
        // starting anything.
        val root = incomingDestinationRoot ?: return
        val metadata = offer.files[fileIndex]
        val output = resolveIncomingFileUri(root, metadata)
        val persistedId = if (fileIndex == 0) offer.transferId else "${offer.transferId}_$fileIndex"
        val startedAt = System.currentTimeMillis()
        transferStore.update(persistedId) {
            it.copy(destinationUri = output.toString(), startedAtMillis = startedAt, state = TransferState.TRANSFERRING)
        }
        // Resetting to -1 makes the first progress callback always emit.
        lastIncomingPercent = -1
        lastIncomingBytes = resumeFromBytes
        lastIncomingProgressUpdate = startedAt
        // The start time is set only when the first file starts from zero, so the average speed
        // and ETA span the whole multi-file transfer.
        if (fileIndex == 0 && resumeFromBytes == 0L) incomingStartTime = startedAt
        incomingWriter = PeerIncomingFileWriter(
            context.contentResolver,
            output,
            metadata.size,
            metadata.hash,
            { bytes ->
                val currentTime = System.currentTimeMillis()
                transferStore.update(persistedId) { it.copy(bytesUploaded = bytes, state = TransferState.TRANSFERRING) }
                val totalBytes = offer.files.sumOf { it.size }
                // previousBytes holds the bytes of all earlier files. For sizes [100, 300] at
                // fileIndex 1 with bytes=150, percent is (100+150)*100/400 = 62.
                val previousBytes = resumeFromBytes + offer.files.take(fileIndex).sumOf { it.size }
                // A total of zero gives 0 percent instead of dividing by zero.
                val percent = if (totalBytes <= 0L) 0 else ((previousBytes + bytes) * 100 / totalBytes).toInt().coerceIn(0, 100)
                // Updates are throttled to a change in percent or at least 700 ms since the last
                // emit.
                if (percent != lastIncomingPercent || currentTime - lastIncomingProgressUpdate >= 700L) {
                    val intervalElapsed = currentTime - lastIncomingProgressUpdate
                    val speedText = if (intervalElapsed > 0L) {
                        // For example, 512000 bytes over 500 ms gives 1024000 B/s. The result is
                        // clamped at 0 in case the byte count is lower than the last reading.
                        val speed = ((bytes - lastIncomingBytes) * 1000L / intervalElapsed).coerceAtLeast(0L)
                        "${formatSize(speed)}/s"
                    } else "-"
                    // The ETA is in milliseconds. For example, 250 of 400 bytes after 5000 ms
                    // averages 50 B/s, giving (150*1000)/50 = 3000 ms. The ETA is null when the
                    // average speed is still 0.
                    val eta = if (previousBytes + bytes >= totalBytes) 0L else {
                        val averageSpeed = ((previousBytes + bytes) * 1000L / (currentTime - incomingStartTime).coerceAtLeast(1L))
                        if (averageSpeed <= 0L) null else (totalBytes - previousBytes - bytes) * 1000L / averageSpeed
                    }
                    lastIncomingPercent = percent
                    lastIncomingBytes = bytes
                    lastIncomingProgressUpdate = currentTime
                    PeerTransferForegroundService.updateProgress(context, offer.transferId, percent, speedText, eta, "-")
                    emitProgress(PeerTransferProgress(offer.transferId, PeerTransferStatus.TRANSFERRING, percent, totalBytes, previousBytes + bytes, "-", speedText, eta))
                }
            },
            { ok, error ->
                if (ok) {
                    val completedAt = System.currentTimeMillis()
                    transferStore.update(persistedId) {
                        it.copy(
                            state = TransferState.COMPLETED,
                            bytesUploaded = metadata.size,
                            destinationUri = output.toString(),
                            completedAt = completedAt,
                            error = null
                        )
                    }
                    PeerTransferedFiles.add(context, PeerTransferedFile(
                        transferId = offer.transferId,
                        fileName = metadata.name,
                        fileSize = metadata.size,
                        deviceName = offer.senderDeviceName,
                        deviceId = offer.senderDeviceId,
                        uri = output.toString(),
                        completedAt = completedAt
                    ))
                    // The writer is cleared before chaining, so the next startIncomingFile call
                    // does not cancel the writer that just finished.
                    incomingWriter = null
                    // The next file always starts at offset 0.
                    if (fileIndex + 1 < offer.files.size) {
                        startIncomingFile(offer, fileIndex + 1, 0L)
                    } else {
                        // The elapsed time is clamped to at least 1 ms to avoid dividing by zero
                        // on very fast transfers.
                        val elapsed = (System.currentTimeMillis() - incomingStartTime).coerceAtLeast(1L)
                        emitProgress(PeerTransferProgress(offer.transferId, PeerTransferStatus.COMPLETED, 100, offer.files.sumOf { it.size }, offer.files.sumOf { it.size }, "-", "${formatSize(offer.files.sumOf { it.size } * 1000L / elapsed)}/s", 0L, "-"))
                        socket?.sendTransferResponse("transfer_complete", offer.senderUserId, offer.senderDeviceId, offer.transferId)
                        IncomingTransferActivity.offerResolvedInSession = true
                        IncomingTransferActivity.cancelOfferNotification(context, offer.transferId)
                        PeerTransferForegroundService.stop(context)
                        // The offer is released only after the last file, which keeps it available
                        // for the chained files.
                        pendingIncoming = null
                        PeerTransferEngineSelector.releaseIncomingOffer(offer.transferId)
                    }
                } else {
                    // pendingIncoming is left set on failure.
                    incomingWriter = null
                    emitProgress(PeerTransferProgress(offer.transferId, PeerTransferStatus.FAILED, 0, metadata.size, 0L, "-", "0 B/s", null, "-", error))
                }
            },
            { status ->
                Log.d(TAG, "Incoming writer status: $status")
            },
            { error ->
                incomingWriter = null
                emitProgress(PeerTransferProgress(offer.transferId, PeerTransferStatus.FAILED, 0, metadata.size, 0L, "-", "0 B/s", null, "-", error))
            },
            resumeFromBytes
        )
        // Zero-byte files receive no data, so complete them right away.
        if (metadata.size == 0L) incomingWriter?.completeEmptyFile()
    }

    companion object {
        private const val TAG = "PeerTransferManager"

        @Volatile
        private var instance: PeerTransferManager? = null

        fun getInstance(context: Context): PeerTransferManager =
            instance ?: synchronized(this) {
                // The application context is held so the singleton does not keep an Activity
                // alive. The second null check inside the lock prevents creating two instances.
                instance ?: PeerTransferManager(context.applicationContext).also { instance = it }
            }
    }
}
