package com.mitetro.peer

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate

class PeerMultiTransferManager(private val context: Context) {

    private val api = PeerApiClient(context)
    private val sessions = PeerSessionStore(context)
    private val transferStore = PeerTransferStore(context)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs
     * launches from the main thread without an extra dispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val outgoing = ConcurrentHashMap<String, OutgoingSession>()
    private val incoming = ConcurrentHashMap<String, IncomingSession>()
    @Volatile private var iceServers: List<PeerIceServer> = emptyList()
    @Volatile private var iceServersFetchedAt: Long = 0

    // -- Signaling Handlers --------------------------------------------------

    internal fun onSignalOffer(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val session = incoming[transferId] ?: return
        val signal = payload.getAsJsonObject("signal") ?: return
        val sdp = signal.str("sdp") ?: return

        scope.launch {
            // Reject the offer unless its SDP verifies against the sender's identity.
            val verified = verifyPeerSdp(session.offer.senderDeviceId, transferId, signal, sdp)
            if (!verified) {
                Log.e(TAG, "Rejecting SDP offer for $transferId: peer identity verification failed")
                failIncoming(transferId, "Peer identity verification failed")
                return@launch
            }

            // Refetches ICE servers when none are cached or the cached list is at least 240,000 ms
            // (4 minutes) old. The fetch happens before the transport is built, so every offer
            // gets a current list.
            if (iceServers.isEmpty() || System.currentTimeMillis() - iceServersFetchedAt >= 240_000L) {
                iceServers = PeerIceServerResolver.resolve(context, api, sessions)
                iceServersFetchedAt = System.currentTimeMillis()
            }
            val transport = createIncomingTransport(session)
            transport.acceptOffer(sdp, iceServers)

            // Drain ICE candidates that arrived before the offer was accepted
            val pending = synchronized(session.pendingSignalingIce) {
                val drained = session.pendingSignalingIce.toList()
                session.pendingSignalingIce.clear()
                drained
            }
            for (candidate in pending) {
                transport.addRemoteIce(candidate)
            }
        }
    }

    private fun createIncomingTransport(session: IncomingSession): PeerWebRtcTransport {
        // A repeated offer for the same session replaces the transport, so the old one is closed
        // first rather than leaked.
        session.transport?.close()
        // The event callback needs the transport it belongs to (isSender, startChunkReceiver), so
        // the reference is declared before construction and assigned from the constructor's
        // result.
        lateinit var ref: PeerWebRtcTransport
        ref = PeerWebRtcTransport(context) { event ->
            when (event) {
                is WebRtcEvent.LocalIceCandidate -> {
                    val signal = JsonObject().apply {
                        addProperty("type", "candidate")
                        addProperty("candidate", event.candidate.sdp)
                        addProperty("sdp_mid", event.candidate.sdpMid)
                        addProperty("sdp_mline_index", event.candidate.sdpMLineIndex)
                    }
                    broadcast("signal_candidate", JsonObject().apply {
                        addProperty("transfer_id", session.offer.transferId)
                        add("signal", signal)
                    })
                }
                is WebRtcEvent.DataChannelOpened -> {
                    if (ref.isSender()) {
                        setTransportState(session, WebRtcTransportState.OPEN)
                        session.writer?.let { w ->
                            startTransfer(session.offer.transferId, w, ref, session.offer.metadata.fileSize)
                        }
                        session.chunkReceiver?.let { r ->
                            session.receiverStarted = true
                            ref.startChunkReceiver(r, session.offer.transferId)
                        }
                    } else {
                        session.chunkReceiver?.let { r ->
                            session.receiverStarted = true
                            ref.startChunkReceiver(r, session.offer.transferId)
                        }
                    }
                }
                is WebRtcEvent.ControlMessage -> {
                    if (ref.isSender()) {
                        PeerTransferControl.parse(
                            event.message,
                            event.message.length.toLong(),
                            event.message.length.toLong(),
                            null,
                        )?.let { PeerTransferControl.handle(session.offer.transferId, it) }
                    } else {
                        when (PeerFileReceiver.consumeControlMessage(event.message)) {
                            PeerFileReceiver.ControlResult.CANCELLED -> {
                                // Removed from the map before cleanup so the negotiation timeout's
                                // identity check no longer matches this session.
                                incoming.remove(session.offer.transferId)
                                cleanupIncomingSession(session)
                                transferStore.update(session.offer.transferId) {
                                    it.copy(state = TransferState.CANCELLED, error = "Cancelled")
                                }
                                transferStore.find(session.offer.transferId)?.let { transferStore.scheduleAutoRemove(it) }
                                PeerTransferForegroundService.stop(context, session.offer.transferId)
                                broadcast("transfer_interrupted", JsonObject().apply {
                                    addProperty("transfer_id", session.offer.transferId)
                                    addProperty("error", "Sender cancelled")
                                })
                            }
                            PeerFileReceiver.ControlResult.AUTH, PeerFileReceiver.ControlResult.UNKNOWN -> {}
                        }
                    }
                }
                is WebRtcEvent.ConnectionStateChanged -> {
                    // Events flagged openOnly are ignored here, so they never fail or interrupt
                    // the session.
                    if (event.openOnly) return@PeerWebRtcTransport
                    when (event.state) {
                        org.webrtc.PeerConnection.PeerConnectionState.CONNECTED -> {
                            setTransportState(session, WebRtcTransportState.PATH_OPEN)
                        }
                        org.webrtc.PeerConnection.PeerConnectionState.FAILED,
                        org.webrtc.PeerConnection.PeerConnectionState.DISCONNECTED,
                        -> {
                            setTransportState(session, WebRtcTransportState.INTERRUPTED)
                            // Removing the session from the map first makes any pending
                            // negotiation timeout see a mismatch and do nothing.
                            incoming.remove(session.offer.transferId)
                            cleanupIncomingSession(session)
                            transferStore.update(session.offer.transferId) {
                                it.copy(state = TransferState.FAILED, error = event.state.name)
                            }
                            transferStore.find(session.offer.transferId)?.let { transferStore.scheduleAutoRemove(it) }
                            PeerTransferForegroundService.stop(context, session.offer.transferId)
                            broadcast("transfer_interrupted", JsonObject().apply {
                                addProperty("transfer_id", session.offer.transferId)
                                addProperty("error", "Connection ${event.state.name}")
                            })
                        }
                        else -> { /* still negotiating */ }
                    }
                }
                else -> { /* ignore */ }
            }
        }
        session.transport = ref
        return ref
    }

    internal fun onIceCandidate(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val signal = payload.getAsJsonObject("signal") ?: return
        val candidateStr = signal.str("candidate") ?: return

        // A missing sdp_mid defaults to "" and a missing sdp_mline_index to 0. Only the candidate
        // string is required.
        val candidate = IceCandidate(
            signal.str("sdp_mid") ?: "",
            signal.int32("sdp_mline_index") ?: 0,
            candidateStr,
        )

        // Send to outgoing transport if it exists
        outgoing[transferId]?.let { session ->
            val transport = session.transport
            // The transport is not built yet, so the candidate is queued and applied once the
            // transport exists.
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
        // Only terminal remote states are acted on. Any other state string is ignored.
        if (state != "cancelled" && state != "failed") return

        val transferState = if (state == "cancelled") TransferState.CANCELLED else TransferState.FAILED
        val error = if (state == "failed") "Remote error" else "Remote cancelled"

        // Update transfer store and cancel active control streams.
        val related = transferStore.all().filter { t ->
            t.transferId == transferId || t.rootId == transferId
        }
        for (transfer in related) {
            // Completed transfers keep their state, but outgoing ones still have their control
            // stream cancelled below.
            if (transfer.state != TransferState.COMPLETED) {
                transferStore.update(transfer.transferId) {
                    it.copy(state = transferState, error = error)
                }
            }
            if (transfer.isOutgoing) {
                PeerTransferControl.cancel(transfer.transferId)
            }
        }

        // Cleanup active incoming session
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

        // Cancel active outgoing session
        if (outgoing[transferId] != null) {
            PeerTransferControl.cancel(transferId)
            failOutgoing(transferId, error)
        }
    }

    private fun scheduleNegotiationTimeout(session: OutgoingSession) {
        // Cancels any earlier timer so only one timeout is pending per session.
        session.negotiationTimeoutJob?.cancel()
        session.negotiationTimeoutJob = scope.launch {
            delay(NEGOTIATION_TIMEOUT_MS)
            // The identity check makes a stale timer a no-op if the session was removed or
            // replaced by a new one under the same id.
            if (outgoing[session.manifest.transferId] !== session) return@launch
            failOutgoing(session.manifest.transferId, "Negotiation timed out")
        }
    }

    private fun scheduleNegotiationTimeout(session: IncomingSession) {
        session.negotiationTimeoutJob?.cancel()
        session.negotiationTimeoutJob = scope.launch {
            delay(NEGOTIATION_TIMEOUT_MS)
            // Same identity check as the outgoing timeout. Only the session that started this
            // timer can be failed by it.
            if (incoming[session.offer.transferId] !== session) return@launch
            failIncoming(session.offer.transferId, "Negotiation timed out")
        }
    }

    private fun playAlertSound() {
        PeerSounds.play(context, PeerSounds.Event.TRANSFER_FAILED)
    }

    // -- Broadcast / Lifecycle -----------------------------------------------

    internal fun broadcast(event: String, payload: JsonObject) {
        context.sendBroadcast(
            Intent(ACTION_EVENT).apply {
                // Restricting the intent to this package keeps event payloads inside the app.
                setPackage(context.packageName)
                putExtra(EXTRA_EVENT, event)
                putExtra(EXTRA_PAYLOAD, payload.toString())
            },
        )
    }

    /** Check if a transfer has an active in-memory session (can be cancelled). */
    fun hasActiveSession(transferId: String): Boolean {
        val transfer = transferStore.find(transferId) ?: return false
        // Sessions are keyed by root id. A blank rootId means the transfer is its own root.
        val rootId = transfer.rootId.takeIf { it.isNotBlank() } ?: transfer.transferId
        return outgoing.containsKey(rootId) || incoming.containsKey(rootId)
    }

    /** Cancel a transfer by its ID. */
    fun cancelTransfer(transferId: String) {
        val transfer = transferStore.find(transferId) ?: return
        // Cancelling any child transfer cancels the whole session under its root id.
        val rootId = transfer.rootId.takeIf { it.isNotBlank() } ?: transfer.transferId
        if (transfer.isOutgoing) {
            cancelOutgoing(rootId)
        } else {
            cancelIncoming(rootId)
        }
    }

    companion object {
        private const val TAG = "PeerMultiTransferMgr"
        const val ACTION_EVENT = "com.mitetro.peer.EVENT"
        const val EXTRA_EVENT = "event"
        const val EXTRA_PAYLOAD = "payload"

        /**
         * The limit is 45 s from scheduling until the session must no longer be in its map.
         */
        private const val NEGOTIATION_TIMEOUT_MS = 45_000L
    }
}
