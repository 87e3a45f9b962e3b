/*
 * Runs peer-to-peer file transfers: it stores one row per file in the transfer store, offers a
 * batch over websocket signaling, negotiates one WebRTC data channel, and streams bytes with
 * per-chunk acknowledgements and per-file verification results. Outgoing, enqueueTransfer writes
 * rows, dispatchNextQueuedOffer merges a batch into activeOutgoing and sends the offer,
 * onTransferAccepted starts WebRTC, and handleDataChannelOpen sends each file. Incoming,
 * onIncomingTransfer holds pendingIncoming until acceptIncoming, then startIncomingFile and
 * onIncomingFileCompleted write the files one after another. Both directions share one transport;
 * teardown paths reset that shared state, and backoff timers and an auto-retry poll re-offer
 * parked rows.
 */
package com.mitetro.peer

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * One instance per process through getInstance. Every transfer, incoming or outgoing, goes through
 * the shared fields below, so at most one outgoing batch (activeOutgoing) and one incoming offer
 * (pendingIncoming) are held at a time.
 */
class PeerTransferManager private constructor(private val context: Context) {
    /**
     * Main-thread scope for most manager work. SupervisorJob keeps one failed child from
     * cancelling the others, and the handler turns any uncaught failure into a transfer_error
     * broadcast whose message comes from friendlyMessage, with the file-access string resource
     * passed along.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, error ->
            Log.e(TAG, "Peer transfer coroutine failed", error)
            broadcast("transfer_error", JsonObject().apply {
                addProperty(
                    "message",
                    error.friendlyMessage(context, R.string.peer_error_file_access_not_allowed)
                )
            })
        },
    )
    private val api = PeerApiClient()
    private val identity = PeerIdentityStore(context)
    private val sessions = PeerSessionStore(context)
    /**
     * Shared store instance. A batch's first file is keyed by the root id and later files by
     * root_1, root_2 and so on, on both the sending and the receiving side.
     */
    private val transferStore = PeerTransferStore.getInstance(context)
    private val transferEngine = PeerTransferEngine(context.contentResolver)
    private val gson = Gson()

    /**
     * Current signaling client. Listener callbacks compare their own client against this field, so
     * replacing or nulling it makes events from an older client be ignored.
     */
    @Volatile
    private var socket: PeerWebSocketClient? = null
    @Volatile
    private var networkCallbackRegistered = false

    /**
     * True only after auth_ok has stored a user id; a socket that is open but not yet
     * authenticated counts as disconnected.
     */
    fun isConnected(): Boolean = socket != null && authenticatedUserId != null

    /** Last authenticated signaling user id (null until signaling has authenticated). */
    fun getAuthenticatedUserId(): Long? = authenticatedUserId
    /**
     * Set from auth_ok's user_id and cleared on signaling disconnect, network loss and idle
     * deactivation.
     */
    @Volatile
    internal var authenticatedUserId: Long? = null
    /**
     * Merged snapshot of the outgoing batch being offered or sent: transferId is the root id and
     * files lists every non-cancelled file of the batch. Null when no batch holds the slot;
     * dispatchNextQueuedOffer offers nothing while it is set.
     */
    @Volatile
    private var activeOutgoing: StoredTransfer? = null
    /**
     * The one incoming offer being decided or received. A new incoming_transfer event replaces it;
     * completion, failure, rejection and cancel clear it.
     */
    @Volatile
    private var pendingIncoming: IncomingOffer? = null
    /**
     * Writer for the incoming file being received now; appended data goes to whatever writer is
     * set when each append runs.
     */
    @Volatile
    private var incomingWriter: PeerIncomingFileWriter? = null
    /**
     * Set only when file 0 starts from byte 0, so it marks the start of a fresh incoming batch.
     */
    private var incomingStartTime = 0L
    /**
     * Byte count at the last reported update; the next update's instant speed is measured from it.
     */
    private var lastIncomingBytes = 0L
    private var lastIncomingProgressUpdate = 0L
    /**
     * -1 matches no real percentage, so the first progress callback of each file is always
     * reported.
     */
    private var lastIncomingPercent = -1
    /**
     * Decides PersonalCloud-tagged offers in autoAcceptDestination; its result is returned
     * unchanged, so true means the offer was taken care of without the prompt.
     */
    private var personalCloudIncomingInterceptor: ((IncomingOffer) -> Boolean)? = null

    /**
     * Scope for off-main appends of incoming file data.
     * It runs on a single IO thread, so appends happen one after another.
     */
    @Volatile
    private var incomingAppendScope: CoroutineScope = createIncomingAppendScope()
    /**
     * 16_384 bytes is 16 KiB per outgoing frame payload. Receivers overwrite this, clamped to
     * 512..16384; for example 65536 becomes 16384 and 100 becomes 512.
     */
    @Volatile
    private var outgoingFramePayloadSize: Int = PeerTransferEngine.MAX_FRAME_PAYLOAD

    /**
     * The single WebRTC transport shared by both directions; any non-null value makes
     * isTransportBusy true, and createTransport closes the previous one.
     */
    @Volatile
    private var transport: PeerWebRtcTransport? = null

    // Pending chunk and file acknowledgements, keyed by index
    private val pendingChunkAcks = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()
    /**
     * Frame length recorded for each pending chunk so awaitChunkAckOrTimeout can size its timeout;
     * the entry is removed when the ack is awaited.
     */
    private val pendingChunkLengths = ConcurrentHashMap<Int, Int>()
    /**
     * Sender side: one deferred per batch file index, registered before the file is sent and
     * completed by the receiver's file_result or by a completed transfer_state.
     */
    private val pendingFileResults = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()
    /**
     * ICE candidates that arrived while no transport existed; access is synchronized on the list
     * itself, and cleanupTransport empties it.
     */
    private val pendingSignalingIce = mutableListOf<IceCandidate>()

    /**
     * Tree URI chosen when the offer was accepted; startIncomingFile returns without doing
     * anything while it is null, for example after a cancel.
     */
    @Volatile
    private var incomingDestinationRoot: Uri? = null
    /** Indices into the outgoing batch that the receiver actually accepted, or null
     * if all were accepted. */
    @Volatile
    private var outgoingAcceptedIndices: Set<Int>? = null

    /**
     * Cached ICE servers, reused by ensureIceServers for ICE_SERVERS_TTL_MS (240 s);
     * startOutgoingWebRtc resolves fresh ones every time.
     */
    @Volatile
    private var iceServers: List<PeerIceServer> = emptyList()
    /**
     * Time of the last ICE fetch; set to 0 after an interruption or lost connection, which makes
     * the next ensureIceServers call fetch again.
     */
    @Volatile
    private var iceServersFetchedAt: Long = 0L
    /**
     * Makes the restart recovery in start run once for this instance.
     */
    @Volatile
    private var recoveryPerformed = false
    /**
     * Backoff exponent for scheduleReconnect; onConnected of the current socket resets it to 0.
     */
    @Volatile
    private var reconnectAttempt = 0
    /**
     * One timeout job at a time: scheduling a new one cancels the previous.
     */
    @Volatile
    private var negotiationTimeoutJob: Job? = null
    /**
     * The auto-retry poll; ensureAutoRetry starts a new one only when this one is not active.
     */
    @Volatile
    private var autoRetryJob: Job? = null

    /**
     * Device id to key fingerprint from the trusted-device list, with an empty string for a device
     * listed without one; refreshed by trustedFingerprint.
     */
    @Volatile
    private var trustedFingerprints: Map<String, String> = emptyMap()
    /**
     * Time of the last successful trusted-list fetch; entries count as fresh for
     * TRUSTED_FINGERPRINTS_TTL_MS (10 minutes).
     */
    @Volatile
    private var trustedFingerprintsAt: Long = 0L
    /**
     * Per-device can_auto_receive flags from the same fetch; a missing or JSON-null flag is stored
     * as false.
     */
    @Volatile
    private var trustedAutoReceive: Map<String, Boolean> = emptyMap()

    /**
     * Set while a ticket is fetched or a socket is authenticating, so connectSignaling does not
     * start a second attempt; cleared on auth_ok, on failure and on disconnect.
     */
    @Volatile
    private var isConnecting: Boolean = false

    /**
     * Row states that keep the auto-retry poll running. The poll only re-offers CREATED,
     * WAITING_DEVICE and WAITING_NETWORK rows through dispatchNextQueuedOffer; the other states
     * just keep it alive until they change or reach the retry limit.
     */
    private val autoRetryableStates: Set<TransferState> = setOf(
        TransferState.CREATED,
        TransferState.WAITING_DEVICE,
        TransferState.WAITING_NETWORK,
        TransferState.NEGOTIATING,
        TransferState.TRANSFERRING,
        TransferState.VERIFYING,
        TransferState.WAITING_RECEIVER,
        TransferState.FAILED,
    )

    /**
     * Returns the held offer only when its id matches; any other id, including a child id such as
     * root_1, gives null.
     */
    fun getPendingOffer(id: String): IncomingOffer? {
        if (pendingIncoming?.transferId == id) {
            return pendingIncoming
        }
        return null
    }

    fun setPersonalCloudIncomingInterceptor(interceptor: ((IncomingOffer) -> Boolean)?) {
        personalCloudIncomingInterceptor = interceptor
    }

    fun getPersonalCloudIncomingInterceptor(): ((IncomingOffer) -> Boolean)? =
        personalCloudIncomingInterceptor

    /**
     * Returns false without a socket; otherwise the socket's own send result.
     */
    fun sendPersonalCloudEvent(event: String, payload: JsonObject): Boolean {
        val ws = socket ?: return false
        return ws.send(event, payload)
    }

    /**
     * Entry point, synchronized on the manager. The first call recovers interrupted rows on IO and
     * then, back on Main, starts the retry poll and connects; every call also tries to connect
     * right away, and connectSignaling's guards absorb the second attempt.
     */
    @Synchronized
    fun start() {
        if (!recoveryPerformed) {
            recoveryPerformed = true
            scope.launch(Dispatchers.IO) {
                recoverTransfersAfterProcessRestart()
                withContext(Dispatchers.Main) {
                    ensureAutoRetry()
                    connectSignaling()
                }
            }
        }
        if (socket == null || !isConnected()) connectSignaling()
        if (!networkCallbackRegistered) {
            networkCallbackRegistered = true
            // The default-network callback is registered once for this instance.
            val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
            connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // After a 3 s delay, restarts the retry poll and reconnects signaling when a
                // network becomes available.
                override fun onAvailable(network: Network) {
                    scope.launch {
                        delay(3_000)
                        ensureAutoRetry()
                        connectSignaling()
                        if (activeOutgoing != null && (pendingIncoming == null || transport == null)) {
                            dispatchNextQueuedOffer()
                        }
                    }
                }

                // Drops signaling state at once; callbacks the closed client delivers after socket
                // is nulled fail SignalingEventListener's identity check, so they neither clear
                // state again nor schedule a reconnect.
                override fun onLost(network: Network) {
                    Log.i(TAG, "Network lost")
                    socket?.close()
                    socket = null
                    authenticatedUserId = null
                    isConnecting = false
                }
            })
        }
    }

    /**
     * Closes the signaling socket if no transfer is active or pending.
     * Returns false when work remains and the socket is kept.
     */
    fun deactivateSignalingIfIdle(): Boolean {
        // Same monitor as start and onTransferAccepted, so the idle check and the socket swap run
        // together with respect to them.
        synchronized(this) {
            if (activeOutgoing != null || pendingIncoming != null || transport != null) return false
            val ws = socket
            socket = null
            authenticatedUserId = null
            isConnecting = false
            // Closed after the fields are cleared, so the client's own disconnect callback sees a
            // different socket and is ignored.
            ws?.close()
            return true
        }
    }

    /**
     * Parks outgoing rows interrupted in flight ([WAITING_RECEIVER] onwards), or failed by a lost
     * connection, back to [WAITING_NETWORK] for auto-retry. Incoming rows mid-transfer are parked
     * until the sender resumes.
     */
    private fun recoverTransfersAfterProcessRestart() {
        // Outgoing states that need a live transport or signaling session; none of them survives a
        // process restart, so rows left in them are parked.
        val handshakeOnlyStates =
            setOf(
                TransferState.WAITING_RECEIVER,
                TransferState.NEGOTIATING,
                TransferState.CONNECTING,
                TransferState.AUTHENTICATING,
                TransferState.READY,
                TransferState.TRANSFERRING,
                TransferState.VERIFYING,
                TransferState.MIGRATING,
            )
        // Exact error texts treated as recoverable; a FAILED row with any other error, such as the
        // retry limit or a failed identity check, stays failed.
        val restartFailures =
            setOf(
                "Connection lost",
                "Connection interrupted",
                "Negotiation timed out",
                "Signaling unavailable",
                "App restarted; resuming transfer",
            )
        val interruptedOutgoing =
            transferStore.all().filter { transfer ->
                transfer.isOutgoing &&
                    (transfer.state in handshakeOnlyStates ||
                        (transfer.state == TransferState.FAILED && transfer.error in restartFailures))
            }
        if (interruptedOutgoing.isNotEmpty()) {
            interruptedOutgoing.forEach { transfer ->
                transferStore.update(transfer.transferId) {
                    // WAITING_NETWORK is one of the states dispatchNextQueuedOffer re-offers, so
                    // the retry poll and connect that follow recovery pick these rows up.
                    it.copy(state = TransferState.WAITING_NETWORK, error = "App restarted; resuming transfer")
                }
            }
            Log.i(TAG, "Restored ${interruptedOutgoing.size} outgoing transfer record(s) after process restart")
        }

        // Only receive rows that already had bytes flowing are parked; rows in earlier states are
        // left as they are.
        val interruptedIncoming =
            transferStore.all().filter { transfer ->
                !transfer.isOutgoing &&
                    transfer.state in setOf(TransferState.TRANSFERRING, TransferState.VERIFYING)
            }
        if (interruptedIncoming.isNotEmpty()) {
            interruptedIncoming.forEach { transfer ->
                transferStore.update(transfer.transferId) {
                    // The parked row keeps its completedBytes, which incomingResume later compares
                    // with the bytes on disk when the sender offers again.
                    it.copy(state = TransferState.WAITING_NETWORK, error = "App restarted; waiting for the sender")
                }
            }
            Log.i(TAG, "Parked ${interruptedIncoming.size} incoming transfer record(s) after process restart")
        }
    }

    /**
     * With the multi engine enabled, signaling is opened only while a transfer is in progress.
     */
    private fun connectSignaling() {
        // With the multi engine, this manager stays off signaling unless it holds an outgoing
        // batch or an incoming offer.
        val useMulti = PeerTransferEngineSelector.isMultiEnabled(context)
        if (useMulti && activeOutgoing == null && pendingIncoming == null) {
            return
        }
        // Repeated calls from timers and callbacks return here while a connect is in flight or the
        // socket is already authenticated.
        if (isConnecting || isConnected()) return
        val token = sessions.accessToken()
        // Without a stored access token nothing is attempted and no reconnect is scheduled.
        if (token.isEmpty()) return
        isConnecting = true
        scope.launch {
            runCatching {
                // Refreshes the token if needed and exchanges it for a websocket ticket; any
                // exception here goes to onFailure.
                val validToken = api.validAccessToken(sessions)
                api.issueWebSocketTicket(validToken)
            }.onSuccess { ticket ->
                if (PeerTransferEngineSelector.isMultiEnabled(context) && activeOutgoing == null && pendingIncoming == null) {
                    isConnecting = false
                    return@onSuccess
                }
                val oldSocket = socket
                // The holder is filled right after the listener is built, so the listener can
                // compare manager.socket with its own client.
                val newSocket = Ref.ObjectRef<PeerWebSocketClient?>()
                newSocket.element = PeerWebSocketClient(
                    identity.getInstallationId(),
                    listener = SignalingEventListener(this@PeerTransferManager, newSocket),
                )
                // The new client becomes current before the old one is closed, so the old client's
                // callbacks fail the identity check and do not clear state or schedule a
                // reconnect.
                socket = newSocket.element
                oldSocket?.close()
                // isConnecting stays true until auth_ok or a disconnect clears it.
                newSocket.element!!.connect(ticket)
            }.onFailure { error ->
                isConnecting = false
                Log.e(TAG, "Failed to connect signaling: ${error.message}")
                broadcast("socket_disconnected", JsonObject().apply {
                    addProperty("reason", error.friendlyMessage(context))
                })
                // Only failures back off here; the attempt counter goes back to 0 only in
                // onConnected.
                scheduleReconnect()
            }
        }
    }

    /**
     * Each call launches its own delayed connect; connectSignaling's guards drop the extra
     * attempts.
     */
    private fun scheduleReconnect() {
        // The exponent stops at 6. Traced: attempts 0 to 5 wait 1, 2, 4, 8, 16 and 32 s; attempt 6
        // gives 64000 ms, clipped to 60000, and every later call stays at that exponent and delay.
        val attempt = reconnectAttempt.coerceAtMost(6)
        reconnectAttempt = attempt + 1
        // Exponential backoff, capped at one minute.
        val delayMs = (1000L shl attempt).coerceAtMost(60_000L)
        scope.launch {
            delay(delayMs)
            connectSignaling()
        }
    }

    /**
     * Parses an incoming offer and holds it in pendingIncoming; it only prepares state, and
     * SignalingEventListener decides afterwards whether to resume, auto-accept or prompt.
     */
    private fun onIncomingTransfer(payload: JsonObject) {
        // A missing id, sender or file list, or an empty list, drops the offer without replacing
        // pendingIncoming.
        val transferId = payload.str("transfer_id") ?: return
        val senderUserId = payload.lng("sender_user_id") ?: return
        val filesJson = payload.getAsJsonArray("files") ?: return
        val files = filesJson.map { gson.fromJson(it, PeerFileMetadata::class.java) }
        if (files.isEmpty()) return
        // Receive-side rows of this offer: the root row plus its root_N children.
        val existing = transferStore.all().filter { !it.isOutgoing && (it.transferId == transferId || it.rootId == transferId) }
        // An offer whose received files are all finished is only acknowledged as completed.
        if (existing.size >= files.size) {
            // Only files declined here count as finished; a file cancelled midway is offered again
            // when the sender resumes.
            if (existing.all { it.state == TransferState.COMPLETED || (it.state == TransferState.CANCELLED && it.error == ERROR_DECLINED_LOCALLY) }) {
                // Example: a 3-file offer with stored rows COMPLETED, COMPLETED and CANCELLED as
                // declined_locally gets COMPLETED sent back, and pendingIncoming is left as it
                // was.
                socket?.sendTransferState(
                    targetUserId = senderUserId,
                    targetDeviceId = payload.str("sender_device_id"),
                    transferId = transferId,
                    state = TransferState.COMPLETED,
                    verified = true,
                )
                return
            }
        }
        // A malformed personal_cloud object becomes null instead of dropping the offer.
        val cloudTag = runCatching { payload.getAsJsonObject("personal_cloud")?.let { gson.fromJson(it, PersonalCloudTag::class.java) } }.getOrNull()

        val senderDeviceId = payload.str("sender_device_id")
        val incomingComment = payload.str("comment")?.takeIf { it.isNotBlank() }
        // Replaces any offer held before.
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
        // UI listeners receive the raw offer payload.
        broadcast("incoming_transfer", payload)
    }

    /**
     * Works out where an interrupted receive batch restarts: the first row that is not COMPLETED,
     * or the last row when all are. The byte offset is the smaller of the recorded progress and
     * the file length on disk; e.g. 5,000,000 recorded and 3,000,000 on disk resumes at 3,000,000,
     * while a COMPLETED fallback row resumes at 0.
     */
    fun incomingResume(rootId: String): IncomingResume? {
        val batch = transferStore.all()
            .filter { (it.transferId == rootId || it.rootId == rootId) && !it.isOutgoing }
            // File order ("id", "id_1", "id_2"); the rows of one accept share a creation time.
            .sortedWith(IncomingResumeComparator())
        if (batch.isEmpty()) return null
        val first = batch.firstOrNull { it.state != TransferState.COMPLETED } ?: batch.last()
        val resumeIndex = batch.indexOf(first).coerceAtLeast(0)
        // Receive rows store the destination folder tree URI in sourceUri (see acceptIncoming),
        // not a source file.
        val root = android.net.Uri.parse(first.sourceUri)
        val recorded = if (first.state == TransferState.COMPLETED) 0L else first.completedBytes.coerceAtLeast(0L)
        // Each receive row holds exactly one file, as acceptIncoming writes it; with nothing
        // recorded the disk is not read at all.
        val onDisk = if (recorded > 0) existingFileLength(root, first.files.firstOrNull()) else 0L
        val resumeBytes = minOf(recorded, onDisk)
        android.util.Log.d(
            "PeerTransferManager",
            "Resume check for $rootId: batch size ${batch.size}, first pending index $resumeIndex, state ${first.state}, recorded $recorded, on disk $onDisk, resuming at $resumeBytes",
        )
        return IncomingResume(root, resumeIndex, resumeBytes)
    }

    /** Bytes already sitting on disk for the file this receiver recorded. */
    private fun existingFileLength(root: android.net.Uri, file: PeerFileMetadata?): Long {
        // Walks the relative path without creating folders; a missing folder, missing file or any
        // thrown error gives 0, which makes the caller resume from byte 0.
        if (file == null) return 0
        return runCatching {
            var directory = DocumentFile.fromTreeUri(context, root) ?: return 0
            // Blank segments are dropped, so leading, trailing or doubled slashes do not change
            // the walk.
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

    /**
     * Shows the offer as a notification and tries to open the confirmation screen in a new task.
     */
    private fun offerIncomingToUser(offer: IncomingOffer) {
        // Only one popup per transfer is shown.
        if (!PeerTransferEngineSelector.claimIncomingOfferUi(offer.transferId)) return
        IncomingTransferActivity.postOfferNotification(
            context,
            offer.transferId,
            offer.senderUserId,
            offer.senderDeviceId.orEmpty(),
            offer.files.size,
        )
        val intent = Intent(context, IncomingTransferActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("transfer_id", offer.transferId)
            putExtra("sender_user_id", offer.senderUserId)
            putExtra("sender_device_id", offer.senderDeviceId)
        }
        // A failed activity start is swallowed; the posted notification is still shown.
        runCatching { context.startActivity(intent) }
    }

    /**
     * Returns the registered fingerprint for deviceId: empty when the list has the device without
     * one, null when it cannot be confirmed. The list is refetched when the cache is older than 10
     * minutes or lacks this id, so an unknown id fetches on every call. After a failed fetch a
     * cached entry is returned even if stale; after a successful fetch without the id, the lookup
     * gives null.
     */
    private suspend fun trustedFingerprint(deviceId: String): String? {
        val now = System.currentTimeMillis()
        if (now - trustedFingerprintsAt >= TRUSTED_FINGERPRINTS_TTL_MS || !trustedFingerprints.containsKey(deviceId)) {
            val devices = runCatching {
                val token = api.validAccessToken(sessions)
                val response = api.listTrustedDevices(token)
                response.getAsJsonArray("devices")
            }.getOrNull()
            if (devices != null) {
                // Rows without device_id are skipped, and the whole map is replaced, so devices
                // removed from the server list disappear here too.
                trustedFingerprints = devices.mapNotNull { element: JsonElement ->
                    val obj = element.asJsonObject
                    val id = obj.str("device_id") ?: return@mapNotNull null
                    id to (obj.str("key_fingerprint") ?: "")
                }.toMap()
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

    /**
     * Reads the cache only; false for every device until a trusted-list fetch has succeeded, such
     * as the warm-up after auth_ok.
     */
    private fun cachedAutoReceive(deviceId: String): Boolean = trustedAutoReceive[deviceId] == true


    /** Verifies a signal's SDP identity proof (if present) against [senderDeviceId]. */
    private suspend fun verifyPeerSdp(
        senderDeviceId: String?,
        transferId: String,
        signal: JsonObject,
        sdp: String
    ): Boolean {
        // Unsigned signal: rejected only when the sender has a non-blank registered fingerprint; a
        // blank sender id or a failed lookup leads to acceptance below.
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
        // A signed signal must name its sender, since the fingerprint check needs the device id.
        if (senderDeviceId.isNullOrBlank()) {
            Log.e(TAG, "Signal for $transferId has a proof but no sender device id")
            return false
        }
        // The signature is checked over transferId and sdp, the same pair signedSdpSignal signs.
        if (!PeerIdentityProof.verify(signal, transferId, sdp)) {
            Log.e(TAG, "Signal for $transferId: signature does not match the embedded identity key")
            return false
        }
        // An unreadable embedded key or fingerprint rejects the signal.
        val keyBytes = PeerIdentityProof.publicKey(signal) ?: return false
        val presentedFingerprint = PeerIdentityProof.fingerprintNormalized(keyBytes) ?: return false
        val registered = trustedFingerprint(senderDeviceId)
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
        // The registered value is normalized before the comparison, so both sides are compared in
        // the same form.
        if (presentedFingerprint != PeerIdentityProof.normalizeFingerprint(registered)) {
            Log.e(TAG, "Signal for $transferId: identity key fingerprint does not match $senderDeviceId")
            return false
        }
        return true
    }

    /** Builds a signal carrying [sdp] plus this device's identity proof. */
    internal fun signedSdpSignal(transferId: String, sdp: String): JsonObject {
        // The proof is bound to this transfer id and sdp, and the peer checks it in verifyPeerSdp
        // with the same pair.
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
        // A PersonalCloud offer does not reach the trusted-device checks: the interceptor's answer
        // is returned, or false with a warning when none is registered.
        if (pending != null && pending.transferId == transferId && pending.personalCloud != null) {
            return personalCloudIncomingInterceptor?.invoke(pending) ?: false.also {
                Log.w(TAG, "PersonalCloud-tagged offer $transferId but no interceptor registered; falling back to manual confirmation")
            }
        }
        // A blank or missing sender id means manual confirmation.
        val sender = senderDeviceId?.takeIf { it.isNotBlank() } ?: return false
        val auto = context.getSharedPreferences("peer_settings", Context.MODE_PRIVATE)
            .getBoolean("auto_accept_trusted", false)
        // Both the user setting and the device's cached can_auto_receive flag must be true.
        if (!auto || !cachedAutoReceive(sender)) return false

        val folderUri = context.getSharedPreferences("peer_settings", Context.MODE_PRIVATE)
            .getString("default_receive_folder_uri", null)
            ?: run {
                Log.i(TAG, "Device $sender is trusted but no receive folder is set; asking the user")
                return false
            }
        // A stored folder string that fails to parse falls back to the prompt.
        val destination = runCatching { Uri.parse(folderUri) }.getOrNull() ?: return false
        // The offer must still be the held one; a replaced offer is not auto-accepted.
        val offer = pendingIncoming?.takeIf { it.transferId == transferId } ?: return false

        // Worked case: files of 2 GB and 1 GB need 3 GB; with 2.5 GB free the offer goes to the
        // prompt, while an unknown free space of -1 lets it through.
        val requiredBytes = offer.files.sumOf { it.size }
        val freeBytes = PeerStorageSpace.freeBytes(context, destination)
        // A negative value means the free space is unknown.
        if (freeBytes >= 0L && freeBytes < requiredBytes) {
            Log.i(TAG, "Auto-accept declined for $transferId: needs $requiredBytes B, $freeBytes B free")
            return false
        }

        Log.i(TAG, "Auto-accepting $transferId from trusted device $sender into $folderUri")
        // Returns true before the accept runs; if the offer is replaced or rejected during the
        // delay, acceptIncoming's id check drops the call.
        scope.launch {
            // Brief delay before accepting.
            delay(800)
            // Auto-accept selects every offered file.
            acceptIncoming(transferId, destination, offer.files.indices.toSet())
        }
        return true
    }

    /**
     * Accepts the held offer into destination: writes one receive row per file, then either
     * rejects when nothing is left to receive or starts the foreground service, the negotiation
     * timeout and, on IO, the writer and the transfer_accept. resumeFileIndex and resumeFromBytes
     * come from incomingResume when a batch is resumed.
     */
    fun acceptIncoming(
        transferId: String,
        destination: Uri,
        selectedIndices: Set<Int>,
        resumeFromBytes: Long = 0L,
        resumeFileIndex: Int = 0
    ) {
        val pending = pendingIncoming ?: return
        // Calls for any other offer id are ignored, which also drops delayed accepts of a replaced
        // offer.
        if (pending.transferId != transferId) return
        // Dismiss the offer notification before accepting.
        IncomingTransferActivity.cancelOfferNotification(context, transferId)
        // Stored before any row or writer is created, since startIncomingFile reads it.
        incomingDestinationRoot = destination

        pending.files.forEachIndexed { index, file ->
            val persistedId = if (index == 0) pending.transferId else "${pending.transferId}_$index"
            // Rows already COMPLETED from an earlier session are kept as they are.
            if (transferStore.find(persistedId)?.state == TransferState.COMPLETED) return@forEachIndexed
            // Deselection is checked first, so an unselected file is CANCELLED even below the
            // resume point. Example with 4 files, selected {0,2,3}, resume file 2 at 1000 bytes:
            // file 0 COMPLETED, file 1 CANCELLED, file 2 TRANSFERRING at 1000, file 3
            // WAITING_NETWORK at 0.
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
            // A new StoredTransfer is built, so fields not set here take the data class defaults
            // rather than values from an earlier row.
            transferStore.put(
                StoredTransfer(
                    transferId = persistedId,
                    sourceUri = destination.toString(),
                    targetUserId = pending.senderUserId,
                    targetDeviceId = pending.senderDeviceId.orEmpty(),
                    files = listOf(file),
                    state = state,
                    completedBytes = progressedBytes,
                    error = if (index !in selectedIndices) "declined_locally" else null,
                    completedFileIndex = 0,
                    completedAt = if (index < resumeFileIndex) System.currentTimeMillis() else null,
                    isOutgoing = false,
                    rootId = pending.transferId,
                    comment = pending.comment
                )
            )
        }
        // First file to receive at or after the resume point; e.g. resume file 2 with selection
        // {0,1} gives null and the offer is rejected.
        val firstSelected = (resumeFileIndex until pending.files.size).firstOrNull { it in selectedIndices }
        if (firstSelected == null) {
            Log.w(TAG, "Nothing selected in ${pending.transferId}; rejecting instead of accepting")
            socket?.sendTransferResponse(
                event = "transfer_reject",
                targetUserId = pending.senderUserId,
                targetDeviceId = pending.senderDeviceId,
                transferId = pending.transferId
            )
            pendingIncoming = null
            return
        }

        // The resume offset applies only when the first selected file is the resume file; if that
        // file was deselected, the next one starts at byte 0.
        val resumeBytes = if (firstSelected == resumeFileIndex) resumeFromBytes else 0L
        PeerTransferForegroundService.start(
            context = context,
            id = pending.transferId,
            title = pending.files[firstSelected].name
        )
        // Armed before transfer_accept is sent; if no data channel opens within 45 s, the offer
        // fails with Negotiation timed out.
        scheduleNegotiationTimeout(pending.transferId)
        // startIncomingFile does blocking content-resolver and hashing work and can throw, so it
        // runs off the main thread; acceptIncomingTask then sends the transfer_accept.
        scope.launch(Dispatchers.IO) {
            acceptIncomingTask(pending, this@PeerTransferManager, resumeBytes, firstSelected, selectedIndices)
        }
    }

    /**
     * Declines the held offer; a missing or mismatched offer is only logged. The offer is cleared
     * and released even when the reject could not be sent.
     */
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
            event = "transfer_reject",
            targetUserId = pending.senderUserId,
            targetDeviceId = pending.senderDeviceId,
            transferId = pending.transferId
        )
        Log.i(TAG, "rejectIncoming($transferId): sent=$sent socket=${socket != null}")
        pendingIncoming = null
        PeerTransferEngineSelector.releaseIncomingOffer(transferId)
    }

    /**
     * Opens the writer for one file of the accepted offer at resumeFromBytes, and throws when the
     * destination folders or file cannot be created. Its completion callback chains the next file
     * through finishIncomingFile, so only the first file is started from acceptIncomingTask.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun startIncomingFile(offer: IncomingOffer, fileIndex: Int, resumeFromBytes: Long) {
        // A writer still open from the previous file or session is cancelled first.
        incomingWriter?.cancel()
        val root = incomingDestinationRoot ?: return
        val metadata = offer.files[fileIndex]
        val output = resolveIncomingFileUri(root, metadata)
        val persistedId = if (fileIndex == 0) offer.transferId else "${offer.transferId}_$fileIndex"
        val startedAt = System.currentTimeMillis()
        // The row is marked TRANSFERRING with its destination before any bytes arrive.
        transferStore.update(persistedId) {
            it.copy(destinationUri = output.toString(), startedAt = startedAt, state = TransferState.TRANSFERRING)
        }
        lastIncomingPercent = -1
        lastIncomingBytes = resumeFromBytes
        lastIncomingProgressUpdate = startedAt
        // Later files and resumed starts keep the earlier batch start time.
        if (fileIndex == 0 && resumeFromBytes == 0L) incomingStartTime = startedAt
        incomingWriter = PeerIncomingFileWriter(
            context.contentResolver,
            output,
            metadata.size,
            metadata.hash,
            { bytes ->
                reportIncomingProgress(metadata, persistedId, offer, startedAt, resumeFromBytes, fileIndex, bytes)
            },
            { ok, _ ->
                if (ok) {
                    // Only a verified file is stored COMPLETED here; a failed one reaches
                    // onIncomingFailed through finishIncomingFile.
                    val completedAt = System.currentTimeMillis()
                    transferStore.update(persistedId) {
                        it.copy(
                            state = TransferState.COMPLETED,
                            completedBytes = metadata.size,
                            destinationUri = output.toString(),
                            completedAt = completedAt,
                            error = null
                        )
                    }
                }
                // The writer is cleared before chaining, so the next startIncomingFile call
                // does not cancel the writer that just finished. finishIncomingFile chains the
                // next file (always from offset 0), or ends the offer after the last one, and
                // tells the sender the file_result.
                incomingWriter = null
                finishIncomingFile(fileIndex, offer, ok)
            },
            { status ->
                Log.d(TAG, "Incoming writer status: $status")
                // The status value reported by the writer is sent back as the acknowledged chunk
                // index.
                sendChunkAck(status)
            },
            { error ->
                incomingWriter = null
                // A write error fails the whole offer, not just this file.
                reportIncomingFailure(offer, error)
            },
            resumeFromBytes
        )
        // Zero-byte files, and files resumed at their end, receive no data, so complete them right
        // away.
        if (resumeFromBytes == metadata.size) incomingWriter?.completeEmptyFile()
    }
    private fun StoredTransfer.withDestination(uri: Uri, startTime: Long): StoredTransfer =
        copy(destinationUri = uri.toString(), startedAt = startedAt ?: startTime)

    /**
     * Throttled receive-side progress: updates the row's bytes and speed figures, the notification
     * and UI listeners. An update is skipped only when at most 500 ms passed and the whole percent
     * is unchanged.
     */
    private fun reportIncomingProgress(
        metadata: PeerFileMetadata,
        transferId: String,
        offer: IncomingOffer,
        startTime: Long,
        fileStartBase: Long,
        fileIndex: Int,
        currentBytes: Long,
    ) {
        val now = System.currentTimeMillis()
        val deltaTime = (now - lastIncomingProgressUpdate).coerceAtLeast(0)
        // Percent of the current file, with the size coerced to at least 1 to avoid dividing by
        // zero; e.g. 10,485,760 of 41,943,040 bytes is 25.
        val percent = ((currentBytes * 100) / metadata.size.coerceAtLeast(1)).toInt()
        // Throttle updates: only report when enough time passed or the percentage changed.
        if (deltaTime <= 500 && percent == lastIncomingPercent) return
        // Instant speed since the last reported update; e.g. 2,097,152 more bytes in 1000 ms gives
        // 2,097,152 B/s. A zero interval gives 0.
        val instant = if (deltaTime > 0) ((currentBytes - lastIncomingBytes) * 1000 / deltaTime) else 0L
        lastIncomingProgressUpdate = now
        lastIncomingPercent = percent
        lastIncomingBytes = currentBytes
        transferStore.update(transferId) { current ->
            val minSpeed = when {
                // 0 stands for no minimum yet, so the first measured speed is taken.
                current.minSpeedBps == 0L -> instant
                instant < current.minSpeedBps -> instant
                else -> current.minSpeedBps
            }
            val maxSpeed = if (instant > current.maxSpeedBps) instant else current.maxSpeedBps
            // Average over this file's session only: bytes since fileStartBase, the resume offset,
            // divided by time since startTime; e.g. resumed at 4 MiB and at 12 MiB after 4000 ms
            // gives 2,097,152 B/s.
            val averageSpeed = ((now - startTime).coerceAtLeast(0))
                .takeIf { it > 0 }
                ?.let { elapsed -> ((currentBytes - fileStartBase) * 1000 / elapsed) } ?: 0L
            current.copy(
                // A cancel stored meanwhile stays; progress never revives a row.
                state = if (current.state == TransferState.CANCELLED) current.state else TransferState.TRANSFERRING,
                completedBytes = currentBytes,
                completedFileIndex = fileIndex,
                retryCount = if (current.retryCount != 0) 0 else current.retryCount,
                totalDurationMs = current.totalDurationMs + deltaTime,
                minSpeedBps = minSpeed,
                maxSpeedBps = maxSpeed,
                avgSpeedBps = averageSpeed,
            )
        }
        // The notification is keyed by the root id but shows the current file's percent.
        PeerTransferForegroundService.progress(context, offer.transferId, percent)
        broadcast("transfer_progress", JsonObject().apply {
            addProperty("transfer_id", transferId)
            addProperty("progress", currentBytes)
            addProperty("total", metadata.size)
        })
    }

    /**
     * Runs the receive-side completion, then reports file_result to the sender. Any exception from
     * completion, such as the next file failing to open, turns verified into false.
     */
    private fun finishIncomingFile(
        fileIndex: Int,
        offer: IncomingOffer,
        success: Boolean,
    ) {
        val result = runCatching { onIncomingFileCompleted(offer, fileIndex, success) }
        val verified = result.isSuccess && success
        // Sent after onIncomingFileCompleted has already opened the next file's writer, so the
        // sender, which waits for this result before the next file, finds the receiver ready.
        // After a failure onIncomingFailed has already dropped the transport and nothing is sent.
        transport?.sendControl(gson.toJson(mapOf("type" to "file_result", "file_index" to fileIndex, "verified" to verified)))
    }

    private fun reportIncomingFailure(offer: IncomingOffer, message: String) {
        onIncomingFailed(offer, message)
    }

    /**
     * Dropped without a transport.
     */
    private fun sendChunkAck(index: Int) {
        transport?.sendControl(gson.toJson(mapOf("type" to "chunk_ack", "chunk_index" to index)))
    }

    /**
     * Finishes one received file and moves on; after the last file it completes the offer, tells
     * the sender and releases the transport. Callbacks for an offer that is no longer held return
     * at once.
     */
    private fun onIncomingFileCompleted(offer: IncomingOffer, fileIndex: Int, verified: Boolean) {
        if (pendingIncoming?.transferId != offer.transferId) return
        if (!verified) {
            // A hash mismatch on any file fails the whole offer.
            onIncomingFailed(offer, "Hash mismatch")
            return
        }
        val completedId = if (fileIndex == 0) offer.transferId else "${offer.transferId}_$fileIndex"
        // A file the person left unticked keeps its declined row while the walk passes over it.
        transferStore.update(completedId) {
            if (it.state == TransferState.CANCELLED) it else it.copy(
                state = TransferState.COMPLETED,
                completedAt = System.currentTimeMillis(),
                completedBytes = offer.files[fileIndex].size,
            )
        }
        broadcast("transfer_completed", JsonObject().apply { addProperty("transfer_id", completedId) })
        // Example with files 0 to 3 where file 1 was cancelled: finishing 0 finds id_1 CANCELLED
        // and recurses for 1, which keeps the cancelled row, broadcasts it and starts file 2 from
        // byte 0.
        if (fileIndex < offer.files.lastIndex) {
            val nextId = "${offer.transferId}_${fileIndex + 1}"
            val nextStored = transferStore.find(nextId)
            // Files the user cancelled are skipped.
            if (nextStored?.state == TransferState.CANCELLED) {
                onIncomingFileCompleted(offer, fileIndex + 1, true)
            } else {
                startIncomingFile(offer, fileIndex + 1, 0)
            }
            return
        }
        // Last file: the negotiation timeout no longer applies.
        negotiationTimeoutJob?.cancel()
        val now = System.currentTimeMillis()
        // The root row also stands for file 0; completedFileIndex equal to the file count marks
        // the batch done.
        transferStore.update(offer.transferId) {
            if (it.state == TransferState.CANCELLED) it else it.copy(
                state = TransferState.COMPLETED,
                completedAt = now,
                error = null,
                completedFileIndex = offer.files.size,
            )
        }
        socket?.sendTransferState(offer.senderUserId, offer.senderDeviceId, offer.transferId, TransferState.COMPLETED, true)
        PeerTransferForegroundService.stop(context, offer.transferId)
        PeerSounds.play(context, PeerSounds.Event.TRANSFER_COMPLETED)
        pendingIncoming = null
        incomingWriter = null
        incomingDestinationRoot = null
        PeerTransferEngineSelector.releaseIncomingOffer(offer.transferId)
        broadcast("transfer_completed", JsonObject().apply { addProperty("transfer_id", offer.transferId) })
        val finishedTransport = transport
        // Tear down the transport after a short delay unless another transfer has taken it over.
        scope.launch {
            delay(750)
            // Skipped when a new offer arrived or another transport replaced this one during the
            // 750 ms.
            if (transport === finishedTransport && pendingIncoming == null) {
                cleanupTransport()
                dispatchNextQueuedOffer()
            }
        }
    }

    /**
     * Fails the held offer: marks its open rows FAILED with message, tells the sender, and
     * releases the notification, writer, destination, offer claim and transport. Calls for an
     * offer that is no longer held return at once, so a second failure path for the same offer
     * does nothing.
     */
    private fun onIncomingFailed(offer: IncomingOffer, message: String) {
        if (pendingIncoming?.transferId != offer.transferId) return
        IncomingTransferActivity.cancelOfferNotification(context, offer.transferId)
        negotiationTimeoutJob?.cancel()
        // Marks the root and every per-file record of this offer as failed. Files already
        // completed or cancelled keep their state, read again inside the update since the
        // sender's cancel may land meanwhile.
        transferStore.all()
            .filter { it.transferId == offer.transferId || it.rootId == offer.transferId }
            .forEach { stored ->
                if (stored.state != TransferState.COMPLETED && stored.state != TransferState.CANCELLED) {
                    transferStore.update(stored.transferId) { snap ->
                        if (snap.state == TransferState.COMPLETED || snap.state == TransferState.CANCELLED) snap
                        else snap.copy(state = TransferState.FAILED, error = message)
                    }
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

    /**
     * Finds or creates the destination document: each relative path folder is reused when it
     * exists as a folder and created otherwise, and an existing file of the same name is reused,
     * so a resumed file is written to the same document. Failures throw IllegalStateException
     * through error.
     */
    private fun resolveIncomingFileUri(root: Uri, file: PeerFileMetadata): Uri {
        var parent = DocumentFile.fromTreeUri(context, root) ?: error("Cannot open destination folder")
        file.relative_path?.split('/')?.filter { it.isNotBlank() }?.forEach { segment ->
            val existing = parent.findFile(segment)
            parent = if (existing != null && existing.isDirectory) existing else parent.createDirectory(segment)
                ?: error("Cannot create folder $segment")
        }
        val uri = parent.findFile(file.name)?.uri
            ?: parent.createFile(file.mime.ifBlank { "application/octet-stream" }, file.name)?.uri
            ?: error("Cannot create file ${file.name}")
        return uri
    }

    /**
     * Sender side, on the receiver's transfer_accept: checks it belongs to the active batch,
     * applies the receiver's resume point, accepted files and frame size to the stored rows,
     * rebuilds activeOutgoing and starts WebRTC. Synchronized on the manager, like start.
     */
    @Synchronized
    internal fun onTransferAccepted(payload: JsonObject) {
        val transferId = payload.str("transfer_id")
        Log.i("PeerTransferManager", "Transfer accepted by receiver: $transferId")
        val outgoing = activeOutgoing
        if (outgoing == null) {
            Log.w("PeerTransferManager", "Dropping transfer_accept for $transferId: no active outgoing transfer")
            return
        }
        // A blank rootId means the snapshot itself is the root.
        val activeRootId = outgoing.rootId.ifBlank { outgoing.transferId }
        // An accept naming either the snapshot id or its root is taken.
        if (transferId != outgoing.transferId && transferId != activeRootId) {
            Log.w("PeerTransferManager", "Dropping transfer_accept for $transferId: active transfer is ${outgoing.transferId}/$activeRootId")
            return
        }
        // A repeated accept is ignored once a transport exists and the batch is NEGOTIATING.
        if (transport != null && outgoing.state == TransferState.NEGOTIATING) {
            Log.i("PeerTransferManager", "Ignoring duplicate transfer_accept for $transferId: already negotiating")
            return
        }
        // An accept without sender_user_id is dropped.
        val senderUserId = payload.lng("sender_user_id") ?: return
        // The accepting device's id replaces the stored target, falling back to the stored one.
        val senderDeviceId = payload.str("sender_device_id") ?: outgoing.targetDeviceId
        val resumeBytes = payload.lng("resume_from_bytes") ?: 0L
        val resumeFileIndex = payload.int32("resume_file_index") ?: 0

        // Ordered, non-cancelled outgoing rows; their positions are the file indices used in
        // accepted_indices, resume_file_index and handleDataChannelOpen.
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
        // JSON nulls and indices outside the row range are dropped; e.g. [0, 2, 7] for 3 rows
        // gives {0, 2}.
        outgoingAcceptedIndices = acceptedJson?.mapNotNull { el ->
            if (el.isJsonNull) null else el.asInt
        }?.filter { it in fileRecords.indices }?.toSet()

        outgoingAcceptedIndices?.let { accepted ->
            Log.i("PeerTransferManager", "Receiver accepted files $accepted of ${fileRecords.size} for $activeRootId")
        }

        // Use the receiver's advertised frame payload, clamped into 512..16 KB;
        // 16 KB if it advertised none.
        outgoingFramePayloadSize = (payload.int32("max_frame_payload") ?: PeerTransferEngine.MAX_FRAME_PAYLOAD)
            .coerceIn(512, PeerTransferEngine.MAX_FRAME_PAYLOAD)
        Log.i("PeerTransferManager", "Receiver frame payload cap for $activeRootId: $outgoingFramePayloadSize bytes")

        // Update sibling records: skipped → CANCELLED; prior files below resume point →
        // COMPLETED; the resume file and the rest → NEGOTIATING, the resume file starting
        // at its resume offset.
        fileRecords.forEachIndexed { idx, rec ->
            val skipped = outgoingAcceptedIndices?.contains(idx)?.not() ?: false
            // Example with 3 rows, accepted {0,2}, resume file 1 at 500 bytes: row 0 COMPLETED
            // with its full size, row 1 CANCELLED as declined_by_receiver, row 2 NEGOTIATING at 0.
            val newState = when {
                skipped -> TransferState.CANCELLED
                idx < resumeFromIndex -> TransferState.COMPLETED
                else -> TransferState.NEGOTIATING
            }
            transferStore.update(rec.transferId) { r ->
                r.copy(
                    state = newState,
                    completedBytes = when {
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
        // completedFileIndex and completedBytes of this snapshot become the starting point of
        // handleDataChannelOpen, and sourceUris lines up with files row by row, using a row's
        // single sourceUri when its list is empty.
        activeOutgoing = rootRecord.copy(
            transferId = activeRootId,
            rootId = activeRootId,
            targetDeviceId = senderDeviceId,
            targetUserId = senderUserId,
            state = TransferState.NEGOTIATING,
            completedBytes = resumeFromBytes,
            files = fileRecords.flatMap { it.files },
            sourceUris = fileRecords.flatMap { r -> r.sourceUris.ifEmpty { listOf(r.sourceUri) } },
            completedFileIndex = resumeFromIndex
        )

        startOutgoingWebRtc(activeOutgoing!!)
    }

    /**
     * The receiver declined: every non-completed row of the named batch becomes CANCELLED with
     * declined_by_receiver, the slot and transport are freed only if that batch was active, and
     * the next queued batch is offered.
     */
    internal fun onTransferRejected(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val outgoing = activeOutgoing
        // Compares the active snapshot's root, or its own id when rootId is blank, with the
        // rejected id.
        val isActive = outgoing?.rootId?.ifBlank { outgoing.transferId } == transferId
        Log.i("PeerTransferManager", "onTransferRejected($transferId): isActive=$isActive activeOutgoing=${outgoing?.transferId}")
        // Cancel every sibling file that is not already COMPLETED.
        val fileRecords = batchForRoot(transferStore.all(), transferId)
        for (rec in fileRecords) {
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

    /**
     * The target of the active batch went offline: its rows are parked in WAITING_DEVICE and the
     * slot is freed; an event for any other device is ignored.
     */
    internal fun onDeviceOffline(payload: JsonObject) {
        val outgoing = activeOutgoing ?: return
        if (payload.str("target_device_id") == outgoing.targetDeviceId) {
            // The WAITING_DEVICE state is persisted before the slot is cleared, so this offer stays
            // stored; the auto-retry poll offers it (and any other queued one) again, rather than
            // an immediate dispatch that would offer the same batch back to the offline device.
            activeOutgoing = outgoing.copy(
                state = TransferState.WAITING_DEVICE,
                error = null
            )
            transferStore.updateAll(outgoing.rootId.ifBlank { outgoing.transferId }) {
                if (it.state == TransferState.COMPLETED) it else it.copy(state = TransferState.WAITING_DEVICE, error = null)
            }
            activeOutgoing = null
            PeerTransferForegroundService.stop(context, outgoing.transferId)
            // The poll re-offers queued batches after POLL_INTERVAL_MS (15 s).
            ensureAutoRetry()
        }
    }

    /**
     * Builds the sender's transport and SDP offer once the slot is free, waiting up to 20 checks
     * of 500 ms, 10 s in all, for a receive session to release it; if it stays busy the batch is
     * handled as interrupted. ICE servers are resolved fresh here, and the 45 s negotiation
     * timeout starts after the offer is created.
     */
    private fun startOutgoingWebRtc(transfer: StoredTransfer) {
        scope.launch {
            // A transport with no pending incoming offer is an orphan; reclaim it.
            if (transport != null && pendingIncoming == null) {
                Log.w("PeerTransferManager", "Reclaiming orphaned transport before outgoing WebRTC for ${transfer.transferId}")
                cleanupTransport()
            }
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
            iceServers = PeerIceServerResolver.resolve(context, api, sessions)
            iceServersFetchedAt = System.currentTimeMillis()
            val newTransport = createTransport()
            newTransport.createOffer(iceServers)
            scheduleNegotiationTimeout(transfer.transferId)
        }
    }
    /**
     * Receiver side: answers the sender's SDP offer for the held offer after checking the sender's
     * identity proof, waits up to 10 s for a busy transport, then creates the transport with
     * cached or refreshed ICE servers, accepts the offer and replays the ICE candidates buffered
     * so far.
     */
    internal fun onSignalOffer(payload: JsonObject) {
        val incoming = pendingIncoming ?: return
        if (payload.str("transfer_id") != incoming.transferId) return
        val signal = payload.getAsJsonObject("signal") ?: return
        val sdp = signal.str("sdp") ?: return

        scope.launch {
            // A failed identity check fails the whole offer, which also tells the sender FAILED.
            if (!verifyPeerSdp(incoming.senderDeviceId, incoming.transferId, signal, sdp)) {
                Log.e(TAG, "Rejecting SDP offer for ${incoming.transferId}: peer identity verification failed")
                onIncomingFailed(incoming, "Peer identity verification failed")
                return@launch
            }

            var waitTries = 0
            while (isTransportBusy() && waitTries < 20) {
                kotlinx.coroutines.delay(500)
                waitTries++
            }

            if (isTransportBusy()) {
                Log.w(TAG, "Giving up accepting signal_offer for ${incoming.transferId}: transport stayed busy.")
                onIncomingFailed(incoming, "Device busy with another transfer")
                return@launch
            }

            ensureIceServers {
                val webRtc = createTransport()
                webRtc.acceptOffer(sdp, iceServers)
                // Candidates that arrived while no transport existed were buffered by
                // onIceCandidate; they are added only after the remote offer is set.
                flushPendingSignalingIce(webRtc)
            }
        }
    }

    /**
     * Sender side: applies the receiver's SDP answer for the active batch after checking its
     * identity proof against the target device. A failed check fails the batch permanently, with
     * no retry.
     */
    internal fun onSignalAnswer(payload: JsonObject) {
        val out = activeOutgoing ?: return
        val expectedRoot = out.rootId.ifBlank { out.transferId }
        if (payload.str("transfer_id") != expectedRoot) return
        val signal = payload.getAsJsonObject("signal") ?: return
        val sdp = signal.str("sdp") ?: return

        scope.launch {
            if (!verifyPeerSdp(out.targetDeviceId, expectedRoot, signal, sdp)) {
                Log.e(TAG, "Aborting $expectedRoot: answer failed peer identity verification")
                failOutgoingPermanently(expectedRoot, "Peer identity verification failed")
                return@launch
            }
            // Applied to whichever transport is current when the check finishes.
            transport?.setRemoteAnswer(sdp)
        }
    }

    internal fun onIceCandidate(payload: JsonObject) {
        val signal = payload.getAsJsonObject("signal") ?: return
        val candidateSdp = signal.str("candidate") ?: run {
            Log.w(TAG, "Ignoring ICE candidate event with null payload")
            return
        }
        // A missing sdp_mid becomes an empty string and a missing line index becomes 0.
        val candidate = IceCandidate(
            signal.str("sdp_mid") ?: "",
            signal.int32("sdp_mline_index") ?: 0,
            candidateSdp
        )

        // Candidates arriving before the transport exists are buffered until the offer is accepted.
        if (transport == null) {
            synchronized(pendingSignalingIce) {
                pendingSignalingIce.add(candidate)
            }
        } else {
            transport?.addRemoteIce(candidate)
        }
    }

    /**
     * Copies and clears the buffer under its lock, then adds the candidates outside the lock.
     */
    private fun flushPendingSignalingIce(webRtc: PeerWebRtcTransport) {
        val list = synchronized(pendingSignalingIce) {
            pendingSignalingIce.toList().also { pendingSignalingIce.clear() }
        }
        list.forEach { webRtc.addRemoteIce(it) }
    }

    /**
     * Handles the peer's transfer_state for either direction. cancelled and failed update the
     * stored rows first; a failure of the active outgoing batch that was not cancelled locally is
     * handled as an interruption with retry instead. For the active batch, failed, cancelled and
     * completed then release the slot and transport and offer the next batch; other states are
     * ignored.
     */
    internal fun onTransferState(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val state = payload.str("state") ?: return

        if (state == "cancelled" || state == "failed") {
            // True when this device cancelled the transfer itself, so a failure report that
            // follows is treated like a cancel.
            val lockedByCancel = PeerTransferControl.isCancelled(transferId)
            val out = activeOutgoing
            val transferMatchesActiveOut = out != null && (out.rootId.ifBlank { out.transferId } == transferId)

            // Remote failure of the active batch: handleTransferInterrupted parks it for retry
            // with backoff and nothing below runs.
            if (state == "failed" && !lockedByCancel && transferMatchesActiveOut) {
                activeOutgoing?.let { t -> handleTransferInterrupted(t) }
                return
            }

            val mappedState = if (state == "cancelled") TransferState.CANCELLED else TransferState.FAILED
            val err = if (state == "failed") "Remote error" else "Remote cancelled"

            val allMatching = transferStore.all().filter { it.transferId == transferId || it.rootId == transferId }

            // With no row matching as root or child, update is still called for the id itself.
            if (allMatching.isEmpty()) {
                transferStore.update(transferId) {
                    it.copy(state = mappedState, error = err)
                }
            } else {
                // Rows already cancelled stay cancelled: a peer that reports a failure after a
                // local cancel (its connection closed first) does not turn them into FAILED.
                allMatching.forEach { tx ->
                    if (tx.state != TransferState.COMPLETED && tx.state != TransferState.CANCELLED) {
                        transferStore.update(tx.transferId) {
                            it.copy(state = mappedState, error = err)
                        }
                    }
                }
            }


            if (state == "cancelled" || lockedByCancel) {
                // The cancel flag is set for every outgoing row, and a send loop still running
                // checks it before each chunk.
                allMatching.filter { it.isOutgoing }.forEach { PeerTransferControl.cancel(it.transferId) }
                PeerTransferControl.cancel(transferId)
            } else {

                // Remote failure of a batch that is not active: allMatching holds the states read
                // before the FAILED update, so rows that were open move on to WAITING_NETWORK with
                // retries and bytes reset, and the poll re-offers them from the start.
                allMatching.filter { it.isOutgoing }.forEach { tx ->
                    if (tx.state != TransferState.COMPLETED && tx.state != TransferState.CANCELLED) {
                        transferStore.update(tx.transferId) { ob ->
                            ob.copy(
                                state = TransferState.WAITING_NETWORK,
                                retryCount = 0,
                                completedBytes = 0
                            )
                        }
                    }
                }
                ensureAutoRetry()
            }

            val pending = pendingIncoming
            // An incoming offer cancelled or failed by its sender is torn down here; its rows were
            // already updated above.
            if (pending != null && pending.transferId == transferId) {
                stopIncomingTransferFromRemote(pending, mappedState)
                return
            }
        }

        val out = activeOutgoing ?: return
        val root = out.rootId.ifBlank { out.transferId }
        if (transferId != root) return

        // A failed state that reaches this point was cancelled locally, since other failures of
        // the active batch returned above.
        if (state == "failed" || state == "cancelled") {
            activeOutgoing = null
            if (state == "failed") {
                playAlertSound()
            }
        } else if (state == "completed") {
            // While the send loop still awaits per-file results, a completed report resolves them
            // as verified and leaves the rest to the loop.
            if (pendingFileResults.isNotEmpty()) {
                pendingFileResults.values.forEach { it.complete(true) }
                return
            }

            val now = System.currentTimeMillis()

            val batchTransfers = transferStore.all().filter {
                it.isOutgoing && (it.transferId == root || it.rootId == root)
            }

            // Every outgoing row of the batch not yet COMPLETED is marked so now.
            batchTransfers.forEach { tx ->
                if (tx.state != TransferState.COMPLETED) {
                    transferStore.update(tx.transferId) {
                        it.copy(
                            state = TransferState.COMPLETED,
                            completedAt = now,
                            error = null
                        )
                    }
                }
            }

            // Marks the active snapshot's own row COMPLETED too (the merged snapshot itself, which
            // lists every file of the batch, is not written over the root row).
            transferStore.update(out.transferId) { markCompleted(now, it) }
            broadcast("transfer_completed", JsonObject().apply { addProperty("transfer_id", root) })
            activeOutgoing = null
        } else {
            return
        }


        // Shared teardown for failed, cancelled and completed: pending waits are cancelled so a
        // suspended sender wakes up, then the transport and service are released and the next
        // batch is offered.
        negotiationTimeoutJob?.cancel()


        pendingChunkAcks.values.forEach { it.cancel() }
        pendingChunkAcks.clear()
        pendingChunkLengths.clear()
        pendingFileResults.values.forEach { it.cancel() }
        pendingFileResults.clear()
             cleanupTransport()


        PeerTransferForegroundService.stop(context, out.transferId)
        dispatchNextQueuedOffer()
    }

    /**
     * Tears down the receive session after the sender cancelled or failed it; the caller already
     * updated the rows, and no state is sent back to the sender.
     */
    private fun stopIncomingTransferFromRemote(offer: IncomingOffer, state: TransferState) {
        pendingIncoming = null
        incomingDestinationRoot = null
        incomingWriter?.cancel()
        incomingWriter = null
        negotiationTimeoutJob?.cancel()
        cleanupTransport()
        PeerTransferForegroundService.stop(context, offer.transferId)
        PeerTransferEngineSelector.releaseIncomingOffer(offer.transferId)
        broadcast("transfer_interrupted", JsonObject().apply {
            addProperty("transfer_id", offer.transferId)
            addProperty(
                "error",
                if (state == TransferState.CANCELLED) "Remote cancelled" else "Remote error",
            )
        })
    }

    /**
     * Forwards pairing requests to UI listeners unchanged.
     */
    fun onPairingRequest(payload: JsonObject) {
        broadcast("pairing_request", payload)
    }

    /**
     * Dropped without a signaling socket.
     */
    fun sendPairingConfirmCode(targetUserId: Long, targetDeviceId: String, pairingId: String, code: String) {
        socket?.sendPairingConfirmCode(targetUserId, targetDeviceId, pairingId, code)
    }

    /**
     * Starts the single auto-retry poll when retryable rows exist, leaving out rows handled by the
     * multi engine. Every 15 s it fails rows at 25 retries with Retry limit reached and otherwise
     * calls dispatchNextQueuedOffer; e.g. 3 rows with 2 at 25 retries fails those two and still
     * dispatches. It stops when no retryable row is left or all are at the limit.
     */
    private fun ensureAutoRetry() {
        if (autoRetryJob?.isActive == true) return
        val retryable = transferStore.all().filter {
            it.state in autoRetryableStates && !it.viaMultiEngine
        }
        if (retryable.isEmpty()) return
        autoRetryJob = scope.launch {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                val pending = transferStore.all().filter {
                    it.state in autoRetryableStates && !it.viaMultiEngine
                }
                if (pending.isEmpty()) break
                pending.filter { it.retryCount >= MAX_AUTO_RETRIES }.forEach { stored ->
                    transferStore.update(stored.transferId) { failRetryLimit(it) }
                }
                // FAILED is itself a retryable state, so rows failed just above still count and
                // end the poll once nothing below the limit remains.
                if (pending.size == pending.count { it.retryCount >= MAX_AUTO_RETRIES }) break
                dispatchNextQueuedOffer()
            }
        }
    }

    /**
     * Offers the next queued outgoing batch when the slot and transport are free: picks the first
     * retryable outgoing row in store order, merges its batch into activeOutgoing, sends the offer
     * and marks the rows WAITING_RECEIVER. Nothing is offered while a batch is active, a receive
     * session holds the transport, or signaling cannot send.
     */
    fun dispatchNextQueuedOffer() {
        ensureAutoRetry()
        if (activeOutgoing != null) return
        // A transport without an incoming offer has no owner once no batch is active.
        if (transport != null && pendingIncoming == null) {
            Log.w(TAG, "Reclaiming orphaned transport before dispatching queued manifest")
            cleanupTransport()
        }
        if (isTransportBusy()) return

        val retryableStates = setOf(
            TransferState.CREATED,
            TransferState.WAITING_DEVICE,
            TransferState.WAITING_NETWORK,
        )
        val all = transferStore.all()
        val head = all.firstOrNull {
            it.isOutgoing && it.state in retryableStates && !it.viaMultiEngine
        } ?: return
        val rootId = head.rootId?.takeIf { it.isNotBlank() } ?: head.transferId
        val batch = batchForRoot(all, rootId).filter {
            it.isOutgoing && it.state != TransferState.CANCELLED
        }
        // COMPLETED rows stay in the batch, so the offered list keeps every non-cancelled file at
        // the same index as in earlier sessions.
        val allFiles = batch.flatMap { it.files }
        // A batch without files stays queued and nothing is offered.
        if (allFiles.isEmpty()) return
        val canonical = batch.firstOrNull { it.transferId == rootId } ?: batch.first()
        // The first non-blank comment of any row goes with the offer.
        val comment = batch.map { it.comment }.firstOrNull { !it.isNullOrBlank() }
        val personalCloud = canonical.personalCloud
        val transferId = rootId
        val sourceUris = batch.flatMap { stored ->
            stored.sourceUris.ifEmpty { listOf(stored.sourceUri) }
        }
        // Set before the offer is sent so an accept or device_offline arriving right away finds
        // the slot taken; a failed send clears it again.
        activeOutgoing = canonical.copy(
            transferId = transferId,
            rootId = rootId,
            files = allFiles,
            state = TransferState.WAITING_RECEIVER,
            sourceUris = sourceUris,
        )
        // true only when a socket exists and reports the send as done.
        val ok = socket?.sendTransferOffer(
            targetUserId = head.targetUserId,
            targetDeviceId = head.targetDeviceId,
            transferId = transferId,
            files = allFiles,
            comment = comment,
            personalCloud = personalCloud,
            initiatorDeviceId = canonical.initiatorDeviceId.takeIf { it.isNotEmpty() },
        ) == true
        if (!ok) {
            activeOutgoing = null
            Log.w(TAG, "Could not send offer for $transferId: signaling socket unavailable")
            return
        }
        Log.i(TAG, "Offered $transferId (${allFiles.size} files) to device ${head.targetDeviceId}")
        PeerTransferForegroundService.start(context, transferId, allFiles.first().name)
        // Completed entries keep their state so they are not offered again. A row whose state
        // changed since the offer went out (device_offline may already have answered) is kept.
        batch.forEach { stored ->
            if (stored.state == TransferState.COMPLETED) return@forEach
            transferStore.update(stored.transferId) {
                if (it.state != stored.state) it else markWaitingReceiver(transferId, it)
            }
        }
        // If no accept leads to an open data channel within 45 s, the batch is interrupted and
        // retried.
        scheduleNegotiationTimeout(transferId)
    }

    /**
     * Row order for a root comes from TransferQueuePolicy, and that order maps list positions to
     * file indices.
     */
    private fun batchForRoot(transfers: List<StoredTransfer>, rootId: String): List<StoredTransfer> =
        TransferQueuePolicy.orderedBatch(transfers, rootId)

    private fun isTransportBusy(): Boolean = transport != null

    /**
     * Makes a new transport current, closing any previous one. The holders are filled after
     * construction so the listener can test isCurrent and keep its own disconnect grace job.
     */
    private fun createTransport(): PeerWebRtcTransport {
        transport?.close()
        // The transport events need a reference to the transport that is still being constructed.
        val transportRef = Ref.ObjectRef<PeerWebRtcTransport>()
        val handleRef = Ref.ObjectRef<Job?>()
        transportRef.element = PeerWebRtcTransport(context, TransportListener(this, transportRef, handleRef))
        transport = transportRef.element
        return transportRef.element
    }

    /**
     * Parks the active outgoing batch after a lost connection, a busy transport or a failed
     * verification, or finishes a user cancel. A transfer whose root is not the active batch is
     * ignored, so late calls from an older session change nothing.
     */
    fun handleTransferInterrupted(transfer: StoredTransfer) {
        if (transfer.state == TransferState.COMPLETED) return
        val transferRoot = transfer.rootId?.takeIf { it.isNotBlank() } ?: transfer.transferId
        val activeRoot = activeOutgoing?.let {
            it.rootId?.takeIf { id -> id.isNotBlank() } ?: it.transferId
        }
        if (activeRoot != transferRoot) return

        iceServersFetchedAt = 0L
        cleanupTransport()
        pendingFileResults.values.forEach { it.cancel() }
        pendingFileResults.clear()
        PeerTransferForegroundService.stop(context, transfer.transferId)
        // The cancel flag is read for the id passed in, which for the merged snapshot is the root
        // id.
        val userCancelled = PeerTransferControl.isCancelled(transfer.transferId)
        // Counted up from the passed snapshot's retryCount, so each interruption moves one step
        // further along the backoff below.
        val retryCount = if (userCancelled) 0 else transfer.retryCount + 1
        val failState = if (userCancelled) TransferState.CANCELLED else TransferState.WAITING_NETWORK
        val error = if (userCancelled) null else "Connection interrupted"
        val interruptRoot = transfer.rootId?.takeIf { it.isNotBlank() } ?: transfer.transferId
        // This covers the root and its child entries. Completed or cancelled entries keep their
        // final state, read again inside the update since a peer's cancel may land meanwhile.
        transferStore.all()
            .filter { it.transferId == interruptRoot || it.rootId == interruptRoot }
            .forEach { stored ->
                if (stored.state == TransferState.COMPLETED || stored.state == TransferState.CANCELLED) return@forEach
                transferStore.update(stored.transferId) {
                    if (it.state == TransferState.COMPLETED || it.state == TransferState.CANCELLED) it
                    else markInterrupted(failState, error, retryCount, it)
                }
            }
        // Cleared so a later resume of this batch is not stopped by the old flag.
        PeerTransferControl.clear(transfer.transferId)
        activeOutgoing = null
        broadcast("transfer_interrupted", JsonObject().apply {
            addProperty("transfer_id", transfer.transferId)
            addProperty("error", error)
        })
        if (userCancelled) return
        playAlertSound()
        // Back off longer with each consecutive interruption.
        val delaysMs = longArrayOf(1000, 2000, 4000, 8000, 15000, 30000, 60000)
        // retryCount 1 waits 1000 ms, 3 waits 4000 ms, 7 or more wait 60000 ms; retryCount is at
        // least 1 here because user cancels returned above.
        val delayMs = delaysMs.getOrElse(retryCount - 1) { 60_000L }
        scope.launch {
            delay(delayMs)
            dispatchNextQueuedOffer()
        }
        ensureAutoRetry()
    }

    private fun playAlertSound() {
        PeerSounds.play(context, PeerSounds.Event.TRANSFER_FAILED)
    }

    /**
     * Ends an outgoing batch with no retry: cancels every pending wait, frees the transport and
     * slot, marks open rows FAILED with error, tells the receiver when a batch was active and
     * notifies listeners.
     */
    internal fun failOutgoingPermanently(rootId: String, error: String) {
        negotiationTimeoutJob?.cancel()
        pendingChunkAcks.values.forEach { it.cancel() }
        pendingChunkAcks.clear()
        pendingChunkLengths.clear()
        pendingFileResults.values.forEach { it.cancel() }
        pendingFileResults.clear()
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

    /**
     * Frees the shared transport: closes it, empties the ICE buffer and replaces the append scope.
     * The new scope is installed before the old one is cancelled, so data from a later transport
     * lands in a live scope while appends queued for the old one are dropped.
     */
    internal fun cleanupTransport() {
        transport?.close()
        transport = null
        synchronized(pendingSignalingIce) { pendingSignalingIce.clear() }
        val oldAppendScope = incomingAppendScope
        incomingAppendScope = createIncomingAppendScope()
        oldAppendScope.cancel()
    }

    /**
     * SupervisorJob keeps the scope usable after one failed append; failures are only logged.
     */
    private fun createIncomingAppendScope(): CoroutineScope {
        return CoroutineScope(
            SupervisorJob() +
                Dispatchers.IO.limitedParallelism(1) +
                CoroutineExceptionHandler { _, error ->
                    android.util.Log.e("PeerTransfer", "Incoming append failed", error)
                }
        )
    }

    /**
     * After 45 s, if the transfer still holds the outgoing slot or the incoming offer, the
     * transport is dropped and whatever is held then is reset: the outgoing batch goes back for
     * retry and the incoming offer fails. Data channel open, completion and teardown paths cancel
     * the job first.
     */
    private fun scheduleNegotiationTimeout(transferId: String) {
        negotiationTimeoutJob?.cancel()
        negotiationTimeoutJob = scope.launch {
            delay(45_000)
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

    /**
     * Runs ready at once, on the caller's thread, with a non-empty cache younger than 240 s;
     * otherwise resolves servers on the manager scope first. An empty resolved list is stored but
     * never counts as fresh.
     */
    private fun ensureIceServers(ready: () -> Unit) {
        val cached = iceServers
        if (cached.isNotEmpty() && System.currentTimeMillis() - iceServersFetchedAt < ICE_SERVERS_TTL_MS) {
            ready()
            return
        }
        scope.launch {
            iceServers = PeerIceServerResolver.resolve(context, api, sessions)
            iceServersFetchedAt = System.currentTimeMillis()
            ready()
        }
    }

    /**
     * Sends a broadcast limited to this package, carrying the event name and the payload as a JSON
     * string.
     */
    internal fun broadcast(event: String, payload: JsonObject) {
        val intent = Intent("com.mitetro.peer.EVENT").setPackage(context.packageName).apply {
            putExtra("event", event)
            putExtra("payload", payload.toString())
        }
        context.sendBroadcast(intent)
    }

    /**
     * Stores one CREATED outgoing row per file under a new batch id and tries to offer it at once;
     * returns the batch id even when files is empty and no row was written.
     */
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
        val trimmedComment = comment?.trim()?.takeIf { it.isNotEmpty() }
        files.forEachIndexed { index, meta ->
            val transferId = if (index == 0) batchId else "${batchId}_$index"
            // A shorter sourceUris list reuses its first entry, so sourceUris must not be empty
            // when files is not, or first throws NoSuchElementException.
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
                    comment = trimmedComment,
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
        // Unknown ids are ignored; the row's direction decides which cancel runs.
        val record = transferStore.find(transferId) ?: return
        if (!record.isOutgoing) {
            cancelIncomingTransfer(record)
            return
        }
        cancelOutgoingTransfer(record)
    }

    /**
     * Cancels a whole outgoing batch from any of its ids: rows not yet COMPLETED become CANCELLED,
     * the cancel flag is set for every row and the root, and the peer is told. An active batch has
     * its waits and transport torn down and the next batch offered after 250 ms; otherwise the
     * next batch is offered at once.
     */
    private fun cancelOutgoingTransfer(record: StoredTransfer) {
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

    /**
     * Puts a cancelled outgoing batch back in the queue: clears the cancel flags and moves every
     * CANCELLED row of the batch, including files the receiver declined, to WAITING_NETWORK with
     * error and retries reset. Returns false for an unknown, incoming or non-cancelled row.
     */
    fun resumeCancelledOutgoing(transferId: String): Boolean {
        val transfer = transferStore.find(transferId) ?: return false
        if (!transfer.isOutgoing || transfer.state != TransferState.CANCELLED) return false
        val logicalRootId =
                transfer.rootId?.takeIf(String::isNotBlank)
                        ?: transfer.transferId

        val rootRows = transferStore.all().filter {
            it.isOutgoing && (it.transferId == logicalRootId || it.rootId == logicalRootId)
        }
        if (rootRows.isEmpty()) return false

        PeerTransferControl.clear(logicalRootId)
        rootRows.forEach { row ->
            if (row.state == TransferState.CANCELLED) {
                PeerTransferControl.clear(row.transferId)
                transferStore.update(row.transferId) {
                    it.copy(
                            state = TransferState.WAITING_NETWORK,
                            error = null,
                            retryCount = 0
                    )
                }
            }
        }
        dispatchNextQueuedOffer()
        return true
    }

    /**
     * Cancels a receive batch from any of its ids: rows not yet COMPLETED become CANCELLED, and
     * when it is the held offer its writer, transport and claims are released. The sender is told
     * CANCELLED either way, through the offer or through the row's target fields, which hold the
     * sender on receive rows.
     */
    private fun cancelIncomingTransfer(transfer: StoredTransfer) {
        val rootId =
                transfer.rootId?.takeIf(String::isNotBlank)
                        ?: transfer.transferId
        IncomingTransferActivity.cancelOfferNotification(context, rootId)

        val rows = transferStore.all().filter {
            !it.isOutgoing && (it.transferId == rootId || it.rootId == rootId)
        }
        rows.forEach { row ->
            if (row.state != TransferState.COMPLETED) {
                transferStore.update(row.transferId) {
                    it.copy(
                            state = TransferState.CANCELLED,
                            error = "Cancelled by user"
                    )
                }
            }
        }

        val matchingOffer = pendingIncoming?.takeIf { it.transferId == rootId }
        if (matchingOffer != null) {
            pendingIncoming = null
            incomingDestinationRoot = null
            incomingWriter?.cancel()
            incomingWriter = null
            negotiationTimeoutJob?.cancel()
            cleanupTransport()
            PeerTransferForegroundService.stop(context, rootId)
            PeerTransferEngineSelector.releaseIncomingOffer(rootId)
            socket?.sendTransferState(
                    matchingOffer.senderUserId,
                    matchingOffer.senderDeviceId,
                    rootId,
                    TransferState.CANCELLED,
                    false
            )
        } else {
            socket?.sendTransferState(
                    transfer.targetUserId,
                    transfer.targetDeviceId,
                    rootId,
                    TransferState.CANCELLED,
                    false
            )
        }

        broadcast(
                "transfer_interrupted",
                JsonObject().apply {
                    addProperty("transfer_id", rootId)
                }
        )
    }

    /**
     * Example: an outgoing batch with 3 active rows and an incoming batch with 2 give two
     * cancelTransfer calls.
     */
    fun cancelAllTransfers() {
        // One cancel per logical transfer (root id) and direction.
        transferStore.all()
            .filter { it.state in TransferQueuePolicy.activeStates }
            .distinctBy { it.isOutgoing to (it.rootId?.takeIf(String::isNotBlank) ?: it.transferId) }
            .forEach { cancelTransfer(it.transferId) }
    }

    /**
     * An offer as received from signaling; files keep the sender's order, which fixes the file
     * indices used in accepts and persisted ids.
     */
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

    /**
     * Where a resumed receive restarts: the destination tree URI, the index of the first
     * unfinished file and its byte offset.
     */
    data class IncomingResume(
        val destination: Uri,
        val fileIndex: Int,
        val bytes: Long
    )

    /**
     * Routes events of one websocket client to the manager. Each callback first checks that its
     * client is still manager.socket, so events from a replaced or closed client are dropped.
     */
    private class SignalingEventListener(
        private val manager: PeerTransferManager,
        private val newClient: Ref.ObjectRef<PeerWebSocketClient?>,
        ) : PeerWebSocketClient.Listener {
        override fun onConnected() {
            if (manager.socket !== newClient.element) return
            Log.i("PeerTransferManager", "Signaling connected")
            // A successful connection resets the reconnect backoff.
            manager.reconnectAttempt = 0
            manager.broadcast("socket_connected", JsonObject())
        }

        override fun onEvent(event: String, payload: JsonObject) {
            if (manager.socket !== newClient.element) return
            when (event) {
                "transfer_accept" -> manager.onTransferAccepted(payload)
                "device_offline" -> {
                    manager.onDeviceOffline(payload)
                    manager.broadcast(event, payload)
                }

                "pairing_request" -> manager.onPairingRequest(payload)

                "incoming_transfer" -> {
                    // An offer without transfer_id is dropped.
                    val incomingTransferId = payload.str("transfer_id") ?: return
                    // Another engine may own this offer; only offers the selector assigns here are
                    // handled.
                    val shouldHandle =
                        PeerTransferEngineSelector.shouldHandleIncomingOffer(manager.context, incomingTransferId, false)
                    if (!shouldHandle) {
                        Log.d("PeerTransferManager", "Ignoring incoming offer $incomingTransferId owned by concurrent engine")
                        return
                    }
                    Log.i("PeerTransferManager", "Incoming transfer offer: $incomingTransferId")
                    manager.onIncomingTransfer(payload)

                    val matches =
                        manager.transferStore
                            .all()
                            .filter { (it.transferId == incomingTransferId || it.rootId == incomingTransferId) && !it.isOutgoing }

                    // Existing receive rows that are not all CANCELLED make this a resume: after
                    // 800 ms the batch is accepted into its earlier destination at the position
                    // incomingResume found. When onIncomingTransfer answered an all-done offer
                    // itself, pendingIncoming does not match and acceptIncoming does nothing.
                    if (matches.isNotEmpty() && matches.any { it.state != TransferState.CANCELLED }) {
                        Log.i("PeerTransferManager", "Found ${matches.size} existing records for $incomingTransferId")
                        val resume = manager.incomingResume(incomingTransferId)
                        if (resume != null) {
                            Log.i("PeerTransferManager", "Auto-resuming transfer $incomingTransferId from file ${resume.fileIndex} at ${resume.bytes} bytes")
                            manager.scope.launch {
                                delay(800)
                                // Every offered index is passed as selected, so a file declined
                                // earlier is selected again unless its row is COMPLETED.
                                val indices = (0 until payload.getAsJsonArray("files").size()).toSet()
                                manager.acceptIncoming(incomingTransferId, resume.destination, indices, resume.bytes, resume.fileIndex)
                            }
                            return
                        }
                    }

                    // Otherwise the offer is auto-accepted when allowed, or shown to the user.
                    if (manager.autoAcceptDestination(payload.str("sender_device_id"), incomingTransferId)) return
                    manager.pendingIncoming?.takeIf { it.transferId == incomingTransferId }?.let(manager::offerIncomingToUser)
                }

                "transfer_reject" -> manager.onTransferRejected(payload)
                "transfer_state" -> manager.onTransferState(payload)
                "signal_offer" -> manager.onSignalOffer(payload)
                "signal_answer" -> manager.onSignalAnswer(payload)
                "ice_candidate" -> manager.onIceCandidate(payload)

                "auth_ok" -> {
                    manager.isConnecting = false
                    // A missing user_id leaves the manager counted as disconnected.
                    manager.authenticatedUserId = payload.lng("user_id")
                    manager.broadcast(event, payload)
                    // Queued batches are offered as soon as signaling is authenticated.
                    manager.dispatchNextQueuedOffer()
                    // Warm up the trusted fingerprint lookup; the result and any failure are ignored.
                    manager.scope.launch {
                        // The empty id is never in the cache, so this always fetches the trusted
                        // list and fills the auto-receive flags autoAcceptDestination reads.
                        runCatching { manager.trustedFingerprint("") }
                    }
                }

                else -> manager.broadcast(event, payload)
            }
        }

        override fun onDisconnected(reason: String, cause: Throwable?) {
            if (manager.socket !== newClient.element) return
            manager.authenticatedUserId = null
            manager.isConnecting = false
            manager.socket = null
            Log.w("PeerTransferManager", "Signaling disconnected: $reason")
            val broadcastReason = cause?.friendlyMessage(manager.context) ?: reason.orEmpty()
            manager.broadcast("socket_disconnected", JsonObject().apply { addProperty("reason", broadcastReason) })

            // If we were waiting for an accept/reject from the receiver, reset the state
            val current = manager.activeOutgoing
            // Only a batch still waiting for an accept or negotiating depends on signaling; one
            // already transferring is left on its data channel.
            if (current != null && (current.state == TransferState.WAITING_RECEIVER || current.state == TransferState.NEGOTIATING)) {
                Log.i("PeerTransferManager", "Resetting outgoing transfer state due to signaling disconnect")
                manager.handleTransferInterrupted(current)
            }

            // A disconnect whose reason contains client closed is not retried.
            if (!reason.contains("client closed")) manager.scheduleReconnect()
        }
    }

    /**
     * Binds the transfer manager to a freshly-constructed [PeerWebRtcTransport] only while it is
     * still the current transport: drops ICE/SDP traffic from a superseded transport,
     * and starts each transport's disconnect grace timer.
     */
    internal class TransportListener(
        private val manager: PeerTransferManager,
        private val newTransport: Ref.ObjectRef<PeerWebRtcTransport>,
        private val disconnectGraceJob: Ref.ObjectRef<Job?>,
    ) : PeerWebRtcTransport.Events {

        /**
         * True while the manager's transport is the one this listener was built for.
         */
        fun isCurrent() = manager.transport === newTransport.element

        /**
         * Sends the local SDP to the peer with this device's proof attached: an offer goes to the
         * active batch's target, an answer to the held offer's sender.
         */
        override fun onLocalDescription(type: SessionDescription.Type, sdp: String) {
            if (!isCurrent()) return
            val out = manager.activeOutgoing
            val pendingIn = manager.pendingIncoming
            when (type) {
                SessionDescription.Type.OFFER -> {
                    if (out == null) return
                    Log.i("PeerTransferManager",
                        "Sending signal_offer for ${out.transferId}")
                    manager.socket?.sendSignal(
                        "signal_offer", out.targetUserId, out.targetDeviceId,
                        out.transferId, manager.signedSdpSignal(out.transferId, sdp),
                    )
                }
                SessionDescription.Type.ANSWER -> {
                    if (pendingIn == null) return
                    Log.i("PeerTransferManager",
                        "Sending signal_answer for ${pendingIn.transferId}")
                    manager.socket?.sendSignal(
                        "signal_answer", pendingIn.senderUserId, pendingIn.senderDeviceId,
                        pendingIn.transferId, manager.signedSdpSignal(pendingIn.transferId, sdp),
                    )
                }
                else -> Unit
            }
        }

        /**
         * Local candidates go to the outgoing target when a batch is active, otherwise to the
         * incoming sender; with neither, they are dropped.
         */
        override fun onLocalIce(candidate: IceCandidate) {
            if (!isCurrent()) return
            val payload = JsonObject().apply {
                addProperty("candidate", candidate.sdp)
                addProperty("sdp_mid", candidate.sdpMid)
                addProperty("sdp_mline_index", candidate.sdpMLineIndex)
            }
            val out = manager.activeOutgoing
            val pendingIn = manager.pendingIncoming
            if (out != null) {
                manager.socket?.sendSignal(
                    "ice_candidate", out.targetUserId, out.targetDeviceId,
                    out.transferId, payload,
                )
            } else if (pendingIn != null) {
                manager.socket?.sendSignal(
                    "ice_candidate", pendingIn.senderUserId, pendingIn.senderDeviceId,
                    pendingIn.transferId, payload,
                )
            }
        }

        /**
         * An open channel ends negotiation, so the timeout is cancelled; the send loop starts on
         * IO when an outgoing batch is active, and nothing more happens here otherwise.
         */
        override fun onDataChannelOpen() {
            if (!isCurrent()) return
            manager.negotiationTimeoutJob?.cancel()
            val out = manager.activeOutgoing ?: return
            manager.scope.launch(Dispatchers.IO) {
                handleDataChannelOpen(out, manager, this@TransportListener)
            }
        }

        /**
         * Appends run one after another on the single-thread append scope, keeping the order the
         * frames arrived in.
         */
        override fun onData(bytes: ByteArray) {
            if (!isCurrent()) return
            manager.incomingAppendScope.launch {
                appendIncomingData(manager, bytes)
            }
        }

        /**
         * Malformed JSON and unknown message types are ignored.
         */
        override fun onControl(message: String) {
            if (!isCurrent()) return
            val json = runCatching { manager.gson.fromJson(message, JsonObject::class.java) }
                .getOrNull() ?: return
            when (json.str("type")) {
                "chunk_ack" -> {
                    val index = json.int32("chunk_index") ?: return
                    // The entry stays until the sender has awaited it (an ack may arrive first); a
                    // duplicate ack for the same chunk completes nothing new.
                    manager.pendingChunkAcks[index]?.complete(true)
                }
                // Receiver: a chunk's bytes are about to arrive.
                "chunk_meta" -> {
                    // A message missing any field is dropped, and with no writer open nothing is
                    // expected.
                    val index = json.int32("chunk_index") ?: return
                    val offset = json.lng("offset") ?: return
                    val length = json.int32("length") ?: return
                    manager.incomingWriter?.expectChunk(index, offset, length)
                }
                // Sender: receiver's verification result for one file of a batch.
                "file_result" -> {
                    val index = json.int32("file_index") ?: return
                    // A missing or null verified flag counts as a failed verification.
                    val verified = json.get("verified")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
                    manager.pendingFileResults[index]?.complete(verified)
                }
            }
        }

        /**
         * The kind is the text after the first colon, or the whole state when there is none.
         * connected cancels a pending grace job; failed, disconnected and closed replace it with a
         * new handleConnectionState run; anything else is ignored.
         */
        override fun onConnectionState(state: String) {
            if (!isCurrent()) {
                Log.d("PeerTransferManager", "Ignoring '$state' from a superseded transport")
                return
            }
            val kind = state.substringAfter(':')
            if (kind == "connected") {
                disconnectGraceJob.element?.cancel()
                disconnectGraceJob.element = null
                return
            }
            if (kind !in setOf("failed", "disconnected", "closed")) return
            disconnectGraceJob.element?.cancel()
            disconnectGraceJob.element = manager.scope.launch {
                handleConnectionState(kind, this@TransportListener, manager)
            }
        }

        /**
         * Errors are only logged; connection state changes drive recovery.
         */
        override fun onError(message: String) {
            Log.e("PeerTransferManager", "WebRTC error: $message")
        }

        // Sender-side progress tracking
        var lastOutgoingBytes: Long = 0
        /**
         * Per-listener, so each new transport starts with fresh sender progress figures.
         */
        var outgoingStartTime: Long = 0
        var lastOutgoingPercent: Int = -1
        var lastOutgoingProgressUpdate: Long = 0
    }

    /**
     * These helpers suspend the caller for the given delay before connecting or dispatching.
     */
    internal suspend fun connectSignalingAfterDelay() {
        delay(1_000L)
        connectSignaling()
    }

    internal suspend fun dispatchAfterDelay(delayMs: Long) {
        delay(delayMs)
        dispatchNextQueuedOffer()
    }

    internal suspend fun reconnectAfterDelay(delayMs: Long) {
        delay(delayMs)
        connectSignaling()
    }

    /**
     * Suspending wrapper around dispatchNextQueuedOffer.
     */
    internal suspend fun dispatchNextOffer() {
        dispatchNextQueuedOffer()
    }

    companion object {
        private const val TAG = "PeerTransferManager"
        private const val AUTO_RETRY_PERIOD_MS = 15_000L
        private const val AUTO_RETRY_MAX_ATTEMPTS = 25
        /**
         * Grace period a disconnected transport gets before the session is reset.
         */
        private const val DISCONNECT_GRACE_MS = 8_000L
        private const val ICE_SERVERS_TTL_MS = 240_000L
        private const val TRUSTED_FINGERPRINTS_TTL_MS = 600_000L

        /**
         * These values match the error texts written on declined rows; onIncomingTransfer compares
         * ERROR_DECLINED_LOCALLY to recognise finished offers.
         */
        const val ERROR_DECLINED_BY_RECEIVER = "declined_by_receiver"
        const val ERROR_DECLINED_LOCALLY = "declined_locally"

        /**
         * A row retried this many times is failed by the poll.
         */
        private const val MAX_AUTO_RETRIES = 25
        private const val POLL_INTERVAL_MS = 15_000L

        /**
         * completedBytes becomes the total size of the row's own files.
         */
        private fun markCompleted(now: Long, transfer: StoredTransfer) = transfer.copy(
            state = TransferState.COMPLETED,
            completedBytes = transfer.files.sumOf { it.size },
            completedAt = now,
        )

        /**
         * Stamps the batch root id on each row marked as waiting for the receiver.
         */
        private fun markWaitingReceiver(rootId: String, transfer: StoredTransfer) = transfer.copy(
            state = TransferState.WAITING_RECEIVER,
            rootId = rootId,
        )

        private fun markInterrupted(state: TransferState, errorMessage: String?, retryCount: Int, transfer: StoredTransfer) = transfer.copy(
            state = state,
            error = errorMessage,
            retryCount = retryCount,
        )

        private fun withConnectionInterrupted(transfer: StoredTransfer) = transfer.copy(
            state = TransferState.WAITING_NETWORK,
            error = "Connection interrupted",
            retryCount = transfer.retryCount + 1,
        )

        /**
         * FAILED rows with this error are not revived by restart recovery, whose list of
         * recoverable errors does not include it.
         */
        private fun failRetryLimit(transfer: StoredTransfer) = transfer.copy(
            state = TransferState.FAILED,
            error = "Retry limit reached",
        )

        @Volatile
        private var instance: PeerTransferManager? = null

        /**
         * Double-checked: the volatile read skips the lock once created, and the application
         * context keeps the singleton from holding on to an Activity.
         */
        fun getInstance(context: Context): PeerTransferManager {
            return instance ?: synchronized(this) {
                instance ?: PeerTransferManager(context.applicationContext).also { instance = it }
            }
        }

        /** Sender side, once the data channel is open: sends every accepted file of [transfer]. */
        private suspend fun handleDataChannelOpen(
            transfer: StoredTransfer,
            manager: PeerTransferManager,
            owner: TransportListener,
        ) {
            // The notification names the file the session starts or resumes at.
            PeerTransferForegroundService.start(
                manager.context,
                transfer.transferId,
                transfer.files[transfer.completedFileIndex].name,
            )
            owner.lastOutgoingPercent = -1
            owner.lastOutgoingBytes = transfer.completedBytes
            val startTime = System.currentTimeMillis()
            owner.lastOutgoingProgressUpdate = startTime
            // A fresh batch records its start time on the root row off the main thread; a resumed
            // session keeps the stored start.
            if (transfer.completedFileIndex == 0 && transfer.completedBytes == 0L) {
                owner.outgoingStartTime = startTime
                manager.scope.launch(Dispatchers.IO) {
                    updateTransferStartTime(manager.transferStore, transfer, startTime)
                }
            } else if (owner.outgoingStartTime == 0L) {
                owner.outgoingStartTime = startTime
            }

            var transferCompleted = true
            run {
                // Starts at the resume file recorded by onTransferAccepted.
                var fileIdx = transfer.completedFileIndex
                val totalFiles = transfer.files.size
                loop@ while (fileIdx < totalFiles) {
                    val metadata = transfer.files[fileIdx]
                    val fileTransferId = if (fileIdx == 0) transfer.transferId else "${transfer.transferId}_$fileIdx"
                    owner.lastOutgoingPercent = -1
                    owner.lastOutgoingProgressUpdate = System.currentTimeMillis()

                    // Check if the transfer was cancelled before starting this file
                    val currentRecord = manager.transferStore.find(fileTransferId)
                    // Rows cancelled after the accept are skipped without sending.
                    if (currentRecord?.state == TransferState.CANCELLED) {
                        fileIdx++; continue@loop
                    }

                    // Skip files that the receiver did not accept
                    val acceptedIndices = manager.outgoingAcceptedIndices
                    // Example: accepted {0,2} in a 3-file batch sends files 0 and 2 only.
                    if (acceptedIndices != null && !acceptedIndices.contains(fileIdx)) {
                        Log.i("PeerTransferManager", "Skipping file $fileIdx (${metadata.name}): not accepted by receiver")
                        fileIdx++; continue@loop
                    }

                    val now = System.currentTimeMillis()
                    manager.transferStore.update(fileTransferId) {
                        // startedAt keeps its first value across resumed sessions.
                        it.copy(startedAt = it.startedAt ?: now)
                    }

                    // Only the first file of this session resumes mid-file; later files start at
                    // byte 0.
                    val resumeOffset = if (fileIdx == transfer.completedFileIndex) transfer.completedBytes else 0L
                    owner.lastOutgoingBytes = resumeOffset
                    // Registered before sending, since onControl drops a file_result that has no
                    // entry.
                    manager.pendingFileResults[fileIdx] = CompletableDeferred()

                    val success = try {
                        // sendFile drives the chunk loop through these callbacks: before each
                        // chunk it registers an ack and announces the chunk with chunk_meta, sends
                        // the frame over whichever transport is current at that moment, and waits
                        // for the receiver's chunk_ack. A null transport makes a send return
                        // false, and a cancelled row or a false awaitReady aborts the file.
                        manager.transferEngine.sendFile(
                            sourceUri = Uri.parse(transfer.sourceUriFor(fileIdx)),
                            metadata = metadata,
                            send = { frame, length -> sendTransportChunk(manager.transport, frame, length) },
                            shouldAbort = { !isChunkSendable(fileTransferId, transfer) },
                            onBeforeChunk = { chunkIndex, offset, length ->
                                manager.pendingChunkAcks[chunkIndex] = CompletableDeferred()
                                manager.pendingChunkLengths[chunkIndex] = length
                                manager.transport?.sendControl(manager.gson.toJson(
                                    mapOf("type" to "chunk_meta", "chunk_index" to chunkIndex,
                                        "offset" to offset, "length" to length)
                                ))
                            },
                            awaitAck = { chunkIndex ->
                                awaitChunkAckOrTimeout(manager, chunkIndex)
                            },
                            onProgress = { done ->
                                val now = System.currentTimeMillis()
                                val dt = (now - owner.lastOutgoingProgressUpdate).coerceAtLeast(0L)
                                val percent = (done * 100L / metadata.size.coerceAtLeast(1L)).toInt()
                                if (dt > 500L || percent != owner.lastOutgoingPercent) {
                                    // Same throttle and speed figures as the receive side; e.g.
                                    // 1,600,000 bytes in 800 ms gives 2,000,000 B/s.
                                    val speed = if (dt > 0L) (done - owner.lastOutgoingBytes) * 1000L / dt else 0L
                                    owner.lastOutgoingProgressUpdate = now
                                    owner.lastOutgoingPercent = percent
                                    owner.lastOutgoingBytes = done
                                    val paused = PeerTransferControl.isPaused(transfer.transferId)
                                    // Cancelled wins over paused, and paused over transferring.
                                    val nextState = when {
                                        PeerTransferControl.isCancelled(fileTransferId) -> TransferState.CANCELLED
                                        paused -> TransferState.PAUSED
                                        else -> TransferState.TRANSFERRING
                                    }
                                    manager.transferStore.update(fileTransferId) {
                                        it.copy(
                                            // A cancel stored meanwhile stays; progress never revives a row.
                                            state = if (it.state == TransferState.CANCELLED) it.state else nextState,
                                            completedBytes = done,
                                            completedFileIndex = fileIdx,
                                            retryCount = if (it.retryCount != 0) 0 else it.retryCount,
                                            totalDurationMs = it.totalDurationMs + dt,
                                            minSpeedBps = if (it.minSpeedBps == 0L) speed else minOf(it.minSpeedBps, speed),
                                            maxSpeedBps = maxOf(it.maxSpeedBps, speed),
                                            avgSpeedBps = run {
                                                // Average over this session only, measured from
                                                // resumeOffset.
                                                val e = (now - startTime).coerceAtLeast(0L)
                                                if (e > 0L) (done - resumeOffset) * 1000L / e else 0L
                                            },
                                        )
                                    }
                                    // The notification tracks the batch root with the current
                                    // file's percent.
                                    PeerTransferForegroundService.progress(
                                        manager.context, transfer.transferId, percent,
                                    )
                                    manager.broadcast("transfer_progress", JsonObject().apply {
                                        addProperty("transfer_id", fileTransferId)
                                        addProperty("progress", done)
                                        addProperty("total", metadata.size)
                                    })
                                }
                            },
                            startAt = resumeOffset,
                            chunkSize = manager.outgoingFramePayloadSize,
                        )
                    } catch (exception: PeerSourceUnavailableException) {
                        // A source that cannot be read ends the batch with no retry and skips the
                        // completion handling below.
                        manager.failOutgoingPermanently(
                            transfer.transferId,
                            exception.message ?: "Source file is unavailable",
                        )
                        return
                    }
                    if (!success) {
                        // The pending result is dropped; a cancelled single file moves on to the
                        // next, anything else stops the batch as interrupted.
                        manager.pendingFileResults.remove(fileIdx)?.cancel()
                        if (!PeerTransferControl.isCancelled(fileTransferId)) {
                            transferCompleted = false; break@loop
                        }
                    } else {
                        manager.transferStore.update(fileTransferId) {
                            it.copy(state = TransferState.VERIFYING, completedBytes = metadata.size)
                        }
                        // Waits up to 30 s for the receiver's file_result; a timeout, a false
                        // result or a missing entry all count as not verified.
                        val verified = withTimeoutOrNull(30_000L) {
                            manager.pendingFileResults[fileIdx]?.await()
                        } == true
                        manager.pendingFileResults.remove(fileIdx)
                        if (!verified) {
                            transferCompleted = false; break@loop
                        }
                        manager.transferStore.update(fileTransferId) {
                            it.copy(state = TransferState.COMPLETED, completedBytes = metadata.size, completedAt = System.currentTimeMillis())
                        }
                        manager.broadcast("transfer_completed", JsonObject().apply {
                            addProperty("transfer_id", fileTransferId)
                        })
                    }
                    fileIdx++
                }
            }

            // A cancel or an interruption has already torn this transport down, and the next
            // batch, or a resumed session of this one, may own the shared state by now.
            if (!owner.isCurrent() && manager.activeOutgoing != null) return
            // All files sent and verified or skipped: the batch is done and the next one is
            // offered.
            if (transferCompleted) {
                PeerTransferControl.clear(transfer.transferId)
                manager.activeOutgoing = null
                manager.cleanupTransport()
                PeerTransferForegroundService.stop(manager.context, transfer.transferId)
                PeerSounds.play(manager.context, PeerSounds.Event.TRANSFER_COMPLETED)
                manager.dispatchNextQueuedOffer()
            } else {
                // handleTransferInterrupted itself returns unless this batch is still the active
                // one.
                manager.handleTransferInterrupted(transfer)
            }
        }

        /**
         * Receiver, on IO: opens the first file's writer before telling the sender, so the writer
         * exists before any chunk can arrive. If it cannot be opened, the offer fails with the
         * error's message.
         */
        private suspend fun acceptIncomingTask(
            offer: IncomingOffer,
            manager: PeerTransferManager,
            startBytes: Long,
            startIndex: Int,
            selectedIndices: Set<Int>,
            ) {
            val started = runCatching { manager.startIncomingFile(offer, startIndex, startBytes) }
            if (started.isFailure) {
                val message = started.exceptionOrNull()?.message ?: "Cannot open destination"
                Log.e("PeerTransferManager", "Cannot prepare incoming file for ${offer.transferId}: $message")
                manager.onIncomingFailed(offer, message)
                return
            }
            // Selected indices limited to the offer's range, in file order; e.g. {5, 0} for a
            // 2-file offer sends {0}.
            val responseIndices = offer.files.indices.filter { index -> index in selectedIndices }.toSet()
            val sent = manager.socket?.sendTransferResponse(
                event = "transfer_accept",
                targetUserId = offer.senderUserId,
                targetDeviceId = offer.senderDeviceId,
                transferId = offer.transferId,
                resumeFromBytes = startBytes,
                resumeFileIndex = startIndex,
                acceptedIndices = responseIndices
            ) == true
            // A failed send is only logged; the negotiation timeout armed in acceptIncoming fails
            // the offer if nothing follows.
            if (sent) {
                Log.i("PeerTransferManager", "Accepted ${offer.transferId}: files $responseIndices, starting at file $startIndex / $startBytes bytes")
            } else {
                Log.w("PeerTransferManager", "Could not send transfer_accept for ${offer.transferId}: signaling socket unavailable")
            }
        }

        private suspend fun handleConnectionState(
            normalized: String,
            listener: TransportListener,
            manager: PeerTransferManager,
            ) {
            // "disconnected" gets an 8 s grace period. If this listener is replaced or torn down
            // before this runs, nothing is reset.
            if (normalized == "disconnected") delay(DISCONNECT_GRACE_MS)
            // After the grace delay, a transport replaced meanwhile leaves the session alone; a
            // connected event during the delay cancels this job before it gets here.
            if (!listener.isCurrent()) return
            // Makes the next ensureIceServers call fetch ICE servers again.
            manager.iceServersFetchedAt = 0L
            manager.activeOutgoing?.let { manager.handleTransferInterrupted(it) }
            manager.pendingIncoming?.let { manager.onIncomingFailed(it, "Connection lost") }
        }

        /**
         * With no writer, for example after a failure or a cancel, the bytes are dropped.
         */
        private suspend fun appendIncomingData(manager: PeerTransferManager, data: ByteArray) {
            manager.incomingWriter?.append(data)
        }

        /**
         * false when no ack was registered for the index. A deferred cancelled by teardown makes
         * await throw CancellationException rather than return.
         */
        internal suspend fun awaitChunkAck(
            manager: PeerTransferManager,
            chunkIndex: Int
        ): Boolean {
            val ack = manager.pendingChunkAcks[chunkIndex] ?: return false
            return ack.await()
        }

        /**
         * Removing the length keeps the map from growing by one entry per chunk. Timeout example:
         * a 16,384-byte frame gets 15,000 + 512 = 15,512 ms; the 256 KiB fallback gets 15,000 +
         * 8,192 = 23,192 ms.
         */
        internal suspend fun awaitChunkAckOrTimeout(
            manager: PeerTransferManager,
            chunkIndex: Int
        ): Boolean {
            // Falls back to 256 KiB when the chunk's length was not recorded
            val payloadSize = manager.pendingChunkLengths.remove(chunkIndex) ?: PeerTransferEngine.CHUNK_SIZE
            val timeoutMs = chunkAckTimeoutMs(payloadSize)
            // A timeout gives false, the same as a missing ack.
            return withTimeoutOrNull(timeoutMs) { awaitChunkAck(manager, chunkIndex) } == true
        }

        /** 15 s (the send path's buffer wait) plus the chunk's bytes at 32 KB/s. */
        private fun chunkAckTimeoutMs(payloadSize: Int): Long = 15_000L + payloadSize / 32L

        /**
         * null when no result was registered for the file index, otherwise the receiver's verdict
         * once it arrives.
         */
        internal suspend fun awaitFileResult(
            manager: PeerTransferManager,
            index: Int
        ): Boolean? {
            val ack = manager.pendingFileResults[index] ?: return null
            return ack.await()
        }

        /**
         * A cancel flag on the file's row stops the send; otherwise awaitReady for the batch id
         * decides, and it may suspend first.
         */
        internal suspend fun isChunkSendable(currentId: String, current: StoredTransfer): Boolean {
            if (PeerTransferControl.isCancelled(currentId)) return false
            return PeerTransferControl.awaitReady(current.transferId)
        }

        /**
         * false when no transport exists.
         */
        internal suspend fun sendTransportChunk(
            transport: PeerWebRtcTransport?,
            bytes: ByteArray,
            length: Int
        ): Boolean {
            return transport?.sendChunk(bytes, length) ?: false
        }

        internal fun updateTransferStartTime(
            store: PeerTransferStore,
            current: StoredTransfer,
            startTime: Long
        ) {
            // Only startedAt changes; other fields keep the store's current values, not current's.
            store.update(current.transferId) { it.copy(startedAt = startTime) }
        }

    }
}
