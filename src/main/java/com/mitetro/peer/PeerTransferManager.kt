package com.mitetro.peer

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.IceCandidate

class PeerTransferManager private constructor(private val context: Context) {
    /**
     * SupervisorJob keeps one failed child from cancelling the other launches in this scope. Any
     * uncaught error is logged and sent to listeners as "transfer_error".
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
    private val transferStore = PeerTransferStore.getInstance(context)
    private val transferEngine = PeerTransferEngine(context.contentResolver)
    private val gson = Gson()

    @Volatile
    private var socket: PeerWebSocketClient? = null
    @Volatile
    private var networkCallbackRegistered = false

    /**
     * Both checks are needed: a socket can exist before signaling has authenticated, and onLost
     * clears the id.
     */
    fun isConnected(): Boolean = socket != null && authenticatedUserId != null

    /** Last authenticated signaling user id (null until signaling has authenticated). */
    fun getAuthenticatedUserId(): Long? = authenticatedUserId
    @Volatile
    private var authenticatedUserId: Long? = null
    @Volatile
    private var activeOutgoing: StoredTransfer? = null
    @Volatile
    private var pendingIncoming: IncomingOffer? = null
    @Volatile
    private var incomingWriter: PeerIncomingFileWriter? = null
    private var incomingStartTime = 0L
    private var lastIncomingBytes = 0L
    private var lastIncomingProgressUpdate = 0L
    private var lastIncomingPercent = -1
    private var personalCloudIncomingInterceptor: ((IncomingOffer) -> Boolean)? = null

    /** Scope for off-main appends of incoming file data. */
    @Volatile
    private var incomingAppendScope: CoroutineScope = createIncomingAppendScope()
    /**
     * 16_384 bytes is 16 KiB per outgoing frame payload.
     */
    @Volatile
    private var outgoingFramePayloadSize: Int = 16_384

    @Volatile
    private var transport: PeerWebRtcTransport? = null

    // Pending chunk and file acknowledgements, keyed by index
    private val pendingChunkAcks = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()
    private val pendingChunkLengths = ConcurrentHashMap<Int, Int>()
    private val pendingFileResults = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()
    private val pendingSignalingIce = mutableListOf<IceCandidate>()

    @Volatile
    private var incomingDestinationRoot: Uri? = null
    @Volatile
    private var outgoingAcceptedIndices: Set<Int>? = null

    @Volatile
    private var iceServers: List<PeerIceServer> = emptyList()
    @Volatile
    private var iceServersFetchedAt: Long = 0L
    @Volatile
    private var recoveryPerformed = false
    @Volatile
    private var reconnectAttempt = 0
    @Volatile
    private var negotiationTimeoutJob: Job? = null
    @Volatile
    private var autoRetryJob: Job? = null

    @Volatile
    private var trustedFingerprints: Map<String, String> = emptyMap()
    @Volatile
    private var trustedFingerprintsAt: Long = 0L
    @Volatile
    private var trustedAutoReceive: Map<String, Boolean> = emptyMap()

    @Volatile
    private var isConnecting: Boolean = false

    private val autoRetryableStates =
        setOf(
            TransferState.CREATED,
            TransferState.WAITING_DEVICE,
            TransferState.WAITING_NETWORK,
        )

    companion object {
        private const val TAG = "PeerTransferManager"
        private const val AUTO_RETRY_PERIOD_MS = 15_000L
        private const val AUTO_RETRY_MAX_ATTEMPTS = 25
        private const val DISCONNECT_GRACE_MS = 8_000L
        // 240_000 ms is 4 minutes.
        private const val ICE_SERVERS_TTL_MS = 240_000L
        // 600_000 ms is 10 minutes.
        private const val TRUSTED_FINGERPRINTS_TTL_MS = 600_000L

        const val ERROR_DECLINED_BY_RECEIVER = "declined_by_receiver"
        const val ERROR_DECLINED_LOCALLY = "declined_locally"

        @Volatile
        private var instance: PeerTransferManager? = null

        fun getInstance(context: Context): PeerTransferManager {
            return instance ?: synchronized(this) {
                // Double-checked locking gives one instance per process. The application context
                // is kept so no Activity is retained by the singleton.
                instance ?: PeerTransferManager(context.applicationContext).also { instance = it }
            }
        }
    }

    fun getPendingOffer(id: String): IncomingOffer? {
        // Only the single current offer is held. An id for any earlier or other offer returns
        // null.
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

    fun sendPersonalCloudEvent(event: String, payload: JsonObject): Boolean {
        // Returns false when there is no socket, without queuing the event.
        val ws = socket ?: return false
        return ws.send(event, payload)
    }

    @Synchronized
    fun start() {
        // Recovery runs once per manager. It reads and rewrites stored rows on IO, then returns to
        // Main to sync queued intents and connect with the recovered state.
        if (!recoveryPerformed) {
            recoveryPerformed = true
            scope.launch(Dispatchers.IO) {
                recoverTransfersAfterProcessRestart()
                withContext(Dispatchers.Main) {
                    syncQueuedTransferIntentsToRoom()
                    connectSignaling()
                }
            }
        }
        // This can run before recovery finishes. The isConnecting/isConnected guard in
        // connectSignaling stops a second connection when the recovery path calls it again.
        if (socket == null || !isConnected()) connectSignaling()
        if (!networkCallbackRegistered) {
            networkCallbackRegistered = true
            val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
            connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    scope.launch {
                        // Waits 3 s after a network becomes the default before syncing and
                        // reconnecting.
                        delay(3_000)
                        syncQueuedTransferIntentsToRoom()
                        connectSignaling()
                        if (activeOutgoing != null && (pendingIncoming == null || transport == null)) {
                            startFirstQueuedTransfer()
                        }
                    }
                }

                override fun onLost(network: Network) {
                    Log.i(TAG, "Network lost")
                    // Clearing socket, user id and isConnecting lets the next connectSignaling
                    // start fresh instead of returning early.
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
        synchronized(this) {
            // The socket is kept while any outgoing, incoming or transport work remains.
            if (activeOutgoing != null || pendingIncoming != null || transport != null) return false
            val ws = socket
            socket = null
            authenticatedUserId = null
            isConnecting = false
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
        // Outgoing rows in any of these states had not finished when the process died, so they are
        // requeued rather than left stuck.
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
        // These must match, exactly, the error strings written elsewhere. The last entry lets a
        // row parked by an earlier restart be parked again.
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
                    it.copy(state = TransferState.WAITING_NETWORK, error = "App restarted; resuming transfer")
                }
            }
            Log.i(TAG, "Restored ${interruptedOutgoing.size} outgoing transfer record(s) after process restart")
        }

        // Only incoming rows that were receiving or verifying are parked. Earlier incoming states
        // are left unchanged.
        val interruptedIncoming =
            transferStore.all().filter { transfer ->
                !transfer.isOutgoing &&
                    transfer.state in setOf(TransferState.TRANSFERRING, TransferState.VERIFYING)
            }
        if (interruptedIncoming.isNotEmpty()) {
            interruptedIncoming.forEach { transfer ->
                transferStore.update(transfer.transferId) {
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
        val useMulti = PeerTransferEngineSelector.isMultiEnabled(context)
        // With the multi engine, signaling stays closed unless an outgoing or incoming transfer
        // needs it.
        if (useMulti && activeOutgoing == null && pendingIncoming == null) {
            return
        }
        // Stops parallel ticket requests while a connection is in progress or already
        // authenticated.
        if (isConnecting || isConnected()) return
        val token = sessions.accessToken()
        // Without a stored token there is no session. It returns before isConnecting is set, so a
        // later call can still try.
        if (token.isEmpty()) return
        isConnecting = true
        scope.launch {
            runCatching {
                val validToken = api.validAccessToken(sessions)
                api.issueWebSocketTicket(validToken)
            }.onSuccess { ticket ->
                if (PeerTransferEngineSelector.isMultiEnabled(context) && activeOutgoing == null && pendingIncoming == null) {
                    isConnecting = false
                    return@onSuccess
                }
                val oldSocket = socket
                // Declared before construction so the listener can compare against its own socket.
                var newSocket: PeerWebSocketClient? = null
                newSocket = PeerWebSocketClient(
                    identity.getInstallationId(),
                    listener = object : PeerWebSocketClient.Listener {
                        override fun onMessage(event: String, payload: JsonObject) {
                            // Drops messages from a socket that has since been replaced.
                            if (socket !== newSocket) return
                            handleSignal(event, payload)
                        }

                        // A successful connect resets the reconnect backoff count. It also sends
                        // ICE candidates queued while signaling was down.
                        override fun onSignalingConnected(userId: Long) {
                            isConnecting = false
                            reconnectAttempt = 0
                            authenticatedUserId = userId
                            this@PeerTransferManager.transport?.endSignalingSession(discardLocalOnlyTransfers = false)
                            flushPendingSignalingIce()
                            syncQueuedTransferIntentsToRoom()
                            broadcast("socket_connected", JsonObject().apply { addProperty("user_id", userId) })
                            if (activeOutgoing != null && (pendingIncoming == null || transport == null)) {
                                scope.launch { startFirstQueuedTransfer() }
                            }
                        }

                        override fun onSignalingFailed(reason: String) {
                            // A late failure from a replaced socket must not clear the state of
                            // the current one.
                            if (socket !== newSocket) return
                            isConnecting = false
                            authenticatedUserId = null
                            // Only an outgoing transfer without an upload session id is failed
                            // here; one with an upload session is left running.
                            if (activeOutgoing?.uploadSessionId.isNullOrBlank()) {
                                failActiveOutgoing("Signaling unavailable")
                            }
                            broadcast("socket_disconnected", JsonObject().apply { addProperty("reason", reason) })
                            scheduleReconnect()
                        }
                    },
                )
                // Assigned before the old socket is closed and the new one connects, so callbacks
                // from the new socket pass the identity check and late ones from the old socket
                // are ignored.
                socket = newSocket
                oldSocket?.close()
                newSocket!!.connect(ticket)
            }.onFailure { error ->
                isConnecting = false
                Log.e(TAG, "Failed to connect signaling: ${error.message}")
                broadcast("socket_disconnected", JsonObject().apply {
                    addProperty("reason", error.friendlyMessage(context))
                })
                scheduleReconnect()
            }
        }
    }

}
