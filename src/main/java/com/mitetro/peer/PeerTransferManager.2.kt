package com.mitetro.peer

import android.content.Context
import android.content.Intent
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PeerTransferManager private constructor(private val context: Context) {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val gson = Gson()
    private val api = com.mitetro.peer.PeerApiClient.fromConfig()
    private val sessions = com.mitetro.peer.PeerSessionStore.getInstance(context)

    private val transferStore = com.mitetro.peer.PeerTransferStore.getInstance(context)

    @Volatile
    private var socket: PeerWebSocketClient? = null

    @Volatile
    private var reconnectAttempt: Int = 0

    @Volatile
    private var pendingIncoming: IncomingOffer? = null

    /** deviceId -> key fingerprint of the trusted device. */
    @Volatile
    private var trustedFingerprints: Map<String, String> = emptyMap()

    @Volatile
    private var trustedAutoReceive: Map<String, Boolean> = emptyMap()

    @Volatile
    private var trustedFingerprintsAt: Long = 0

    private fun scheduleReconnect() {
        val attempt = reconnectAttempt.coerceAtMost(6)
        reconnectAttempt = attempt + 1
        // Exponential backoff, capped at one minute.
        val delayMs = (1000L shl attempt).coerceAtMost(60_000L)
        scope.launch {
            delay(delayMs)
            connect()
        }
    }

    private fun onIncomingTransfer(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val senderUserId = payload.lng("sender_user_id") ?: return
        val filesJson = payload.getAsJsonArray("files") ?: return
        val files = filesJson.map { gson.fromJson(it, PeerFileMetadata::class.java) }
        if (files.isEmpty()) return
        // Stored receipts match either as the transfer itself or as a child of it, so a batch
        // split into per-file rows still counts in full.
        val existing = transferStore.all().filter { !it.isOutgoing && (it.transferId == transferId || it.rootId == transferId) }
        // An offer whose received files are all finished is only acknowledged as completed.
        if (existing.size >= files.size) {
            if (existing.all { it.state == TransferState.COMPLETED || it.state == TransferState.CANCELLED }) {
                socket?.sendTransferState(
                    peerUserId = senderUserId,
                    deviceId = payload.str("sender_device_id"),
                    transferId = transferId,
                    state = TransferState.COMPLETED,
                    terminal = true,
                )
                return
            }
        }
        // A malformed personal_cloud block is dropped rather than rejecting the whole offer.
        val cloudTag = runCatching { payload.getAsJsonObject("personal_cloud")?.let { gson.fromJson(it, PersonalCloudTag::class.java) } }.getOrNull()

        val senderDeviceId = payload.str("sender_device_id")
        val incomingComment = payload.str("comment")?.takeIf { it.isNotBlank() }
        // Replaces any earlier pending offer; only the latest is held.
        pendingIncoming = IncomingOffer(
            transferId,
            senderUserId,
            senderDeviceId,
            files,
            incomingComment,
            cloudTag,
            payload.str("source_device_id"),
            payload.str("initiator_device_id"),
        )
        broadcast("incoming_transfer", payload)
    }

    fun incomingResume(rootId: String): IncomingResume? {
        val batch = transferStore.all()
            .filter { (it.transferId == rootId || it.rootId == rootId) && !it.isOutgoing }
            .sortedBy { it.createdAt }
        if (batch.isEmpty()) return null
        // Resume at the first unfinished file; when every file is finished, the last one is used
        // with zero bytes.
        val first = batch.firstOrNull { it.state != TransferState.COMPLETED } ?: batch.last()
        val resumeIndex = batch.indexOf(first).coerceAtLeast(0)
        val root = android.net.Uri.parse(first.sourceUri)
        val recorded = if (first.state == TransferState.COMPLETED) 0L else first.completedBytes.coerceAtLeast(0L)
        val onDisk = if (recorded > 0) existingFileLength(root, first.files.firstOrNull()) else 0L
        // Never resume past what is physically present: recorded 5 000 with 3 000 on disk resumes
        // at 3 000. Disk is only checked when something was recorded.
        val resumeBytes = minOf(recorded, onDisk)
        android.util.Log.d(
            "PeerTransferManager",
            "Resume check for $rootId: batch size ${batch.size}, first pending index $resumeIndex, state ${first.state}, recorded $recorded, on disk $onDisk, resuming at $resumeBytes",
        )
        return IncomingResume(root, resumeIndex, resumeBytes)
    }

    /** Bytes already sitting on disk for the file this receiver recorded. */
    private fun existingFileLength(root: android.net.Uri, file: PeerFileMetadata?): Long {
        if (file == null) return 0
        return runCatching {
            // Any missing or non-directory path segment, or a failed lookup, yields 0, so the file
            // restarts from the beginning.
            var directory = DocumentFile.fromTreeUri(context, root) ?: return 0
            file.relative_path?.split('/')?.filter { it.isNotBlank() }?.forEach { segment ->
                val child = directory.findFile(segment)
                if (child == null || !child.isDirectory) return 0
                directory = child
            }
            directory.findFile(file.name)?.takeIf { it.isFile }?.length() ?: 0L
        }.onFailure {
            android.util.Log.w("PeerTransferManager", "Cannot measure received file ${file.name}: ${it.message}")
        }.getOrDefault(0L)
    }

    private fun offerIncomingToUser(offer: IncomingOffer) {
        // Only one popup per transfer is shown.
        if (!PeerTransferEngineSelector.claimIncomingOfferUi(offer.transferId)) return
        IncomingTransferActivity.postOfferNotification(
            context,
            offer.transferId,
            offer.senderUserId,
            offer.senderDeviceId,
            offer.files.size,
        )
        val intent = Intent(context, IncomingTransferActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("transfer_id", offer.transferId)
            putExtra("sender_user_id", offer.senderUserId)
            putExtra("sender_device_id", offer.senderDeviceId)
        }
        // The notification is already posted, so a refused activity launch still leaves the user a
        // way to respond.
        runCatching { context.startActivity(intent) }
    }

    private suspend fun trustedFingerprint(deviceId: String): String? {
        val now = System.currentTimeMillis()
        // Refetch when the cache is ten minutes old or the device is unknown, so a newly trusted
        // device is found without waiting.
        if (now - trustedFingerprintsAt >= 600_000L || !trustedFingerprints.containsKey(deviceId)) {
            val devices = runCatching {
                val token = api.validAccessToken(sessions)
                val response = api.listTrustedDevices(token)
                response.getAsJsonArray("devices")
            }.getOrNull()
            // If the fetch fails, a device already cached keeps its stale entry; an unknown one
            // gets null.
            if (devices != null) {
                trustedFingerprints = devices.mapNotNull { element: JsonElement ->
                    val obj = element.asJsonObject
                    val id = obj.str("device_id") ?: return@mapNotNull null
                    id to (obj.str("key_fingerprint") ?: "")
                }.toMap()
                // Both maps are rebuilt from the same response, so they always cover the same
                // devices. A missing or null can_auto_receive counts as false.
                trustedAutoReceive = devices.mapNotNull { element: JsonElement ->
                    val obj = element.asJsonObject
                    val id = obj.str("device_id") ?: return@mapNotNull null
                    val auto = obj.get("can_auto_receive")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
                    id to auto
                }.toMap()
                trustedFingerprintsAt = now
            } else if (!trustedFingerprints.containsKey(deviceId)) {
                return null
            }
        }
        return trustedFingerprints[deviceId]
    }

    private fun cachedAutoReceive(deviceId: String): Boolean = trustedAutoReceive[deviceId] == true

    companion object {
        @Volatile
        private var instance: PeerTransferManager? = null

        fun getInstance(context: Context): PeerTransferManager = instance ?: synchronized(this) {
            // The application context is kept so the singleton never holds on to an Activity.
            instance ?: PeerTransferManager(context.applicationContext).also { instance = it }
        }
    }
}
