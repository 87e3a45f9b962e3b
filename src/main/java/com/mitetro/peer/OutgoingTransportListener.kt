/*
 * Filters WebRTC callbacks for one outgoing session, forwarding signals through the manager's
 * socket and completing the session's pending chunk-ack and file-result futures that the send loop
 * awaits. Each callback first checks that the session's transport is still the one this listener
 * was built for, so late events from a replaced transport change nothing. Control messages are
 * JSON objects with a type field, and only chunk_ack and file_result are acted on.
 */
package com.mitetro.peer

import android.util.Log
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * WebRTC events for one outgoing session: sends the local offer and ICE candidates,
 * starts sending once the data channel opens, handles incoming control messages,
 * fails the transfer when the connection is lost, and logs errors.
 *
 * Created by [PeerMultiTransferManager.createOutgoingTransport].
 */
internal class OutgoingTransportListener(
    private val session: PeerMultiTransferManager.OutgoingSession,
    private val newTransport: Ref.ObjectRef<PeerWebRtcTransport>,
    private val manager: PeerMultiTransferManager,
) : PeerWebRtcTransport.Events {

    /**
     * Compares by reference and reads the ref's element at each call, not at construction.
     */
    private fun isCurrent() = session.transport === newTransport.element

    override fun onLocalDescription(type: SessionDescription.Type, sdp: String) {
        if (!isCurrent()) return
        // Only an offer is signed and sent, and other description types are ignored here.
        if (type == SessionDescription.Type.OFFER) {
            val signal = manager.signedSdpSignal(session.manifest.transferId, sdp)
            manager.socket?.sendSignal("signal_offer", session.manifest.targetUserId, session.manifest.targetDeviceId, session.manifest.transferId, signal)
        }
    }

    override fun onLocalIce(candidate: IceCandidate) {
        if (!isCurrent()) return
        val signal = JsonObject().apply {
            addProperty("candidate", candidate.sdp)
            addProperty("sdp_mid", candidate.sdpMid)
            addProperty("sdp_mline_index", candidate.sdpMLineIndex)
        }
        manager.socket?.sendSignal("ice_candidate", session.manifest.targetUserId, session.manifest.targetDeviceId, session.manifest.transferId, signal)
    }

    override fun onDataChannelOpen() {
        if (!isCurrent()) return
        // Stops the negotiation timeout, then starts the send loop on the IO dispatcher and keeps
        // its job on the session.
        session.negotiationTimeoutJob?.cancel()
        session.runJob = manager.scope.launch(Dispatchers.IO) {
            manager.runOutgoingSend(session)
        }
    }

    override fun onControl(message: String) {
        if (!isCurrent()) return
        // Messages that don't parse as a JSON object are dropped.
        val value = runCatching { manager.gson.fromJson(message, JsonObject::class.java) }.getOrNull() ?: return
        if (value.str("type") == "chunk_ack") {
            val index = value.int32("chunk_index") ?: return
            // The entry stays until the sender has awaited it (an ack may arrive first); a duplicate
            // ack for the same chunk completes nothing new.
            session.pendingChunkAcks[index]?.complete(true)
        } else if (value.str("type") == "file_result") {
            val index = value.int32("file_index") ?: return
            // A missing verified flag counts as not verified.
            val verified = value.bool("verified") ?: false
            session.pendingFileResults[index]?.complete(verified)
        }
    }

    override fun onConnectionState(state: String) {
        if (!isCurrent()) return
        // Takes the text after the first colon, so "ice:failed" gives "failed"; with no colon, the
        // whole string is used.
        val s = state.substringAfter(':')
        if (s == "connected") {
            val typeValue = newTransport.element.detectedConnectionType()
            // A blank connection type leaves the stored records as they are.
            if (typeValue.isNotBlank()) {
                manager.transferStore.updateAll(session.manifest.transferId) { it.copy(connectionType = typeValue) }
            }
        }
        if (s in setOf("failed", "disconnected", "closed")) {
            manager.iceServersFetchedAt = 0L
            manager.scope.launch {
                // Checked again inside the coroutine, since the transport may be replaced before
                // it runs.
                if (isCurrent()) {
                    manager.failOutgoing(session.manifest.transferId, "Connection lost")
                }
            }
        }
    }

    /**
     * Raw data is ignored on the outgoing side.
     */
    override fun onData(bytes: ByteArray) {}

    override fun onError(message: String) {
        Log.e("PeerMultiTransferMgr", "WebRTC error (outgoing ${session.manifest.transferId}): $message")
    }
}
