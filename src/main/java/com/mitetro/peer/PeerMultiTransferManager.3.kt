package com.mitetro.peer

import android.content.Context
import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class PeerMultiTransferManager(private val context: Context) {

    private val api = PeerApiClient(context)
    private val sessions = PeerSessionStore(context)
    private val transferStore = PeerTransferStore(context)

    /**
     * SupervisorJob stops one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── Live session map ────────────────────────────────────────────────
    // Outgoing sessions, keyed by the transfer id carried in relay payloads.
    private val outgoing = ConcurrentHashMap<String, OutgoingSession>()

    // ── ICE server cache ──────────────────────────────────────────────────

    @Volatile private var iceServers: List<PeerIceServer>? = null
    @Volatile private var iceServersFetchedAt = 0L

    // ── Outgoing events ────────────────────────────────────────────────────

    fun onTransferAccepted(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val session = outgoing[transferId] ?: run {
            Log.w("PeerMultiTransferMgr", "Dropping transfer_accept for $transferId: no matching session")
            return
        }

        // A missing sender_user_id drops the event before any session or store state changes.
        val senderUserId = payload.lng("sender_user_id") ?: return
        val senderDeviceId = payload.str("sender_device_id")
        val resumeFrom = payload.lng("resume_from_bytes") ?: 0L
        val resumeIndex = payload.int32("resume_file_index") ?: 0
        // Null entries and indices outside the manifest are dropped. A missing array leaves this
        // null, which is not the same as an empty set.
        val acceptedIndices: Set<Int>? = payload.getAsJsonArray("accepted_indices")
            ?.mapNotNull { it.takeUnless(JsonElement::isJsonNull)?.asInt }
            ?.filter { it in session.manifest.files.indices }
            ?.toSet()

        session.acceptedIndices = acceptedIndices

        session.manifest = session.manifest.copy(
            senderUserId = senderUserId,
            targetDeviceId = senderDeviceId ?: session.manifest.targetDeviceId,
            state = TransferState.NEGOTIATING,
            resumeFromBytes = resumeFrom,
            resumeFileIndex = resumeIndex.coerceIn(0, session.manifest.files.lastIndex.coerceAtLeast(0)),
        )

        transferStore.update(transferId) { it.copy(state = TransferState.NEGOTIATING) }

        scope.launch {
            iceServers = PeerIceServerResolver.resolve(context, api, sessions)
            iceServersFetchedAt = System.currentTimeMillis()
            val transport = createOutgoingTransport(session)
            transport.createOffer(iceServers)
            scheduleNegotiationTimeout(session)
        }
    }

    fun onTransferRejected(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        Log.i("PeerMultiTransferMgr", "onTransferRejected($transferId): hasOutgoingSession=${outgoing.containsKey(transferId)}")
        // Mark every stored item with this id, or with it as root id, as declined unless it already completed.
        val storeState = transferStore.all()
        // Matching on rootId also cancels child items. Items that already completed keep their
        // state.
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
        broadcast("transfer_rejected", payload)
    }

    fun onSignalAnswer(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val session = outgoing[transferId] ?: return
        val signal = payload.getAsJsonObject("signal") ?: return
        val answerSdp = signal.str("sdp") ?: return

        scope.launch {
            // Verify the peer's identity before applying the answer.
            val peerDeviceId = session.manifest.targetDeviceId
            // The answer is applied only after verification passes. On failure the session is
            // failed permanently and the SDP is never set.
            val stable = verifyPeerSdp(peerDeviceId, transferId, signal, answerSdp)
            if (!stable) {
                Log.e("PeerMultiTransferMgr", "Aborting $transferId: answer failed peer identity verification")
                failOutgoingPermanently(transferId, "Peer identity verification failed")
                return@launch
            }
            session.transport?.setRemoteAnswer(answerSdp)
        }
    }

    // ── Transport factory ──────────────────────────────────────────────────

    private fun createOutgoingTransport(session: OutgoingSession): PeerWebRtcTransport {
        // Closes any earlier transport so a repeated accept does not leave two connections live.
        session.transport?.close()
        // The events object reads the transport through this holder once it has been assigned.
        val ref = Ref.ObjectRef<PeerWebRtcTransport>()
        ref.element = PeerWebRtcTransport(context, createOutgoingTransportEvents(session, ref))
        session.transport = ref.element
        return ref.element
    }

}
