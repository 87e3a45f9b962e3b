package com.mitetro.peer

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PeerMultiTransferManager private constructor(internal val context: Context) {

    companion object {
        @Volatile
        private var instance: PeerMultiTransferManager? = null

        fun getInstance(context: Context): PeerMultiTransferManager =
            instance ?: synchronized(this) {
                // The application context is kept so the singleton does not hold on to the
                // caller's context.
                instance ?: PeerMultiTransferManager(context.applicationContext).also { instance = it }
            }
    }

    @Volatile
    internal var isConnecting = false

    @Volatile
    internal var socket: PeerWebSocketClient? = null

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = PeerApiClient()
    private val identity = PeerIdentityStore(context)
    private val sessions = PeerSessionStore(context)
    internal val transferStore = PeerTransferStore(context)
    internal val outgoing = ConcurrentHashMap<String, OutgoingSession>()
    internal val incoming = ConcurrentHashMap<String, IncomingSession>()

    // After a process restart, multi-engine transfers that were in flight are parked as
    // waiting for the network so the retry path can pick them up again.
    private fun recoverInterruptedTransfers() {
        // These are matched by exact text. The restart message itself is included, so a transfer
        // parked by an earlier restart that failed again is still picked up.
        val liveOutgoingFailures = setOf(
            "Connection lost", "Connection interrupted", "Negotiation timed out",
            "Signaling unavailable", "App restarted; resuming transfer"
        )
        val resumeStates = setOf(
            TransferState.WAITING_RECEIVER, TransferState.NEGOTIATING, TransferState.CONNECTING,
            TransferState.AUTHENTICATING, TransferState.READY, TransferState.TRANSFERRING,
            TransferState.VERIFYING, TransferState.MIGRATING
        )
        val interruptedOutgoing = transferStore.all().filter { transfer ->
            transfer.viaMultiEngine && transfer.isOutgoing &&
                    (transfer.state in resumeStates ||
                            (transfer.state == TransferState.FAILED && transfer.error in liveOutgoingFailures))
        }
        if (interruptedOutgoing.isNotEmpty()) {
            interruptedOutgoing.forEach { interrupted ->
                transferStore.update(interrupted.transferId) {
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
        // Only incoming records that were mid-transfer or verifying are parked. Other incoming
        // states are left as stored.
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
        // Live sessions count even when their stored records are already terminal.
        if (outgoing.isNotEmpty() || incoming.isNotEmpty()) return true
        val terminal = setOf(
            TransferState.COMPLETED, TransferState.CANCELLED, TransferState.EXPIRED
        )
        // FAILED is not terminal here, so any failed multi-engine record keeps this true.
        return transferStore.all().any { it.viaMultiEngine && it.state !in terminal }
    }

    internal fun connectSignaling() {
        // isConnecting is cleared only by onOpen, onFailure or the ticket failure path, so one
        // attempt runs at a time.
        if (isConnecting || isConnected()) return
        if (sessions.accessToken().isEmpty()) return
        isConnecting = true

        scope.launch {
            runCatching {
                val token = api.validAccessToken(sessions)
                api.issueWebSocketTicket(token)
            }.onSuccess { ticket ->
                val previousSocket = socket
                // Declared before construction so the listener can compare the live socket against
                // this exact client instance.
                var client: PeerWebSocketClient? = null
                client = PeerWebSocketClient(
                    identity.getInstallationId(),
                    listener = object : PeerWebSocketClient.Listener {
                        override fun onOpen() {
                            // Ignore callbacks from a socket that has since been replaced.
                            if (socket !== client) return
                            isConnecting = false
                            outgoing.values.forEach { session ->
                                scope.launch { startSender(session) }
                            }
                            notifyPendingCompletions()
                        }

                        override fun onPayload(payload: JsonObject) {
                            if (socket !== client) return
                            scope.launch { handleSignaling(payload) }
                        }

                        override fun onFailure(message: String) {
                            if (socket !== client) return
                            isConnecting = false
                            broadcast("socket_disconnected", JsonObject().also { it.addProperty("reason", RuntimeException(message).friendlyMessage(context)) })
                            scope.launch { connectSignalingRetry() }
                        }
                    },
                )
                // Published before connect so the first callbacks already pass the identity check;
                // once replaced, the old client's callbacks become no-ops before it is closed.
                socket = client
                previousSocket?.close()
                client!!.connect(ticket)
            }.onFailure { error ->
                isConnecting = false
                Log.e("PeerMultiTransferMgr", "Failed to connect signaling: ${error.message}")
                broadcast("socket_disconnected", JsonObject().also { it.addProperty("reason", error.friendlyMessage(context)) })
                scope.launch { connectSignalingRetry() }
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
        val localTransferId = "tr_${UUID.randomUUID()}"
        // A blank or whitespace-only comment is stored and sent as null.
        val normalizedComment = comment?.trim()?.takeIf { it.isNotEmpty() }
        val stored = files.mapIndexed { index, metadata ->
            val groupId = if (index == 0) localTransferId else "${localTransferId}_$index"
            StoredTransfer(
                transferId = groupId,
                sourceUri = sourceUris.getOrNull(index) ?: sourceUris.first(),
                targetUserId = targetUserId,
                targetDeviceId = targetDeviceId,
                files = listOf(metadata),
                localPaths = listOf(sourceUris.getOrNull(index) ?: sourceUris.first()),
                state = TransferState.WAITING_RECEIVER,
                viaMultiEngine = true,
                groupId = localTransferId,
                comment = normalizedComment,
                personalCloud = personalCloud,
                initiatorDeviceId = initiatorDeviceId ?: "",
                isOutgoing = true,
            )
        }
        stored.forEach(transferStore::put)

        // One in-memory session covers the whole group under the group id, holding every file and
        // URI. An empty files list throws here, after nothing was stored.
        val session = OutgoingSession(stored.first().copy(files = files, localPaths = sourceUris))
        outgoing[localTransferId] = session
        val currentSocket = socket
        // This is false when disconnected or when the send itself reports failure.
        val offerSent = isConnected() && currentSocket != null && currentSocket.sendTransferOffer(
            targetUserId,
            targetDeviceId,
            localTransferId,
            files,
            comment = normalizedComment,
            personalCloud = personalCloud,
            initiatorDeviceId = initiatorDeviceId
        )
        if (offerSent) {
            scheduleNegotiationTimeout(session)
        } else {
            // Signaling is not ready: keep the records as waiting for the network and let
            // the retry path send the offer once the connection is up.
            Log.i(
                "PeerMultiTransferMgr",
                "Queueing $localTransferId until concurrent signaling is authenticated"
            )
            // Dropped from memory so a later onOpen does not start a sender for an offer that was
            // never sent.
            outgoing.remove(localTransferId)
            stored.forEach { transfer ->
                transferStore.update(transfer.transferId) {
                    it.copy(state = TransferState.WAITING_NETWORK, error = null)
                }
            }
            start()
            ensureAutoRetry()
        }
        return localTransferId
    }

}
