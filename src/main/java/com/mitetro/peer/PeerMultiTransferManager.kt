package com.mitetro.peer

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PeerMultiTransferManager private constructor(private val context: Context) {
    private val scope = CoroutineScope(
        Dispatchers.Main +
            SupervisorJob() +
            CoroutineExceptionHandler { _, throwable ->
                // Uncaught coroutine errors are logged instead of crashing the app.
                Log.d(TAG, "Suppressed coroutine error: ${throwable.message}")
            }
    )
    private val api = PeerApiClient()
    private val sessions = PeerSessionStore(context)
    private val identity = PeerIdentityStore(context)
    private val gson = Gson()

    @Volatile
    private var socket: PeerWebSocketClient? = null

    @Volatile
    var authenticatedUserId: Long? = null
        private set

    @Volatile
    private var isConnecting = false

    @Volatile
    private var networkCallbackRegistered = false

    @Volatile
    private var autoRetryJob: Job? = null

    @Volatile
    private var iceServers: List<PeerIceServer> = emptyList()

    @Volatile
    private var iceServersFetchedAt: Long = 0L

    // Fingerprint of each trusted device, cached briefly.
    @Volatile
    private var trustedFingerprints: Map<String, String> = emptyMap()

    @Volatile
    private var trustedAutoReceive: Map<String, Boolean> = emptyMap()

    @Volatile
    private var trustedFingerprintsAt: Long = 0L

    /** Resolve a trusted device's fingerprint, refreshing the cache when needed. */
    internal suspend fun trustedFingerprint(targetDeviceId: String): String? {
        val now = System.currentTimeMillis()
        // The timestamp starts at 0, so the first lookup always refreshes. After that, the list is
        // refetched every 10 minutes (10 * 60_000 = 600,000 ms), or sooner when the device is not
        // cached yet.
        val stale = now - trustedFingerprintsAt >= TRUSTED_FINGERPRINTS_TTL_MS
        if (stale || targetDeviceId !in trustedFingerprints) {
            val devices = runCatching {
                api.listTrustedDevices(api.validAccessToken(sessions))
                    .getAsJsonArray("devices")
            }.getOrNull()
            // If the fetch fails, the old cached entry is still returned, even when it is past its
            // TTL.
            if (devices != null) {
                // Both maps are replaced whole rather than edited, so a reader sees either the old
                // map or the new one, never a half-built one.
                trustedFingerprints = devices.mapNotNull { element ->
                    val obj = element.asJsonObject
                    // Entries without a device_id are dropped.
                    val id = obj.str("device_id") ?: return@mapNotNull null
                    // An empty string means "trusted, but no identity key registered".
                    // verifyPeerSdp treats a blank fingerprint as nothing to pin against.
                    id to (obj.str("key_fingerprint") ?: "")
                }.toMap()
                trustedAutoReceive = devices.mapNotNull { element ->
                    val obj = element.asJsonObject
                    val id = obj.str("device_id") ?: return@mapNotNull null
                    // A missing or JSON-null can_auto_receive counts as false.
                    id to (obj.get("can_auto_receive")
                        ?.takeUnless { it.isJsonNull }
                        ?.asBoolean == true)
                }.toMap()
                trustedFingerprintsAt = now
            } else if (targetDeviceId !in trustedFingerprints) {
                // The fetch failed and nothing is cached for this device, so null tells callers it
                // could not be confirmed as trusted.
                return null
            }
        }
        return trustedFingerprints[targetDeviceId]
    }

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
        if (!PeerIdentityProof.isPresent(signal)) {
            // No proof attached: accepted only for peers that predate identity proofs,
            // i.e. trusted devices without a registered identity key.
            if (senderDeviceId.isNullOrBlank()) {
                Log.e(TAG, "Signal for $transferId carries no identity proof and no sender device id")
                return false
            }
            val registeredFingerprint = trustedFingerprint(senderDeviceId)
            if (registeredFingerprint == null) {
                Log.e(TAG, "Signal for $transferId: could not confirm $senderDeviceId in the trusted list")
                return false
            }
            // A device that has a registered key must always send a proof, so a stripped proof
            // cannot pass as an older peer.
            if (registeredFingerprint.isNotBlank()) {
                Log.e(TAG, "Signal for $transferId carries no identity proof, but $senderDeviceId " +
                    "has a registered identity key")
                return false
            }
            Log.w(TAG, "Signal for $transferId carries no identity proof (older peer?)")
            return true
        }
        if (senderDeviceId.isNullOrBlank()) {
            Log.e(TAG, "Signal for $transferId has a proof but no sender device id")
            return false
        }
        // The signature is checked before pinning. The pinned fingerprint only matters once the
        // embedded key has been shown to sign this transferId and sdp.
        if (!PeerIdentityProof.verify(signal, transferId, sdp)) {
            Log.e(TAG, "Signal for $transferId: signature does not match the embedded identity key")
            return false
        }
        val embeddedKey = PeerIdentityProof.publicKey(signal) ?: return false
        val gotFingerprint = PeerIdentityProof.fingerprintNormalized(embeddedKey) ?: return false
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
        // Both sides are normalized, so formatting differences in the stored fingerprint do not
        // cause a mismatch.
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
            // The proof covers the same transferId and sdp that verifyPeerSdp checks on the
            // receiving side.
            PeerIdentityProof.attach(this, identity, transferId, sdp)
        }
    }

    private val outgoing = ConcurrentHashMap<String, OutgoingSession>()
    private val incoming = ConcurrentHashMap<String, IncomingSession>()

    private val transferStore = PeerTransferStore.getInstance(context)
    private val transferEngine = PeerTransferEngine(context.contentResolver)

    private val autoRetryableStates = setOf(
        TransferState.CREATED,
        TransferState.WAITING_DEVICE,
        TransferState.WAITING_NETWORK,
    )

    // Optional interceptor for incoming personal-cloud offers.
    var personalCloudIncomingInterceptor: ((IncomingOffer) -> Boolean)? = null

    fun sendPersonalCloudEvent(event: String, data: JsonObject): Boolean {
        val current = socket ?: return false
        return current.send(event, data)
    }

    /** Pending incoming offer for [id], if any. */
    fun getPendingOffer(id: String): IncomingOffer? =
        incoming[id]?.offer

    @Synchronized
    fun start() {
        // Interrupted transfers are recovered on every start, before signaling is (re)connected.
        recoverInterruptedTransfers()
        // A socket that exists but has not authenticated counts as disconnected and triggers a
        // reconnect.
        if (socket == null || !isConnected) {
            connectSignaling()
        }
        if (!networkCallbackRegistered) {
            // The flag is set before registering, and start() is synchronized, so the callback is
            // registered at most once per instance.
            networkCallbackRegistered = true
            context.getSystemService(ConnectivityManager::class.java)
                .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Retries run in the manager's scope on the main dispatcher. Errors go to
                        // its handler and do not cancel sibling jobs.
                        scope.launch { retryEligibleTransfers(manual = false) }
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
            // The fields are cleared before the old socket is closed, so isConnected is already
            // false once close runs.
            val old = socket
            socket = null
            authenticatedUserId = null
            isConnecting = false
            old?.close()
            return true
        }
    }

    /**
     * Connected means a socket exists and has an authenticated user id.
     */
    val isConnected: Boolean get() = socket != null && authenticatedUserId != null

    companion object {
        private const val TAG = "PeerMultiTransferMgr"
        private const val TRUSTED_FINGERPRINTS_TTL_MS = 10 * 60_000L
        /**
         * ICE servers are cached for 240,000 ms, which is 4 minutes.
         */
        private const val ICE_SERVERS_TTL_MS = 240_000L

        /** Error reported when the receiver declines an offer. */
        const val ERROR_DECLINED_BY_RECEIVER = "declined_by_receiver"

        /** Error reported when an offer is declined locally. */
        const val ERROR_DECLINED_LOCALLY = "declined_locally"
        private const val AUTO_RETRY_MAX_ATTEMPTS = 25
        private const val AUTO_RETRY_PERIOD_MS = 15_000L
        @Volatile
        private var instance: PeerMultiTransferManager? = null

        fun getInstance(context: Context): PeerMultiTransferManager {
            return instance ?: synchronized(this) {
                // The application context is kept, so the singleton does not hold on to an
                // Activity. The second null check stops two threads from both creating an
                // instance.
                instance ?: PeerMultiTransferManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
