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
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.IceCandidate

/**
 * Process-wide singleton: the constructor is private and getInstance hands it the application
 * context, so the held Context outlives any Activity. All mutable state below is shared between
 * the signaling callbacks, coroutines on the scope and public calls from the UI.
 */
class PeerMultiTransferManager private constructor(internal val context: Context) {
    /**
     * Runs on the main dispatcher; the SupervisorJob keeps one failed child coroutine from
     * cancelling the retry loop, timeouts and sends that share this scope.
     */
    internal val scope = CoroutineScope(
        Dispatchers.Main +
            SupervisorJob() +
            CoroutineExceptionHandler { _, throwable ->
                // Uncaught coroutine errors are logged instead of crashing the app.
                Log.d(TAG, "Suppressed coroutine error: ${throwable.message}")
            }
    )
    /**
     * Client for the account API calls used here: access tokens, websocket tickets, the
     * trusted-device list and ICE server resolution.
     */
    private val api = PeerApiClient()
    /**
     * Holds the stored login tokens; connectSignaling makes no attempt at all while its access
     * token is empty.
     */
    private val sessions = PeerSessionStore(context)
    /**
     * Local device identity, used both for the installation id sent with the websocket and for
     * signing outgoing SDP.
     */
    private val identity = PeerIdentityStore(context)
    /**
     * Encodes the control messages sent over the data channel and decodes file metadata and
     * personal-cloud tags from signaling payloads.
     */
    internal val gson = Gson()

    /**
     * Current signaling client, replaced by connectSignaling and set to null on network loss or
     * idle deactivation; read into a local before use because another thread may clear it.
     */
    @Volatile
    internal var socket: PeerWebSocketClient? = null

    /**
     * Set once signaling authenticates; isConnected requires it together with a socket, and it is
     * cleared wherever the socket is dropped.
     */
    @Volatile
    var authenticatedUserId: Long? = null
        internal set

    /**
     * Guard flag that keeps connectSignaling from starting a second attempt while one is still
     * pending.
     */
    @Volatile
    internal var isConnecting = false

    /**
     * Ensures start registers the default network callback only once for the lifetime of this
     * instance.
     */
    @Volatile
    private var networkCallbackRegistered = false

    /**
     * Handle of the periodic retry loop; ensureAutoRetry checks it so only one loop is active at a
     * time.
     */
    @Volatile
    private var autoRetryJob: Job? = null

    /**
     * Last resolved ICE server list; onSignalOffer reuses it while it is younger than
     * ICE_SERVERS_TTL_MS, whereas onTransferAccepted always resolves it again.
     */
    @Volatile
    private var iceServers: List<PeerIceServer> = emptyList()

    /**
     * Time of the last ICE resolution; zero together with an empty list forces the first offer to
     * resolve.
     */
    @Volatile
    internal var iceServersFetchedAt: Long = 0L

    // Fingerprint of each trusted device, cached briefly.
    @Volatile
    private var trustedFingerprints: Map<String, String> = emptyMap()

    /**
     * Auto-receive flag per trusted device, rebuilt in the same refresh as the fingerprints; a
     * missing or JSON-null flag is stored as false.
     */
    @Volatile
    private var trustedAutoReceive: Map<String, Boolean> = emptyMap()

    /**
     * Time of the last successful trusted-list refresh; the initial zero makes the first lookup
     * refresh.
     */
    @Volatile
    private var trustedFingerprintsAt: Long = 0L

    /** Resolve a trusted device's fingerprint, refreshing the cache when needed. */
    internal suspend fun trustedFingerprint(targetDeviceId: String): String? {
        // Single timestamp used both for the staleness test and as the new refresh time.
        val now = System.currentTimeMillis()
        // Ten-minute cache: refreshed at t = 0, a lookup at 599,999 ms still uses the cache, one
        // at 600,000 ms reloads.
        val stale = now - trustedFingerprintsAt >= TRUSTED_FINGERPRINTS_TTL_MS
        // A device absent from the cache triggers a reload even when the cache is fresh, so a
        // newly trusted device is found without waiting for expiry.
        if (stale || targetDeviceId !in trustedFingerprints) {
            // Any token, network or parsing failure becomes null here instead of propagating to
            // the signaling handler.
            val devices = runCatching {
                api.listTrustedDevices(api.validAccessToken(sessions))
                    .getAsJsonArray("devices")
            }.getOrNull()
            if (devices != null) {
                // Entries without a device_id are dropped; a device without a key_fingerprint is
                // stored with an empty string, which verifyPeerSdp reads as trusted but without a
                // registered identity key.
                trustedFingerprints = devices.mapNotNull { element ->
                    val obj = element.asJsonObject
                    val id = obj.str("device_id") ?: return@mapNotNull null
                    id to (obj.str("key_fingerprint") ?: "")
                }.toMap()
                // Built from the same response so both maps describe the same refresh.
                trustedAutoReceive = devices.mapNotNull { element ->
                    val obj = element.asJsonObject
                    val id = obj.str("device_id") ?: return@mapNotNull null
                    id to (obj.get("can_auto_receive")
                        ?.takeUnless { it.isJsonNull }
                        ?.asBoolean == true)
                }.toMap()
                // Only a successful load moves the timestamp, so after a failure the next lookup
                // tries again.
                trustedFingerprintsAt = now
            } else if (targetDeviceId !in trustedFingerprints) {
                return null
            }
        }
        // Null here means the device is not in the trusted list; an empty string means trusted
        // with no identity key.
        return trustedFingerprints[targetDeviceId]
    }

    /**
     * Reads the cache only and never refreshes, so it reflects the last trustedFingerprint load
     * and is false for every device before the first one.
     */
    private fun cachedAutoReceive(deviceId: String): Boolean =
        trustedAutoReceive[deviceId] == true

    // An SDP offer/answer is trusted only if its identity proof verifies and the
    // fingerprint of the embedded key matches the one pinned for the sender device.
    private suspend fun verifyPeerSdp(
        senderDeviceId: String?,
        transferId: String,
        signal: JsonObject,
        sdp: String,
    ): Boolean {
        // Three outcomes for the sender's fingerprint decide the proofless case: null rejects,
        // non-blank rejects, and only a blank entry (trusted, no key registered) is accepted.
        if (!PeerIdentityProof.isPresent(signal)) {
            // No proof attached: accepted only for peers that predate identity proofs,
            // i.e. trusted devices without a registered identity key.
            if (senderDeviceId.isNullOrBlank()) {
                Log.e(TAG, "Signal for $transferId carries no identity proof and no sender device id")
                return false
            }
            // Unlike the proof path below, this lookup runs before any signature check because
            // there is nothing else to check.
            val registeredFingerprint = trustedFingerprint(senderDeviceId)
            if (registeredFingerprint == null) {
                Log.e(TAG, "Signal for $transferId: could not confirm $senderDeviceId in the trusted list")
                return false
            }
            if (registeredFingerprint.isNotBlank()) {
                Log.e(TAG, "Signal for $transferId carries no identity proof, but $senderDeviceId " +
                    "has a registered identity key")
                return false
            }
            Log.w(TAG, "Signal for $transferId carries no identity proof (older peer?)")
            return true
        }
        // A valid proof is useless without a device to pin it to, so a missing sender id rejects
        // even a signed signal.
        if (senderDeviceId.isNullOrBlank()) {
            Log.e(TAG, "Signal for $transferId has a proof but no sender device id")
            return false
        }
        // The check is made against this transfer id and this SDP text, so a proof taken from
        // another signal does not pass here.
        if (!PeerIdentityProof.verify(signal, transferId, sdp)) {
            Log.e(TAG, "Signal for $transferId: signature does not match the embedded identity key")
            return false
        }
        // If the key or its fingerprint cannot be extracted the signal is rejected rather than
        // accepted.
        val embeddedKey = PeerIdentityProof.publicKey(signal) ?: return false
        val gotFingerprint = PeerIdentityProof.fingerprintNormalized(embeddedKey) ?: return false
        // Looked up only after the signature passed, so a forged signal does not trigger a
        // trusted-list refresh.
        val pinnedFingerprint = trustedFingerprint(senderDeviceId)
        if (pinnedFingerprint == null) {
            // Could not resolve the trusted device at all -> never trust.
            Log.e(TAG, "Signal for $transferId: could not confirm $senderDeviceId in the trusted list")
            return false
        }
        if (pinnedFingerprint.isBlank()) {
            // The peer has no registered identity key, so there is nothing to pin
            // the embedded key against; the signature was already verified above.
            Log.w(TAG, "Signal for $transferId: no registered fingerprint for $senderDeviceId; " +
                "signature verified without pinning")
            return true
        }
        // Both sides are compared in normalized form, so formatting differences between the stored
        // and computed fingerprints do not matter.
        if (gotFingerprint != PeerIdentityProof.normalizeFingerprint(pinnedFingerprint)) {
            Log.e(TAG, "Signal for $transferId: identity key fingerprint does not match $senderDeviceId")
            return false
        }
        return true
    }

    // Build an `sdp` signal carrying the identity proof.
    internal fun signedSdpSignal(transferId: String, sdp: String): JsonObject {
        return JsonObject().apply {
            addProperty("sdp", sdp)
            // The proof is computed over the same transfer id and SDP that the peer will verify
            // against.
            PeerIdentityProof.attach(this, identity, transferId, sdp)
        }
    }

    /**
     * Live outgoing sessions keyed by root transfer id; presence of a key means a send is being
     * negotiated or is running, and several handlers compare the stored instance by identity to
     * notice that a session was replaced.
     */
    internal val outgoing = ConcurrentHashMap<String, OutgoingSession>()
    /**
     * Live incoming sessions keyed by the offer's transfer id, added when an offer arrives and
     * removed on completion, failure, cancel, rejection or a remote state change.
     */
    internal val incoming = ConcurrentHashMap<String, IncomingSession>()

    /**
     * Persisted rows, one per file: the first file's row carries the root id itself and file n
     * carries root id plus "_n", with rootId pointing back to the batch.
     */
    internal val transferStore = PeerTransferStore.getInstance(context)
    /**
     * Reads source files through the content resolver and drives the chunked send loop in
     * runOutgoingSend.
     */
    private val transferEngine = PeerTransferEngine(context.contentResolver)

    /**
     * Rows in these states keep the retry loop running and are candidates for it.
     */
    private val autoRetryableStates = setOf(
        TransferState.CREATED,
        TransferState.WAITING_DEVICE,
        TransferState.WAITING_NETWORK,
    )

    // Optional interceptor for incoming personal-cloud offers.
    private var personalCloudIncomingInterceptor: ((IncomingOffer) -> Boolean)? = null

    /**
     * A null argument removes the interceptor, after which personal-cloud offers are not
     * auto-accepted.
     */
    fun setPersonalCloudIncomingInterceptor(interceptor: ((IncomingOffer) -> Boolean)?) {
        personalCloudIncomingInterceptor = interceptor
    }

    /**
     * Returns false without a socket; otherwise returns whatever the signaling client reports for
     * the send.
     */
    fun sendPersonalCloudEvent(event: String, data: JsonObject): Boolean {
        val current = socket ?: return false
        return current.send(event, data)
    }

    /** Pending incoming offer for [id], if any. */
    fun getPendingOffer(id: String): IncomingOffer? =
        incoming[id]?.offer

    /**
     * Synchronized on the same monitor as deactivateSignalingIfIdle so a start and a shutdown do
     * not interleave. Runs the recovery scan on every call, including the one made from
     * enqueueTransfer.
     */
    @Synchronized
    fun start() {
        recoverInterruptedTransfers()
        // connectSignaling has its own guards; this check only avoids calling it when already
        // authenticated.
        if (socket == null || !isConnected) {
            connectSignaling()
        }
        // The flag is set before registering, and is never cleared, so the callback is registered
        // once.
        if (!networkCallbackRegistered) {
            networkCallbackRegistered = true
            context.getSystemService(ConnectivityManager::class.java)
                .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    // A fresh default network triggers a queue pass; the pass returns early until
                    // signaling is authenticated.
                    override fun onAvailable(network: Network) {
                        scope.launch { dispatchNextQueuedOffer() }
                    }

                    override fun onLost(network: Network) {
                        Log.i(TAG, "Network lost")
                        // Drop the dead socket and clear `isConnecting` so signaling
                        // can be re-established later.
                        socket?.close()
                        socket = null
                        authenticatedUserId = null
                        isConnecting = false
                    }
                })
        }
    }

    /** Closes signaling when no work is pending; returns whether it did. */
    fun deactivateSignalingIfIdle(): Boolean {
        synchronized(this) {
            if (hasPendingWork()) return false
            // The field is cleared before the old client is closed, so code reading socket during
            // close sees null.
            val old = socket
            socket = null
            authenticatedUserId = null
            isConnecting = false
            old?.close()
            return true
        }
    }

    /**
     * A socket alone is not enough: until authenticatedUserId is set the connection is still
     * authenticating.
     */
    val isConnected: Boolean get() = socket != null && authenticatedUserId != null


    // After a process restart, multi-engine transfers that were in flight are parked as
    // waiting for the network so the retry path can pick them up again.
    private fun recoverInterruptedTransfers() {
        // Error texts that mark an interruption of a live connection rather than a permanent
        // failure; FAILED rows carrying one of them are revived below.
        val liveOutgoingFailures = setOf(
            "Connection lost", "Connection interrupted", "Negotiation timed out",
            "Signaling unavailable", "App restarted; resuming transfer"
        )
        // Every active outgoing state; a row left in one of them has lost its in-memory session.
        val resumeStates = setOf(
            TransferState.WAITING_RECEIVER, TransferState.NEGOTIATING, TransferState.CONNECTING,
            TransferState.AUTHENTICATING, TransferState.READY, TransferState.TRANSFERRING,
            TransferState.VERIFYING, TransferState.MIGRATING
        )
        // Only outgoing multi-engine rows; direct or single-engine transfers are left alone.
        val interruptedOutgoing = transferStore.all().filter { transfer ->
            transfer.viaMultiEngine && transfer.isOutgoing &&
                    (transfer.state in resumeStates ||
                            (transfer.state == TransferState.FAILED && transfer.error in liveOutgoingFailures))
        }
        if (interruptedOutgoing.isNotEmpty()) {
            interruptedOutgoing.forEach { interrupted ->
                transferStore.update(interrupted.transferId) {
                    // The retry count is reset, so a restored transfer gets the full
                    // AUTO_RETRY_MAX_ATTEMPTS again.
                    it.copy(
                        state = TransferState.WAITING_NETWORK,
                        error = "App restarted; resuming transfer",
                        retryCount = 0,
                    )
                }
            }
            Log.i(
                "PeerMultiTransferMgr",
                "Restored ${interruptedOutgoing.size} outgoing transfer record(s) after process restart"
            )
        }
        // Only incoming rows that were receiving or verifying are parked; the receiver cannot
        // resume on its own, so the error says it waits for the sender, and retryCount is kept.
        val interruptedIncoming = transferStore.all().filter { transfer ->
            transfer.viaMultiEngine && !transfer.isOutgoing &&
                    transfer.state in setOf(TransferState.TRANSFERRING, TransferState.VERIFYING)
        }
        if (interruptedIncoming.isNotEmpty()) {
            interruptedIncoming.forEach { interrupted ->
                transferStore.update(interrupted.transferId) {
                    it.copy(
                        state = TransferState.WAITING_NETWORK,
                        error = "App restarted; waiting for the sender",
                    )
                }
            }
            Log.i(
                "PeerMultiTransferMgr",
                "Parked ${interruptedIncoming.size} incoming transfer record(s) after process restart"
            )
        }
    }

    // Returns true while a session is live in memory or a persisted multi-engine transfer
    // has not reached a terminal state.
    private fun hasPendingWork(): Boolean {
        // Live sessions count even when every row has finished.
        if (outgoing.isNotEmpty() || incoming.isNotEmpty()) return true
        // FAILED is not terminal here, so a failed multi-engine row keeps hasPendingWork true and
        // signaling stays open.
        val terminal = setOf(
            TransferState.COMPLETED, TransferState.CANCELLED, TransferState.EXPIRED
        )
        return transferStore.all().any { it.viaMultiEngine && it.state !in terminal }
    }

    internal fun connectSignaling() {
        // isConnecting is cleared only by auth_ok, a disconnect or the ticket failure path, so one
        // attempt runs at a time.
        if (isConnecting || isConnected) return
        // No stored access token means no login, so no attempt is made and isConnecting stays
        // false.
        if (sessions.accessToken().isEmpty()) return
        // Set before the coroutine starts, so a second call in the meantime returns at the guard
        // above.
        isConnecting = true

        // The token and ticket calls suspend in this coroutine; any exception from either lands in
        // onFailure.
        scope.launch {
            runCatching {
                // The access token from this call authorizes the ticket request.
                val token = api.validAccessToken(sessions)
                api.issueWebSocketTicket(token)
            }.onSuccess { ticket ->
                val previousSocket = socket
                // The listener receives the holder before the client exists; it is filled in the
                // next statement so the listener can refer to its own client.
                val client = Ref.ObjectRef<PeerWebSocketClient?>()
                client.element = PeerWebSocketClient(
                    identity.getInstallationId(),
                    listener = SignalingClientListener(this@PeerMultiTransferManager, client),
                )
                // The new client is published before the previous one is closed, so readers of
                // socket never see the closed client in between.
                socket = client.element
                previousSocket?.close()
                // isConnecting stays true after this; per the note above it is cleared by auth_ok
                // or a disconnect handled by the listener.
                client.element!!.connect(ticket)
            }.onFailure { error ->
                isConnecting = false
                Log.e("PeerMultiTransferMgr", "Failed to connect signaling: ${error.message}")
                // The UI receives a readable reason string rather than the raw exception.
                broadcast("socket_disconnected", JsonObject().also { it.addProperty("reason", error.friendlyMessage(context)) })
                // A new attempt is handed to reconnectSignalingAfterTimeout in its own coroutine.
                scope.launch { reconnectSignalingAfterTimeout() }
            }
        }
    }

    /** Stores one record per file under a shared group id and returns that group id. */
    fun enqueueTransfer(
        files: List<PeerFileMetadata>,
        sourceUris: List<String>,
        targetUserId: Long,
        targetDeviceId: String,
        comment: String? = null,
        personalCloud: PersonalCloudTag? = null,
        initiatorDeviceId: String? = null,
    ): String {
        // Root id of the batch, of the form "tr_" plus a random UUID.
        val localTransferId = "tr_${UUID.randomUUID()}"
        // A blank or whitespace-only comment is stored and sent as null.
        val normalizedComment = comment?.trim()?.takeIf { it.isNotEmpty() }
        val stored = files.mapIndexed { index, metadata ->
            val fileTransferId = if (index == 0) localTransferId else "${localTransferId}_$index"
            StoredTransfer(
                transferId = fileTransferId,
                sourceUri = sourceUris.getOrNull(index) ?: sourceUris.first(),
                targetUserId = targetUserId,
                targetDeviceId = targetDeviceId,
                files = listOf(metadata),
                sourceUris = listOf(sourceUris.getOrNull(index) ?: sourceUris.first()),
                state = TransferState.WAITING_RECEIVER,
                viaMultiEngine = true,
                rootId = localTransferId,
                comment = normalizedComment,
                personalCloud = personalCloud,
                initiatorDeviceId = initiatorDeviceId ?: "",
                isOutgoing = true,
            )
        }
        // Rows are persisted before any send attempt, so the batch survives a process restart even
        // if the offer never leaves.
        stored.forEach(transferStore::put)

        // The session manifest carries the whole batch (all files and URIs) while each stored row
        // holds only one file; runOutgoingSend reads the source of file n through the manifest.
        val session = OutgoingSession(stored.first().copy(files = files, sourceUris = sourceUris))
        outgoing[localTransferId] = session
        val currentSocket = socket
        // Short-circuits: the offer is only attempted on an authenticated socket, and a failed
        // send counts the same as no socket.
        val offerSent = isConnected && currentSocket != null && currentSocket.sendTransferOffer(
            targetUserId,
            targetDeviceId,
            localTransferId,
            files,
            comment = normalizedComment,
            personalCloud = personalCloud,
            initiatorDeviceId = initiatorDeviceId
        )
        if (offerSent) {
            // The timeout covers the wait for the receiver's accept; onTransferAccepted restarts
            // it for negotiation.
            scheduleNegotiationTimeout(session)
        } else {
            // Signaling is not ready: keep the records as waiting for the network and let
            // the retry path send the offer once the connection is up.
            Log.i(
                "PeerMultiTransferMgr",
                "Queueing $localTransferId until concurrent signaling is authenticated"
            )
            // The session is dropped so dispatchNextQueuedOffer, which skips roots with a live
            // session, will pick this batch up.
            outgoing.remove(localTransferId)
            stored.forEach { transfer ->
                transferStore.update(transfer.transferId) {
                    it.copy(state = TransferState.WAITING_NETWORK, error = null)
                }
            }
            // start reconnects signaling if needed; the retry loop then re-offers the queued rows
            // every AUTO_RETRY_PERIOD_MS.
            start()
            ensureAutoRetry()
        }
        // The returned group id is also the id of the first file's row.
        return localTransferId
    }

    // ── Outgoing events ────────────────────────────────────────────────────

    fun onTransferAccepted(payload: JsonObject) {
        // Accepts for unknown transfers are logged and ignored below; payloads without an id are
        // ignored silently.
        val transferId = payload.str("transfer_id") ?: return
        val session = outgoing[transferId] ?: run {
            Log.w("PeerMultiTransferMgr", "Dropping transfer_accept for $transferId: no matching session")
            return
        }

        // Without a sender user id the accept is dropped; the session and its pending timeout stay
        // as they were.
        val senderUserId = payload.lng("sender_user_id") ?: return
        val senderDeviceId = payload.str("sender_device_id")
        // Resume point sent by the receiver; absent fields mean a fresh start at file 0, byte 0.
        val resumeFrom = payload.lng("resume_from_bytes") ?: 0L
        val resumeIndex = payload.int32("resume_file_index") ?: 0
        // Null elements and out-of-range indices are discarded: with 3 files, [0, 5, null, 2]
        // becomes {0, 2}. An absent array leaves null, which runOutgoingSend treats as every file
        // accepted.
        val acceptedIndices: Set<Int>? = payload.getAsJsonArray("accepted_indices")
            ?.mapNotNull { it.takeUnless(JsonElement::isJsonNull)?.asInt }
            ?.filter { it in session.manifest.files.indices }
            ?.toSet()

        session.acceptedIndices = acceptedIndices

        // The manifest is re-targeted at the device that actually accepted, falling back to the
        // original target when the accept carries no device id.
        session.manifest = session.manifest.copy(
            targetUserId = senderUserId,
            targetDeviceId = senderDeviceId ?: session.manifest.targetDeviceId,
            state = TransferState.NEGOTIATING,
            completedBytes = resumeFrom,
            completedFileIndex = resumeIndex.coerceIn(0, session.manifest.files.lastIndex.coerceAtLeast(0)),
        )

        // Only the root row changes state here; the per-file rows move when runOutgoingSend
        // reaches them.
        transferStore.update(transferId) { it.copy(state = TransferState.NEGOTIATING) }

        scope.launch {
            // Resolved fresh on every accept; the time is recorded so onSignalOffer can reuse the
            // list.
            iceServers = PeerIceServerResolver.resolve(context, api, sessions)
            iceServersFetchedAt = System.currentTimeMillis()
            // Any transport left from an earlier accept is closed inside createOutgoingTransport.
            val transport = createOutgoingTransport(session)
            transport.createOffer(iceServers)
            // Restarted after the offer is created, giving the negotiation its own full
            // NEGOTIATION_TIMEOUT_MS.
            scheduleNegotiationTimeout(session)
        }
    }

    fun onTransferRejected(payload: JsonObject) {
        // Rejections are applied to stored rows even when no session is live, so a queued or
        // restored batch is also declined.
        val transferId = payload.str("transfer_id") ?: return
        Log.i("PeerMultiTransferMgr", "onTransferRejected($transferId): hasOutgoingSession=${outgoing.containsKey(transferId)}")
        // Mark every stored item with this id, or with it as root id, as declined unless it already completed.
        val storeState = transferStore.all()
        // Covers the root row and every child; a completed file keeps COMPLETED, and the error
        // text equals ERROR_DECLINED_BY_RECEIVER.
        storeState.filter { it.transferId == transferId || it.rootId == transferId }.forEach { stored ->
            if (stored.state != TransferState.COMPLETED) {
                transferStore.update(stored.transferId) {
                    it.copy(
                        state = TransferState.CANCELLED,
                        error = "declined_by_receiver",
                    )
                }
            }
        }
        // Tear down the in-memory outgoing session, if one is still live.
        if (outgoing.containsKey(transferId)) teardownOutgoing(transferId)
        // The original payload is forwarded to the UI unchanged.
        broadcast("transfer_rejected", payload)
    }

    fun onSignalAnswer(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        // Answers for transfers without a live outgoing session are ignored.
        val session = outgoing[transferId] ?: return
        val signal = payload.getAsJsonObject("signal") ?: return
        val answerSdp = signal.str("sdp") ?: return

        scope.launch {
            // Verify the peer's identity before applying the answer.
            val peerDeviceId = session.manifest.targetDeviceId
            val verified = verifyPeerSdp(peerDeviceId, transferId, signal, answerSdp)
            if (!verified) {
                Log.e("PeerMultiTransferMgr", "Aborting $transferId: answer failed peer identity verification")
                // Identity failure is permanent: rows become FAILED and no retry is scheduled.
                failOutgoingPermanently(transferId, "Peer identity verification failed")
                return@launch
            }
            // If the transport has already gone the answer is dropped.
            session.transport?.setRemoteAnswer(answerSdp)
        }
    }

    // ── Transport factory ──────────────────────────────────────────────────

    private fun createOutgoingTransport(session: OutgoingSession): PeerWebRtcTransport {
        // Closing first means a repeated accept never leaves two peer connections for one session.
        session.transport?.close()
        // The events object reads the transport through this holder once it has been assigned.
        val ref = Ref.ObjectRef<PeerWebRtcTransport>()
        // The listener gets the holder, filled here, and the session, so transport events can be
        // routed back to this manager.
        ref.element = PeerWebRtcTransport(context, OutgoingTransportListener(session, ref, this))
        session.transport = ref.element
        return ref.element
    }


    // ---- Sender ----

    internal suspend fun runOutgoingSend(session: OutgoingSession) {
        // The manifest is read once; later re-targeting of session.manifest is not seen by this
        // run.
        val manifest = session.manifest
        val files = manifest.files
        val resumeFileIndex = manifest.completedFileIndex
        // Name for the foreground notification; if the resume index is out of range the first file
        // is named.
        val firstName = files.getOrNull(resumeFileIndex)?.name ?: files.first().name
        PeerTransferForegroundService.start(context, manifest.transferId, firstName)
        var overallCompleted = true
        // Resumes at the file index agreed in onTransferAccepted; earlier files are not sent
        // again.
        var index = manifest.completedFileIndex
        while (index < files.size) {
            val file = files[index]
            // Same child-id rule as enqueueTransfer, so progress lands on that file's own row.
            val fileTransferId = if (index == 0) manifest.transferId else "${manifest.transferId}_$index"
            // Skip files that were cancelled or not accepted.
            if (transferStore.find(fileTransferId)?.state == TransferState.CANCELLED) {
                index++
                continue
            }
            val acceptedIndices = session.acceptedIndices
            // A null accepted set means the receiver took every file.
            if (acceptedIndices != null && index !in acceptedIndices) {
                index++
                continue
            }
            val fileStartedAt = System.currentTimeMillis()
            transferStore.update(fileTransferId) { it.copy(startedAt = it.startedAt ?: fileStartedAt) }
            // Only the file being resumed starts mid-way: resuming file 2 at 4,096 bytes sends
            // file 2 from 4,096 and files 3 onward from 0.
            val fileStartBytes = if (index == manifest.completedFileIndex) manifest.completedBytes else 0L
            // Created before the first byte so the verdict cannot arrive before it is registered;
            // it is awaited below after the send completes.
            session.pendingFileResults[index] = CompletableDeferred()
            var lastEmit = System.currentTimeMillis()
            var lastPct = -1
            var lastBatchBytes = fileStartBytes
            // sendFile receives, in order: the chunk sender, the cancel check, the chunk_meta
            // announcer, the ack wait, the progress callback and the starting offset.
            val sent = try {
                transferEngine.sendFile(
                    Uri.parse(manifest.sourceUriFor(index)),
                    file,
                    { data, length -> OutgoingChunkSender(session)(data, length) },
                    { PeerTransferControl.isCancelled(fileTransferId) },
                    { idx, offset, length ->
                        // Register chunk ACK before sending chunk_meta
                        session.pendingChunkAcks[idx] = CompletableDeferred()
                        // Chunk lengths are recorded alongside the acks, keyed by the same chunk
                        // index.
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
                        // Throttle: a call less than 500 ms after the last report with the same
                        // percent is skipped entirely.
                        if (now - lastEmit < 500 && percent == lastPct) return@sendFile
                        val deltaMs = (now - lastEmit).coerceAtLeast(0)
                        val deltaBytes = bytes - lastBatchBytes
                        // Bytes per second since the last report: 1,048,576 bytes over 500 ms
                        // gives 2,097,152.
                        val instSpeed = if (deltaMs > 0) deltaBytes * 1000 / deltaMs else 0L
                        lastEmit = now; lastPct = percent; lastBatchBytes = bytes
                        // A cancel that landed while this chunk was in flight keeps its row.
                        transferStore.update(fileTransferId) { t ->
                            val elapsed = (now - fileStartedAt).coerceAtLeast(0)
                            // A minimum of 0 means none recorded yet, so the first sample sets it;
                            // the average counts only bytes sent in this run, excluding the
                            // resumed offset.
                            if (t.state == TransferState.CANCELLED) t else t.copy(
                                state = TransferState.TRANSFERRING,
                                completedBytes = bytes,
                                retryCount = 0,
                                avgSpeedBps = if (elapsed > 0) (bytes - fileStartBytes) * 1000 / elapsed else 0L,
                                minSpeedBps = if (t.minSpeedBps != 0L && instSpeed >= t.minSpeedBps) t.minSpeedBps else instSpeed,
                                maxSpeedBps = if (instSpeed > t.maxSpeedBps) instSpeed else t.maxSpeedBps
                            )
                        }
                        // Notification progress is shown under the root id, while the broadcast
                        // below names the file's row.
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
                return
            }
            // true means every chunk was sent and acknowledged; false means cancelled or failed.
            if (sent) {
                transferStore.update(fileTransferId) {
                    it.copy(state = TransferState.VERIFYING, completedBytes = file.size)
                }
                // Waits up to 30 s for the receiver's file_result; a timeout, a false verdict or a
                // missing deferred all count as not verified.
                val verified = withTimeoutOrNull(30_000) { session.pendingFileResults[index]?.await() == true } == true
                session.pendingFileResults.remove(index)
                if (verified) {
                    transferStore.update(fileTransferId) {
                        it.copy(state = TransferState.COMPLETED, completedBytes = file.size, completedAt = System.currentTimeMillis())
                    }
                    broadcast("transfer_completed", JsonObject().apply {
                        addProperty("transfer_id", fileTransferId)
                    })
                } else {
                    // An unverified file stops the batch; the rest is left for a retry through
                    // failOutgoing.
                    overallCompleted = false; break
                }
            } else {
                // The waiting deferred is cancelled since no verdict will come for this file.
                session.pendingFileResults.remove(index)?.cancel()
                // A file cancelled on its own is skipped; any other send failure stops the batch.
                if (PeerTransferControl.isCancelled(fileTransferId)) { index++; continue }
                overallCompleted = false; break
            }
            index++
        }
        // A cancel or a failure has already torn this session down, and a resumed session of the
        // same batch may be registered by now.
        if (outgoing[manifest.transferId] !== session) return
        if (overallCompleted) {
            // Clears the root's cancel mark so a later transfer or resume is not seen as
            // cancelled.
            PeerTransferControl.clear(manifest.transferId)
            transferStore.update(manifest.transferId) {
                it.copy(state = TransferState.COMPLETED, completedAt = System.currentTimeMillis())
            }
            // Tells the receiver the whole batch is done and verified.
            socket?.sendTransferState(
                manifest.targetUserId,
                manifest.targetDeviceId,
                manifest.transferId,
                TransferState.COMPLETED,
                true
            )
            // The session is removed before the broadcast, so the UI sees no live session once it
            // hears of completion.
            teardownOutgoing(manifest.transferId)
            broadcast("transfer_completed", JsonObject().apply {
                addProperty("transfer_id", manifest.transferId)
            })
        } else {
            // Reaches the retry path; failOutgoing does nothing if the session is already gone.
            failOutgoing(manifest.transferId, "Connection interrupted")
        }
    }

    internal fun failOutgoing(parentTransferId: String, error: String?) {
        // Without a live session this is a no-op, so duplicate failure reports act once.
        if (!outgoing.containsKey(parentTransferId)) return
        val cancelled = PeerTransferControl.isCancelled(parentTransferId)
        // Attempt number from the root row: a first failure has retryCount 0 and gives attempt 1.
        val attempt = (transferStore.find(parentTransferId)?.retryCount ?: 0) + 1
        // A failure after a user cancel ends as CANCELLED with no error and no retry; anything
        // else waits for the network.
        val finalState = if (cancelled) TransferState.CANCELLED else TransferState.WAITING_NETWORK
        val finalError = if (cancelled) null else error
        // The state is read again inside the update: a peer's cancel may land meanwhile.
        transferStore.all().filter { it.transferId == parentTransferId || it.rootId == parentTransferId }.forEach { row ->
            if (row.state != TransferState.COMPLETED && row.state != TransferState.CANCELLED) {
                transferStore.update(row.transferId) {
                    if (it.state == TransferState.COMPLETED || it.state == TransferState.CANCELLED) it
                    else it.copy(state = finalState, error = finalError, retryCount = attempt)
                }
            }
        }
        // Cancel marks are cleared after they were read above, so the next attempt starts
        // unmarked.
        PeerTransferControl.clear(parentTransferId)
        teardownOutgoing(parentTransferId)
        broadcast("transfer_interrupted", JsonObject().apply {
            addProperty("transfer_id", parentTransferId)
            addProperty("error", finalError)
        })
        if (!cancelled) {
            playAlertSound()
            // Backoff by attempt: 1 waits 1 s, 3 waits 4 s, 7 waits 60 s, and attempt 8 or later
            // also waits 60 s.
            val delayMs = RETRY_BACKOFF_MS.getOrElse(attempt - 1) { 60_000L }
            scope.launch {
                // The delayed re-offer is handed to DelayedQueuedOfferDispatch with this delay.
                DelayedQueuedOfferDispatch(this@PeerMultiTransferManager, delayMs).run()
            }
        }
    }

    private fun teardownOutgoing(parentTransferId: String) {
        // Removal first makes teardown idempotent; a second call finds no session and returns.
        val session = outgoing.remove(parentTransferId) ?: return
        session.negotiationTimeoutJob?.cancel()
        // Cancelling the deferreds wakes any sender coroutine still awaiting an ack or a verdict.
        session.pendingChunkAcks.values.forEach { it.cancel() }
        session.pendingFileResults.values.forEach { it.cancel() }
        session.transport?.close()
        // The foreground notification is stopped under the root id it was started with.
        PeerTransferForegroundService.stop(context, parentTransferId)
    }

    private fun failOutgoingPermanently(parentTransferId: String, error: String?) {
        // Read before teardown because the peer can only be addressed through the session's
        // manifest.
        val session = outgoing[parentTransferId]
        // Unlike failOutgoing, the state FAILED is not auto-retryable, so this batch stays failed
        // until the user acts.
        PeerTransferControl.clear(parentTransferId)
        transferStore.all().filter { it.transferId == parentTransferId || it.rootId == parentTransferId }.forEach { row ->
            if (row.state != TransferState.COMPLETED && row.state != TransferState.CANCELLED) {
                transferStore.update(row.transferId) {
                    it.copy(state = TransferState.FAILED, error = error)
                }
            }
        }
        if (session != null) {
            // The peer is told only when a session exists; queued batches have no peer to inform.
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
        // Read first because teardown below removes it.
        val session = outgoing[rootId]
        // The root mark is set before rows change, so a running sendFile sees the cancel on its
        // next check.
        PeerTransferControl.cancel(rootId)
        // Only outgoing rows; a completed file keeps COMPLETED while its siblings become
        // CANCELLED.
        transferStore.all().filter { it.isOutgoing && (it.transferId == rootId || it.rootId == rootId) }.forEach { row ->
            if (row.state != TransferState.COMPLETED) {
                transferStore.update(row.transferId) {
                    it.copy(
                        state = TransferState.CANCELLED,
                        error = "Cancelled by user"
                    )
                }
            }
            // Each file gets its own mark, completed ones included, matching the per-file check in
            // runOutgoingSend.
            PeerTransferControl.cancel(row.transferId)
        }
        // Without a live session, such as a queued batch, only the rows change and the peer is not
        // contacted.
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
        // Offers missing the id, the sender user or the files array are ignored.
        val transferId = payload.str("transfer_id") ?: return
        val senderUserId = payload.lng("sender_user_id") ?: return
        val fileArray = payload.getAsJsonArray("files") ?: return
        // Each array element is mapped straight onto PeerFileMetadata.
        val files = fileArray.map { element: JsonElement ->
            gson.fromJson(element, PeerFileMetadata::class.java)
        }
        // An offer with no files creates no session.
        if (files.isEmpty()) return
        val existingChildren = transferStore.all().filter {
            !it.isOutgoing && (it.transferId == transferId || it.rootId == transferId)
        }
        // A repeated offer whose children cover every file and are all finished is answered with
        // COMPLETED, with no prompt and no new session. A file declined here is finished; one
        // cancelled midway is not, since the sender may resume it.
        if (existingChildren.size >= files.size && existingChildren.all { it.state == TransferState.COMPLETED || (it.state == TransferState.CANCELLED && it.error == ERROR_DECLINED_LOCALLY) }) {
            // The repeated sender is told the transfer is complete, so it can finish on its side.
            socket?.sendTransferState(senderUserId, payload.str("sender_device_id"), transferId, TransferState.COMPLETED, true)
            return
        }
        // A malformed personal_cloud object becomes null, and the offer is handled as an ordinary
        // one.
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
        // Registered before resume or prompting, replacing any earlier session stored under the
        // same id.
        incoming[transferId] = IncomingSession(offer)
        // If an unfinished child already has a stored URI, resume directly from the
        // lowest unfinished file index without prompting.
        val resumable = existingChildren
            .filter { it.state != TransferState.COMPLETED && it.state != TransferState.CANCELLED }
            .minByOrNull { fileIndex(it.transferId, transferId) }
        // For incoming rows, sourceUri holds the destination folder written by acceptIncoming, so
        // a non-blank value means a folder was already chosen.
        if (resumable != null && resumable.sourceUri.isNotBlank()) {
            // fileIndex maps "tr_X_2" with root "tr_X" to 2 and the root itself to 0; the result
            // is clamped to the offered file range.
            val decidedIndex = fileIndex(resumable.transferId, transferId).coerceIn(0, files.lastIndex)
            // Files declined or cancelled earlier stay out of the resumed selection.
            val activeChildren = existingChildren.filter { it.state != TransferState.CANCELLED }
            val selectedIndices = activeChildren
                .mapNotNull { fileIndex(it.transferId, transferId).takeIf { idx -> idx in files.indices } }
                .toSet()
            // Size of the partial file written so far, or -1 when no destination file is recorded
            // or it cannot be opened.
            val existingLength = existingFileLength(resumable.destinationUri)
            // Resumes at the smallest of checkpoint, bytes on disk and file size: checkpoint
            // 5,000, disk 4,096 and size 10,000 resume at 4,096; an unreadable file resumes at 0.
            val resumeBytes = minOf(
                if (existingLength >= 0L) {
                    val checkpoint = resumable.completedBytes.coerceAtLeast(0L)
                    minOf(checkpoint, existingLength)
                } else 0L,
                files[decidedIndex].size
            )
            scope.launch {
                // The accept is sent after a short pause instead of inside this handler.
                delay(300)
                acceptIncoming(transferId, Uri.parse(resumable.sourceUri), selectedIndices, resumeBytes, decidedIndex)
            }
            return
        }
        // Prompt only when no destination is auto-accepted and this offer's UI has not been claimed yet.
        if (!autoAcceptDestination(offer) && PeerTransferEngineSelector.claimIncomingOfferUi(transferId)) {
            // The notification is posted in addition to the activity launch below.
            IncomingTransferActivity.postOfferNotification(
                context,
                transferId,
                senderUserId,
                offer.senderDeviceId.orEmpty(),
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
            // A failed activity start is swallowed; the notification remains as the way to answer.
            runCatching { context.startActivity(intent) }
        }
    }

    /**
     * Accept an incoming offer without asking when auto_accept_trusted is on
     * AND the sender has the auto-receive toggle enabled AND the device has a
     * valid default receive folder + enough free space. PersonalCloud-tagged
     * offers are handed to the registered interceptor instead. Returns true
     * iff the offer was taken.
     */
    private fun autoAcceptDestination(offer: IncomingOffer): Boolean {
        // Tagged offers never use the trusted-device rules: the interceptor alone decides, and a
        // missing interceptor falls through to the normal prompt.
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
        // Without a sender device id there is no trust entry to consult, so the user is asked.
        val sender = offer.senderDeviceId?.takeIf { it.isNotBlank() } ?: return false
        if (!context.getSharedPreferences("peer_settings", Context.MODE_PRIVATE)
                .getBoolean("auto_accept_trusted", false)) return false
        // Uses only the cached flag, so before any trusted-list load this is false.
        if (!cachedAutoReceive(sender)) return false
        val folderUri = context.getSharedPreferences("peer_settings", Context.MODE_PRIVATE)
            .getString("default_receive_folder_uri", null) ?: return false
        val destination = runCatching { Uri.parse(folderUri) }.getOrNull() ?: return false
        val totalBytes = offer.files.sumOf { it.size }
        val freeBytes = PeerStorageSpace.freeBytes(context, destination)
        // Refuses when known free space is below the total: 4 MB free for a 10 MB offer refuses. A
        // negative value lies outside the range and does not block.
        if (freeBytes in 0..<totalBytes) return false
        scope.launch {
            delay(300L)
            // Every file is selected, and the defaults start at file 0, byte 0.
            acceptIncoming(offer.transferId, destination, offer.files.indices.toSet())
        }
        return true
    }

    /**
     * Derives a file index from a child id; a non-numeric suffix or the root id itself yields 0.
     */
    private fun fileIndex(id: String, root: String): Int = id.removePrefix(root).removePrefix("_").toIntOrNull() ?: 0
    /**
     * Returns -1 for a blank URI, an unopenable one or one whose descriptor reports no length.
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
        // An offer that is no longer pending, for example already failed or rejected, is ignored.
        val session = incoming[transferId] ?: return
        IncomingTransferActivity.cancelOfferNotification(context, transferId)
        val offer = session.offer
        // startIncomingFile resolves every destination file under this root and returns early
        // while it is null.
        session.destinationRoot = destination
        offer.files.forEachIndexed { index, file ->
            val selected = index in selectedIndices
            val id = if (index != 0) "${offer.transferId}_$index" else offer.transferId
            // A file already completed keeps its row, so a resume does not reset it.
            if (transferStore.find(id)?.state == TransferState.COMPLETED) return@forEachIndexed
            // The destination folder is stored in the sourceUri slot, which onIncomingTransfer and
            // incomingResume read back. With resume index 2 and selection {0, 2, 3}: file 0
            // COMPLETED, 1 CANCELLED as declined, 2 TRANSFERRING at the resume offset, 3
            // WAITING_NETWORK.
            transferStore.put(StoredTransfer(id, destination.toString(), targetUserId = offer.senderUserId, targetDeviceId = offer.senderDeviceId.orEmpty(), files = listOf(file), state = when {
                !selected -> TransferState.CANCELLED
                index < resumeFileIndex -> TransferState.COMPLETED
                index == resumeFileIndex -> TransferState.TRANSFERRING
                else -> TransferState.WAITING_NETWORK
            }, completedBytes = when {
                index < resumeFileIndex -> file.size
                index == resumeFileIndex -> resumeFromBytes
                else -> 0L
            }, rootId = offer.transferId, comment = offer.comment, error = if (!selected) "declined_locally" else null, completedAt = if (index < resumeFileIndex) System.currentTimeMillis() else null))
        }
        // First selected file at or after the resume index: resume index 1 with selection {0, 3}
        // starts at 3.
        val startIndex = (resumeFileIndex until offer.files.size).firstOrNull { it in selectedIndices }
        if (startIndex == null) {
            // Nothing left to receive is answered as a rejection, and the session is dropped.
            socket?.sendTransferResponse("transfer_reject", offer.senderUserId, offer.senderDeviceId, offer.transferId)
            incoming.remove(transferId)
            return
        }
        // The offset applies only when the start file is the resumed one; a later file starts at
        // 0.
        val startOffset = if (startIndex == resumeFileIndex) resumeFromBytes else 0L
        session.fileIndex = startIndex
        PeerTransferForegroundService.start(context, offer.transferId, offer.files[startIndex].name)
        // If no offer SDP arrives in time the incoming session fails on its own.
        scheduleNegotiationTimeout(session)
        // Opening the destination touches storage, so this runs on the IO dispatcher.
        scope.launch(Dispatchers.IO) {
            // Exceptions from resolving or creating the file, thrown through error(), become a
            // failure instead of crashing.
            val ready = runCatching { startIncomingFile(session, startIndex, startOffset) }
            if (ready.isFailure) {
                failIncoming(transferId, ready.exceptionOrNull()?.message ?: "Cannot open destination")
                return@launch
            }
            val accepted = offer.files.indices.filter { it in selectedIndices }.toSet()
            // The accept is sent only after the destination is open, and carries the offset, start
            // index and selected set that onTransferAccepted reads on the sender.
            socket?.sendTransferResponse("transfer_accept", offer.senderUserId, offer.senderDeviceId, offer.transferId, startOffset, startIndex, accepted)
        }
    }

    fun rejectIncoming(transferId: String) {
        // Removing the session first means a reject for an unknown id only logs.
        val session = incoming.remove(transferId) ?: run {
            Log.w("PeerMultiTransferMgr", "rejectIncoming($transferId): no incoming session")
            return
        }
        // Clear the offer notification for this transfer.
        IncomingTransferActivity.cancelOfferNotification(context, transferId)
        // null when no socket exists; the result is logged but not acted on.
        val sent = socket?.sendTransferResponse("transfer_reject", session.offer.senderUserId, session.offer.senderDeviceId, transferId)
        Log.i("PeerMultiTransferMgr", "rejectIncoming($transferId): sent=$sent socket=${socket != null}")
        // Releases the UI claim taken in onIncomingTransfer.
        PeerTransferEngineSelector.releaseIncomingOffer(transferId)
    }

    /**
     * Opens the writer for file index of the session, resolving its destination under the chosen
     * root; a resolution failure throws out to the caller.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun startIncomingFile(session: IncomingSession, index: Int, resumeBytes: Long) {
        // Any previous file's writer is stopped before the next one takes over the session.
        session.writer?.cancel()
        // A session not yet accepted has no root, and nothing is opened.
        val root = session.destinationRoot ?: return
        val offer = session.offer
        val file = offer.files[index]
        // Throws IllegalStateException when the folder or file cannot be opened or created;
        // acceptIncoming and onFileFinished both catch it.
        val destinationFile = resolveIncomingFileUri(root, file)
        val id = if (index != 0) "${offer.transferId}_$index" else offer.transferId
        val startedAt = System.currentTimeMillis()
        // Throttle state is reset per file, and since -1 never equals a percent, the first report
        // of the file is emitted.
        session.lastProgressAt = startedAt
        session.lastProgressPercent = -1
        session.lastProgressBytes = resumeBytes
        // The destination file is recorded on the row so a later repeated offer can measure the
        // partial data.
        transferStore.update(id) { it.copy(destinationUri = destinationFile.toString(), startedAt = it.startedAt ?: startedAt) }
        // The writer's callbacks feed progress, the per-file verdict, chunk acks and errors back
        // into this manager.
        val writer = PeerIncomingFileWriter(
            context.contentResolver,
            destinationFile,
            file.size,
            file.hash,
            { written -> reportProgress(file, session, id, offer, startedAt, resumeBytes, written) },
            { verified, checksum -> onFileFinished(session, index, verified, checksum) },
            { status -> onChunkDone(session, status) },
            { error -> onIncomingError(offer, error) },
            resumeBytes,
        )
        // Stored on the session so the cancel and failure paths can stop it.
        session.writer = writer
        // A zero-length file, or one resumed at its end, receives no data, so completion is
        // triggered directly.
        if (resumeBytes == file.size) writer.completeEmptyFile()
    }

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
        // Percent of the file received, using at least 1 as the size: 250 of 1,000 bytes gives 25.
        val pct = (bytesReceived * 100 / metadata.size.coerceAtLeast(1)).toInt()

        val now = System.currentTimeMillis()
        // Emits when 500 ms have passed or the percent changed; otherwise the call has no effect.
        if (now - session.lastProgressAt >= 500 || pct != session.lastProgressPercent) {
            val dtMs = (now - session.lastProgressAt).coerceAtLeast(0)
            val dBytes = bytesReceived - session.lastProgressBytes
            // Rate since the last emitted report, in bytes per second.
            val speed = if (dtMs > 0) (dBytes * 1000 / dtMs) else 0L
            session.lastProgressAt = now
            session.lastProgressPercent = pct
            session.lastProgressBytes = bytesReceived

            transferStore.update(transferId) { t ->
                val minS = if (t.minSpeedBps != 0L && speed >= t.minSpeedBps) t.minSpeedBps else speed
                val maxS = if (speed > t.maxSpeedBps) speed else t.maxSpeedBps

                val currentElapsed = (now - startedAt).coerceAtLeast(0)
                val currentSentDelta = bytesReceived - resumeFromBytes
                // Average over this run excluding resumed bytes: resumed at 1,000,000 and now at
                // 3,000,000 after 2,000 ms gives 1,000,000 B/s.
                val currentSpeed = if (currentElapsed > 0) (currentSentDelta * 1000 / currentElapsed) else 0L
                t.copy(
                    state = TransferState.TRANSFERRING,
                    completedBytes = bytesReceived,
                    retryCount = if (t.retryCount != 0) 0 else t.retryCount,
                    minSpeedBps = minS,
                    maxSpeedBps = maxS,
                    avgSpeedBps = currentSpeed,
                )
            }
            // Notification progress is kept under the offer id, while the broadcast names the
            // file's row.
            PeerTransferForegroundService.progress(context, offer.transferId, pct)
            broadcast("transfer_progress", JsonObject().apply {
                addProperty("transfer_id", transferId)
                addProperty("progress", bytesReceived)
                addProperty("total", metadata.size)
            })
        }
    }

    /**
     * The checksum argument is not used.
     */
    private fun onFileFinished(session: IncomingSession, fileIndex: Int, ok: Boolean, unused: String) {
        // The file counts as verified only when the writer reported success and the follow-up step
        // (next file or session end) did not throw.
        val verified = runCatching { onIncomingFileCompleted(session, fileIndex, ok) }.isSuccess && ok
        // The sender's runOutgoingSend waits up to 30 s for this message before giving up on the
        // file.
        session.transport?.sendControl(
            gson.toJson(mapOf("type" to "file_result", "file_index" to fileIndex, "verified" to verified)),
        )
    }

    private fun onIncomingError(offer: IncomingOffer, error: String) {
        // Any writer error fails the whole incoming transfer, not just the current file.
        failIncoming(offer.transferId, error)
    }

    private fun onChunkDone(session: IncomingSession, seq: Int) {
        // Echoes the chunk index, so the sender's ack wait for that chunk can resolve.
        session.transport?.sendControl(gson.toJson(mapOf("type" to "chunk_ack", "chunk_index" to seq)))
    }

    /**
     * Settles file fileIndex after its verdict, then either starts the next file or finishes the
     * session; exceptions from opening the next file propagate to onFileFinished.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun onIncomingFileCompleted(session: IncomingSession, fileIndex: Int, verified: Boolean) {
        val offer = session.offer
        // A session already failed or cancelled ignores late completions.
        if (!incoming.containsKey(offer.transferId)) return
        if (!verified) {
            // A hash mismatch fails the whole transfer.
            failIncoming(offer.transferId, "Hash mismatch")
            return
        }
        // Same child-id rule the sender uses.
        val id = if (fileIndex == 0) offer.transferId else "${offer.transferId}_$fileIndex"
        // A file the person left unticked keeps its declined row while the walk passes over it.
        transferStore.update(id) { t ->
            if (t.state == TransferState.CANCELLED) t else t.copy(
                state = TransferState.COMPLETED,
                completedBytes = offer.files[fileIndex].size,
                completedAt = System.currentTimeMillis(),
            )
        }
        // Broadcast for the finished file's row, before any next file starts.
        broadcast("transfer_completed", JsonObject().apply { addProperty("transfer_id", id) })
        // Not the last file yet, so the walk continues.
        if (fileIndex < offer.files.lastIndex) {
            // Index n of at least 1 always has the "_n" suffix.
            val nextId = "${offer.transferId}_${fileIndex + 1}"
            val next = transferStore.find(nextId)
            // A next file already cancelled is passed over, and the walk continues to the file
            // after it. Recursion is bounded by the file count.
            if (next?.state == TransferState.CANCELLED) {
                onIncomingFileCompleted(session, fileIndex + 1, true)
                return
            }
            // A following file always starts from byte 0.
            startIncomingFile(session, fileIndex + 1, 0L)
            return
        }

        // Whole session finished.
        session.negotiationTimeoutJob?.cancel()
        // The root row doubles as file 0's row, so it is set to COMPLETED again unless it was
        // cancelled.
        transferStore.update(offer.transferId) { t ->
            if (t.state == TransferState.CANCELLED) t else t.copy(
                state = TransferState.COMPLETED,
                error = null,
                completedAt = System.currentTimeMillis(),
            )
        }

        // Notify sender that receiver side is done (up-to-date).
        socket?.sendTransferState(
            targetUserId = offer.senderUserId,
            targetDeviceId = offer.senderDeviceId,
            transferId = offer.transferId,
            state = TransferState.COMPLETED,
            verified = true,
        )

        // Stopped under the offer id it was started with.
        PeerTransferForegroundService.stop(context, offer.transferId)
        broadcast("transfer_completed", JsonObject().apply { addProperty("transfer_id", offer.transferId) })
        // Removal after reporting means late callbacks from this session hit the guard at the top.
        incoming.remove(offer.transferId)
        // Frees the offer's UI claim now that the session is over.
        PeerTransferEngineSelector.releaseIncomingOffer(offer.transferId)
        // The transport is captured before the session is dropped and is closed by
        // FinishedTransportCloser in its own coroutine rather than inline.
        val transport = session.transport
        scope.launch { FinishedTransportCloser(transport).run() }
    }

    fun failIncoming(transferId: String, error: String) {
        // remove first so in-flight callbacks become no-ops (duplicate guard)
        val session = incoming.remove(transferId) ?: return
        // The offer notification is cleared in case the transfer failed before it was answered.
        IncomingTransferActivity.cancelOfferNotification(context, transferId)
        val offer = session.offer
        // Child entries are matched by rootId. Completed or cancelled files keep their state, read
        // again inside the update since the sender's cancel may land meanwhile.
        transferStore.all()
            .filter { it.transferId == transferId || it.rootId == transferId }
            .forEach { t ->
                if (t.state != TransferState.COMPLETED && t.state != TransferState.CANCELLED) {
                    transferStore.update(t.transferId) {
                        if (it.state == TransferState.COMPLETED || it.state == TransferState.CANCELLED) it
                        else it.copy(state = TransferState.FAILED, error = error)
                    }
                }
            }
        // Failure to notify the sender is swallowed so local cleanup always runs.
        runCatching {
            socket?.sendTransferState(
                targetUserId = offer.senderUserId,
                targetDeviceId = offer.senderDeviceId,
                transferId = transferId,
                state = TransferState.FAILED,
                verified = false,
            )
        }

        // Stops timeout, writer and transport in that order; there is no retry on the receiving
        // side.
        session.negotiationTimeoutJob?.cancel()
        session.writer?.cancel()
        session.transport?.close()
        PeerTransferForegroundService.stop(context, transferId)
        PeerTransferEngineSelector.releaseIncomingOffer(transferId)
        // Failure sound, as on the sending side.
        playAlertSound()
        broadcast("transfer_failed", JsonObject().apply {
            addProperty("transfer_id", transferId)
            addProperty("error", error)
        })
    }

    fun cancelIncoming(transferId: String) {
        // Works without a session too: the rows below are cancelled either way.
        val session = incoming.remove(transferId)
        IncomingTransferActivity.cancelOfferNotification(context, transferId)

        if (session != null) {
            session.negotiationTimeoutJob?.cancel()
            session.writer?.cancel()
            session.transport?.close()
            PeerTransferForegroundService.stop(context, transferId)
            // The sender is told only when a live session existed.
            socket?.sendTransferState(
                targetUserId = session.offer.senderUserId,
                targetDeviceId = session.offer.senderDeviceId,
                transferId = transferId,
                state = TransferState.CANCELLED,
                verified = false,
            )
        }
        // Stored after the writer stopped, so no late progress report writes over CANCELLED.
        transferStore.all()
            .filter { !it.isOutgoing && (it.transferId == transferId || it.rootId == transferId) }
            .forEach { t ->
                if (t.state != TransferState.COMPLETED) {
                    // Completed files keep COMPLETED; every other incoming row of the batch
                    // becomes CANCELLED.
                    transferStore.update(t.transferId) { it.copy(state = TransferState.CANCELLED, error = "Cancelled by user") }
                }
            }
        // Released even without a session, so a pending prompt's claim does not linger.
        PeerTransferEngineSelector.releaseIncomingOffer(transferId)
        // The UI is told the transfer was interrupted.
        broadcast("transfer_interrupted", JsonObject().apply { addProperty("transfer_id", transferId) })
    }

    private fun resolveIncomingFileUri(rootUri: Uri, file: PeerFileMetadata): Uri {
        // Storage Access Framework tree; error() throws IllegalStateException when the root cannot
        // be opened.
        var parent: DocumentFile = DocumentFile.fromTreeUri(context, rootUri)
            ?: error("Cannot open destination folder")
        // If the file belongs to a folder structure, honor it inside the selected dest.
        val rel = file.relative_path
        if (!rel.isNullOrBlank()) {
            // "a/b/" splits into ["a", "b"]; empty segments from doubled or trailing slashes are
            // dropped.
            val segs = rel.split("/").filter { it.isNotBlank() }
            for (seg in segs) {
                // An existing folder of that name is reused, otherwise it is created; a file with
                // that name does not count as a folder.
                parent = parent.findFile(seg)?.takeIf { it.isDirectory }
                    ?: parent.createDirectory(seg)
                    ?: error("Cannot create folder $seg")
            }
        }
        val existing = parent.findFile(file.name)
        // An existing file of the same name is reused, which lets a resumed transfer reach the
        // partial data it wrote before.
        if (existing != null) return existing.uri
        // A blank MIME type is replaced with application/octet-stream.
        return parent.createFile(file.mime.ifBlank { "application/octet-stream" }, file.name)?.uri
            ?: error("Cannot create file ${file.name}")
    }

    // -- Signaling Handlers --------------------------------------------------

    internal fun onSignalOffer(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        // Offers are only accepted for a known incoming session; the session exists from the
        // moment the offer metadata arrives.
        val session = incoming[transferId] ?: return
        val signal = payload.getAsJsonObject("signal") ?: return
        val sdp = signal.str("sdp") ?: return

        scope.launch {
            // Reject the offer unless its SDP verifies against the sender's identity.
            val verified = verifyPeerSdp(session.offer.senderDeviceId, transferId, signal, sdp)
            // Identity failure fails the incoming transfer and tells the sender.
            if (!verified) {
                Log.e(TAG, "Rejecting SDP offer for $transferId: peer identity verification failed")
                failIncoming(transferId, "Peer identity verification failed")
                return@launch
            }

            // Re-resolves when nothing is cached or the list is at least 240 s old: fetched at t =
            // 0, an offer at 239 s reuses it and one at 240 s resolves again.
            if (iceServers.isEmpty() || System.currentTimeMillis() - iceServersFetchedAt >= ICE_SERVERS_TTL_MS) {
                iceServers = PeerIceServerResolver.resolve(context, api, sessions)
                iceServersFetchedAt = System.currentTimeMillis()
            }
            // Replaces any earlier transport of this session.
            val transport = createIncomingTransport(session)
            transport.acceptOffer(sdp, iceServers)

            // Drain ICE candidates that arrived before the offer was accepted
            val pending = synchronized(session.pendingSignalingIce) {
                // Copied and cleared under the same lock onIceCandidate uses for buffering, so no
                // candidate is lost or applied twice.
                val drained = session.pendingSignalingIce.toList()
                session.pendingSignalingIce.clear()
                drained
            }
            for (candidate in pending) {
                // Buffered candidates are applied only after acceptOffer has run.
                transport.addRemoteIce(candidate)
            }
        }
    }

    private fun createIncomingTransport(session: IncomingSession): PeerWebRtcTransport {
        // Closing first means a repeated offer never leaves two peer connections for one session.
        session.transport?.close()
        // The events object reads the transport through this holder once it has been assigned.
        val ref = Ref.ObjectRef<PeerWebRtcTransport>()
        // Same holder pattern as the outgoing side.
        ref.element = PeerWebRtcTransport(context, IncomingTransportEvents(session, ref, this))
        session.transport = ref.element
        return ref.element
    }


    internal fun onIceCandidate(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val signal = payload.getAsJsonObject("signal") ?: return
        val candidateStr = signal.str("candidate") ?: return

        // A missing sdp_mid becomes an empty string and a missing line index becomes 0.
        val candidate = IceCandidate(
            signal.str("sdp_mid") ?: "",
            signal.int32("sdp_mline_index") ?: 0,
            candidateStr,
        )

        // Send to outgoing transport if it exists
        outgoing[transferId]?.let { session ->
            val transport = session.transport
            // Without a transport yet, the candidate is buffered under the session's lock.
            if (transport == null) {
                synchronized(session.pendingSignalingIce) {
                    session.pendingSignalingIce.add(candidate)
                }
                return
            }
            transport.addRemoteIce(candidate)
            return
        }
        // Send to incoming transport if it exists
        incoming[transferId]?.let { session ->
            val transport = session.transport
            // Incoming candidates buffered here are drained by onSignalOffer once the transport
            // exists.
            if (transport == null) {
                synchronized(session.pendingSignalingIce) {
                    session.pendingSignalingIce.add(candidate)
                }
                return
            }
            transport.addRemoteIce(candidate)
        }
    }

    internal fun onTransferState(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val state = payload.str("state") ?: return
        // Only remote cancel and failure are acted on; any other state is ignored here.
        if (state != "cancelled" && state != "failed") return

        // "cancelled" maps to CANCELLED and "failed" to FAILED, each with its own error text.
        val transferState = if (state == "cancelled") TransferState.CANCELLED else TransferState.FAILED
        val error = if (state == "failed") "Remote error" else "Remote cancelled"

        // Cleanup active incoming session first: once its writer is stopped, no late progress
        // report can write TRANSFERRING over the state stored below.
        incoming[transferId]?.let { session ->
            incoming.remove(transferId)
            session.negotiationTimeoutJob?.cancel()
            session.writer?.cancel()
            session.transport?.close()
            PeerTransferForegroundService.stop(context, transferId)
            broadcast("transfer_interrupted", JsonObject().apply {
                addProperty("transfer_id", transferId)
                addProperty("error", error)
            })
        }

        // Update transfer store and cancel active control streams.
        val related = transferStore.all().filter { t ->
            t.transferId == transferId || t.rootId == transferId
        }
        for (transfer in related) {
            // Completed and cancelled transfers keep their state (a peer that reports a failure
            // after a local cancel does not turn them into FAILED), but outgoing ones still have
            // their control stream cancelled below.
            if (transfer.state != TransferState.COMPLETED && transfer.state != TransferState.CANCELLED) {
                transferStore.update(transfer.transferId) {
                    if (it.state == TransferState.COMPLETED || it.state == TransferState.CANCELLED) it
                    else it.copy(state = transferState, error = error)
                }
            }
            // The cancel mark stops a running sendFile on its next cancel check.
            if (transfer.isOutgoing) {
                PeerTransferControl.cancel(transfer.transferId)
            }
        }

        // Cancel active outgoing session
        if (outgoing[transferId] != null) {
            PeerTransferControl.cancel(transferId)
            failOutgoing(transferId, error)
        }
    }

    /**
     * Replaces any pending timeout, so the deadline is always NEGOTIATION_TIMEOUT_MS after the
     * latest scheduling.
     */
    private fun scheduleNegotiationTimeout(session: OutgoingSession) {
        session.negotiationTimeoutJob?.cancel()
        session.negotiationTimeoutJob = scope.launch {
            delay(NEGOTIATION_TIMEOUT_MS)
            // A session that was torn down or replaced in the meantime is not failed.
            if (outgoing[session.manifest.transferId] !== session) return@launch
            failOutgoing(session.manifest.transferId, "Negotiation timed out")
        }
    }

    /**
     * The incoming timeout is cancelled on completion, failure, cancel or a remote state change.
     */
    private fun scheduleNegotiationTimeout(session: IncomingSession) {
        session.negotiationTimeoutJob?.cancel()
        session.negotiationTimeoutJob = scope.launch {
            delay(NEGOTIATION_TIMEOUT_MS)
            // A session that was removed or replaced in the meantime is not failed.
            if (incoming[session.offer.transferId] !== session) return@launch
            failIncoming(session.offer.transferId, "Negotiation timed out")
        }
    }

    private fun playAlertSound() {
        // Plays the failure sound; called from failOutgoing when not cancelled and from
        // failIncoming.
        PeerSounds.play(context, PeerSounds.Event.TRANSFER_FAILED)
    }

    // -- Broadcast / Lifecycle -----------------------------------------------

    internal fun broadcast(event: String, payload: JsonObject) {
        context.sendBroadcast(
            Intent(ACTION_EVENT).apply {
                // The package restriction keeps the broadcast inside this app.
                setPackage(context.packageName)
                putExtra(EXTRA_EVENT, event)
                // The payload travels as a JSON string that receivers must parse.
                putExtra(EXTRA_PAYLOAD, payload.toString())
            },
        )
    }

    /** Check if a transfer has an active in-memory session (can be cancelled). */
    fun hasActiveSession(transferId: String): Boolean {
        // Any file's id works: "tr_X_2" resolves to its rootId "tr_X", under which the session is
        // keyed.
        val transfer = transferStore.find(transferId) ?: return false
        val rootId = transfer.rootId.takeIf { it.isNotBlank() } ?: transfer.transferId
        return outgoing.containsKey(rootId) || incoming.containsKey(rootId)
    }

    /** Cancel a transfer by its ID. */
    fun cancelTransfer(transferId: String) {
        // Direction comes from the stored row, so an unknown id does nothing.
        val transfer = transferStore.find(transferId) ?: return
        val rootId = transfer.rootId.takeIf { it.isNotBlank() } ?: transfer.transferId
        if (transfer.isOutgoing) {
            cancelOutgoing(rootId)
        } else {
            cancelIncoming(rootId)
        }
    }

    /** Cancels all in-flight and queued multi transfers visible for this peer store. */
    fun cancelAllTransfers() {
        // Keys are copied first because each cancel removes its entry from the map.
        outgoing.keys.toList().forEach { cancelOutgoing(it) }
        incoming.keys.toList().forEach { cancelIncoming(it) }
        // Queued batches have no session; their roots are found from rows still in a queued state.
        transferStore.all()
            .filter {
                it.viaMultiEngine &&
                    it.state in setOf(
                        TransferState.CREATED,
                        TransferState.WAITING_NETWORK,
                        TransferState.WAITING_DEVICE,
                    )
            }
            .map { it.rootId.ifBlank { it.transferId } }
            .distinct()
            .forEach { rootId ->
                transferStore.all().filter { it.transferId == rootId || it.rootId == rootId }.forEach { row ->
                    if (row.state != TransferState.COMPLETED) {
                        transferStore.update(row.transferId) { it.copy(state = TransferState.CANCELLED, error = "Cancelled by user") }
                    }
                }
            }
    }

    /** User explicitly tapped Resume on a cancelled outgoing parent. */
    fun resumeCancelledOutgoing(transferId: String): Boolean {
        val row = transferStore.find(transferId) ?: return false
        // Only a cancelled outgoing multi-engine row can be resumed.
        if (!row.isOutgoing || !row.viaMultiEngine || row.state != TransferState.CANCELLED) return false
        val rootId = row.rootId.ifBlank { row.transferId }
        val rows = transferStore.all().filter { it.isOutgoing && (it.transferId == rootId || it.rootId == rootId) }
        if (rows.isEmpty()) return false
        // The root's cancel mark is cleared, or runOutgoingSend would treat the resumed batch as
        // cancelled.
        PeerTransferControl.clear(rootId)
        // Only cancelled rows are revived; completed files stay completed.
        rows.filter { it.state == TransferState.CANCELLED }.forEach { r ->
            // Each file's cancel mark goes too, or the sender would skip the file at once.
            PeerTransferControl.clear(r.transferId)
            transferStore.update(r.transferId) {
                it.copy(state = TransferState.WAITING_NETWORK, error = null)
            }
        }
        // An immediate pass; when not connected, the retry loop started inside it takes over.
        dispatchNextQueuedOffer()
        return true
    }

    private fun ensureAutoRetry() {
        val current = autoRetryJob
        // An active loop already exists, so no second one is started.
        if (current?.isActive == true) return
        // No retryable multi-engine row means no loop.
        if (transferStore.all().none { it.state in autoRetryableStates && it.viaMultiEngine }) return
        autoRetryJob = scope.launch {
            while (isActive) {
                // The first pass runs one period after start, not immediately.
                delay(AUTO_RETRY_PERIOD_MS)
                // The filter does not check direction, so parked incoming rows also count as
                // retryable here.
                val retryable = transferStore.all().filter { it.state in autoRetryableStates && it.viaMultiEngine }
                if (retryable.isEmpty()) break
                // Rows at the limit of 25 attempts become FAILED; retryCount grows only in
                // failOutgoing.
                retryable.filter { it.retryCount >= AUTO_RETRY_MAX_ATTEMPTS }.forEach {
                    transferStore.update(it.transferId) { row -> row.copy(state = TransferState.FAILED, error = "Retry limit reached") }
                }
                // Stops once every retryable row has hit the limit: 3 rows with 2 at the limit
                // continue, 3 at the limit stop.
                if (retryable.size == retryable.count { it.retryCount >= AUTO_RETRY_MAX_ATTEMPTS }) break
                dispatchNextQueuedOffer()
            }
        }
    }

    internal fun onDeviceOffline(payload: JsonObject) {
        val targetDeviceId = payload.str("target_device_id") ?: return
        // Roots of live outgoing sessions aimed at the device that went offline.
        val roots = outgoing.filterValues { it.manifest.targetDeviceId == targetDeviceId }.keys
        roots.forEach { rootId ->
            transferStore.all().filter { it.transferId == rootId || it.rootId == rootId }.forEach { row ->
                if (row.state != TransferState.COMPLETED && row.state != TransferState.CANCELLED) {
                    // Unfinished rows wait for the device, without counting a retry attempt.
                    transferStore.update(row.transferId) { it.copy(state = TransferState.WAITING_DEVICE, error = null) }
                }
            }
            // The peer is not notified; the session is simply dropped.
            teardownOutgoing(rootId)
        }
        if (roots.isNotEmpty()) {
            // The pass may offer these same roots again straight away, since they no longer have
            // sessions and are in a queued state.
            dispatchNextQueuedOffer()
            ensureAutoRetry()
        }
    }

    fun dispatchNextQueuedOffer() {
        // The loop is ensured before the connection check, so queued work is retried later even
        // while offline.
        ensureAutoRetry()
        if (!isConnected) return
        val rows = transferStore.all()
        // Roots of outgoing multi-engine rows that still wait to be offered, one entry per batch.
        val queuedRoots = rows
            .filter {
                it.isOutgoing &&
                    it.viaMultiEngine &&
                    it.state in setOf(
                        TransferState.CREATED,
                        TransferState.WAITING_NETWORK,
                        TransferState.WAITING_DEVICE,
                    )
            }
            .map { it.rootId.ifBlank { it.transferId } }
            .distinct()
        queuedRoots.forEach { rootId ->
            if (outgoing.containsKey(rootId)) return@forEach
            // Rows come from the snapshot taken before any offer of this pass was sent.
            val queuedRows = rows
                .filter {
                    it.isOutgoing &&
                        (it.transferId == rootId || it.rootId == rootId) &&
                        it.state != TransferState.CANCELLED
                }
                .sortedBy { it.createdAt }
            // The root's own row is preferred as the parent; otherwise the earliest row stands in.
            val parent = queuedRows.firstOrNull { it.transferId == rootId } ?: queuedRows.firstOrNull() ?: return@forEach
            // Files from every non-cancelled row are combined in creation order into one offer.
            val allFiles = queuedRows.flatMap { it.files }
            if (allFiles.isEmpty()) return@forEach
            val offerRow = parent.copy(
                transferId = rootId,
                files = allFiles,
                sourceUris = queuedRows.flatMap { it.sourceUris.ifEmpty { listOf(it.sourceUri) } },
                state = TransferState.WAITING_RECEIVER,
                rootId = rootId,
            )
            // Registered before the send so an answer arriving quickly finds its session.
            val session = OutgoingSession(offerRow)
            outgoing[rootId] = session
            // A null socket compares unequal to true and counts as a failed send.
            val sendOk = socket?.sendTransferOffer(
                targetUserId = offerRow.targetUserId,
                targetDeviceId = offerRow.targetDeviceId,
                transferId = rootId,
                files = allFiles,
                comment = offerRow.comment,
                personalCloud = offerRow.personalCloud,
                initiatorDeviceId = offerRow.initiatorDeviceId.ifEmpty { null },
            ) == true
            if (!sendOk) {
                // The session is withdrawn and the rows keep their queued state for the next pass.
                outgoing.remove(rootId)
                return@forEach
            }
            // Rows move to WAITING_RECEIVER only after a successful send. On failure they stay
            // queued for the next pass. A row whose state changed since the snapshot (a cancel
            // from the receiver may already have answered) is kept.
            queuedRows.forEach { row ->
                if (row.state != TransferState.COMPLETED) {
                    transferStore.update(row.transferId) {
                        // A row whose state differs from the snapshot is left as it is.
                        if (it.state != row.state) it else it.copy(
                            state = TransferState.WAITING_RECEIVER,
                            error = null,
                        )
                    }
                }
            }
            // The receiver now has NEGOTIATION_TIMEOUT_MS to accept before failOutgoing runs.
            scheduleNegotiationTimeout(session)
        }
    }

    /** Resume point for an incoming transfer stored under [rootId], or null if none is stored. */
    fun incomingResume(rootId: String): IncomingResume? {
        // Incoming rows of the batch in creation order.
        val candidates = transferStore.all()
            .filter { (it.transferId == rootId || it.rootId == rootId) && !it.isOutgoing }
            .sortedBy { it.createdAt }
        if (candidates.isEmpty()) return null
        // The first unfinished file is the resume point; when all are complete, the last row is
        // returned.
        val manifest = candidates.firstOrNull { it.state != TransferState.COMPLETED } ?: candidates.last()
        // The index is the position in the creation-ordered list, not one parsed from the id.
        val fileIndex = candidates.indexOf(manifest).coerceAtLeast(0)
        // For incoming rows sourceUri holds the destination folder written by acceptIncoming.
        val destination = Uri.parse(manifest.sourceUri)
        // A completed row resumes at 0 bytes.
        val recordedBytes = if (manifest.state == TransferState.COMPLETED) {
            0L
        } else {
            manifest.completedBytes.coerceAtLeast(0L)
        }
        // The disk is measured only when the record claims progress.
        val diskBytes = if (recordedBytes > 0L) {
            existingFileLength(destination, manifest.files.firstOrNull())
        } else {
            0L
        }
        // The smaller count wins: recorded 8,000 and disk 6,000 gives 6,000; a missing file gives
        // 0.
        val bytes = minOf(recordedBytes, diskBytes)
        return IncomingResume(destination, fileIndex, bytes)
    }

    /**
     * Length of the already received copy of [file] under the tree [root], following its
     * relative path. Returns 0 when the file or a folder on the way is missing or unreadable.
     */
    private fun existingFileLength(root: Uri, file: PeerFileMetadata?): Long {
        // No metadata means nothing to measure.
        if (file == null) return 0L
        return runCatching {
            var directory = DocumentFile.fromTreeUri(context, root) ?: return@runCatching 0L
            // Each path segment must exist as a folder; otherwise the length is 0.
            file.relative_path?.split('/')?.filter { it.isNotBlank() }?.forEach { part ->
                val next = directory.findFile(part) ?: return@runCatching 0L
                if (!next.isDirectory) return@runCatching 0L
                directory = next
            }
            val named = directory.findFile(file.name)
            when {
                // Only a regular file counts; a folder with the file's name gives 0.
                named != null && named.isFile -> named.length()
                else -> 0L
            }
        }.getOrElse { e ->
            Log.w(TAG, "Cannot measure received file ${file.name}: ${e.message}")
            0L
        }
    }

    /**
     * Offer as parsed from a transfer_offer payload; held by IncomingSession and passed to the
     * personal-cloud interceptor.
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
     * Resume point returned by incomingResume: destination folder, file position and byte offset.
     */
    data class IncomingResume(
        val destination: Uri,
        val fileIndex: Int,
        val bytes: Long
    )

    /**
     * Per-offer state of an incoming transfer from offer receipt until completion, failure or
     * cancel.
     */
    internal inner class IncomingSession(
        var offer: IncomingOffer
    ) {
        /**
         * Set by acceptIncoming; while null, no destination file is opened.
         */
        var destinationRoot: Uri? = null
        var transport: PeerWebRtcTransport? = null
        var writer: PeerIncomingFileWriter? = null
        /**
         * Set by acceptIncoming to the first file written; the walk to later files does not update
         * it.
         */
        var fileIndex: Int = 0
        /**
         * The three fields below hold reportProgress's throttle and speed state for the current
         * file.
         */
        var lastProgressAt: Long = 0L
        var lastProgressBytes: Long = 0L
        var lastProgressPercent: Int = -1
        var negotiationTimeoutJob: Job? = null
        /**
         * ICE candidates that arrived before the transport; accessed only under a lock on this
         * list.
         */
        val pendingSignalingIce: MutableList<org.webrtc.IceCandidate> = mutableListOf()
    }

    /**
     * State of one outgoing batch; manifest describes the whole batch under the root id, not a
     * single file.
     */
    internal inner class OutgoingSession(var manifest: StoredTransfer) {
        var transport: PeerWebRtcTransport? = null
        var runJob: Job? = null
        /**
         * Verdict per file index, awaited by runOutgoingSend for up to 30 s.
         */
        val pendingFileResults = ConcurrentHashMap<Int, kotlinx.coroutines.CompletableDeferred<Boolean>>()
        /**
         * Ack per chunk index, created before chunk_meta is sent.
         */
        val pendingChunkAcks = ConcurrentHashMap<Int, kotlinx.coroutines.CompletableDeferred<Boolean>>()
        val pendingChunkLengths = ConcurrentHashMap<Int, Int>() // chunk_index → byte length
        /**
         * Indices the receiver accepted; null means every file.
         */
        var acceptedIndices: Set<Int>? = null
        /**
         * Replaced by each scheduleNegotiationTimeout call and cancelled on teardown.
         */
        var negotiationTimeoutJob: Job? = null
        /**
         * ICE candidates that arrived before the transport was created.
         */
        val pendingSignalingIce: MutableList<org.webrtc.IceCandidate> = mutableListOf()
    }

    companion object {
        private const val TAG = "PeerMultiTransferMgr"
        /**
         * Ten minutes.
         */
        private const val TRUSTED_FINGERPRINTS_TTL_MS = 10 * 60_000L
        /**
         * Four minutes.
         */
        private const val ICE_SERVERS_TTL_MS = 240_000L

        /** Error reported when the receiver declines an offer. */
        const val ERROR_DECLINED_BY_RECEIVER = "declined_by_receiver"

        /** Error reported when an offer is declined locally. */
        const val ERROR_DECLINED_LOCALLY = "declined_locally"
        /**
         * After this many failed attempts a queued row becomes FAILED.
         */
        private const val AUTO_RETRY_MAX_ATTEMPTS = 25
        /**
         * Interval of the retry loop.
         */
        private const val AUTO_RETRY_PERIOD_MS = 15_000L
        /**
         * Delay per attempt number; attempts past the end of the table use 60 s.
         */
        private val RETRY_BACKOFF_MS = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000, 30_000, 60_000)
        /**
         * Action of the app-local broadcasts sent by broadcast.
         */
        const val ACTION_EVENT = "com.mitetro.peer.EVENT"
        const val EXTRA_EVENT = "event"
        const val EXTRA_PAYLOAD = "payload"

        /**
         * Time allowed for an accept or an SDP exchange before the session fails.
         */
        private const val NEGOTIATION_TIMEOUT_MS = 45_000L
        /**
         * Volatile so the unsynchronized first read in getInstance sees a fully published
         * instance.
         */
        @Volatile
        private var instance: PeerMultiTransferManager? = null

        /**
         * Double-checked creation: the lock is taken only while no instance exists, and the
         * application context is used whatever context the caller passes.
         */
        fun getInstance(context: Context): PeerMultiTransferManager {
            return instance ?: synchronized(this) {
                instance ?: PeerMultiTransferManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
