package com.mitetro.peer

import android.util.Log

import com.google.gson.JsonObject

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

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
     * Reference identity check. Every callback below returns early when the manager has moved on
     * to another transport, so late events from a replaced transport are dropped.
     */
    fun isCurrent() = manager.transport === newTransport.element

    override fun onLocalDescription(type: SessionDescription.Type, sdp: String) {
        if (!isCurrent()) return
        val out = manager.activeOutgoing
        val pendingIn = manager.pendingIncoming
        when (type) {
            SessionDescription.Type.OFFER -> {
                // Offers go out only for an active outgoing transfer, and answers only for a
                // pending incoming one. Otherwise the SDP is discarded.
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

    override fun onLocalIce(candidate: IceCandidate) {
        if (!isCurrent()) return
        val payload = JsonObject().apply {
            addProperty("candidate", candidate.sdp)
            addProperty("sdp_mid", candidate.sdpMid)
            addProperty("sdp_mline_index", candidate.sdpMLineIndex)
        }
        val out = manager.activeOutgoing
        val pendingIn = manager.pendingIncoming
        // Outgoing wins if both are set. With neither set, the candidate is dropped.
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

    override fun onDataChannelOpen() {
        if (!isCurrent()) return
        manager.negotiationTimeoutJob?.cancel()
        // The negotiation timeout ends on open either way, but only the sending side goes on to
        // push data.
        val out = manager.activeOutgoing ?: return
        manager.scope.launch(Dispatchers.IO) {
            handleDataChannelOpen(out, manager, this@TransportListener)
        }
    }

    override fun onData(bytes: ByteArray) {
        if (!isCurrent()) return
        manager.incomingAppendScope.launch {
            appendIncoming(bytes, manager)
        }
    }

    override fun onControl(message: String) {
        if (!isCurrent()) return
        // A message that does not parse as a JSON object is ignored.
        val json = runCatching { manager.gson.fromJson(message, JsonObject::class.java) }
            .getOrNull() ?: return
        when (json.str("type")) {
            "chunk_ack" -> {
                val index = json.int32("chunk_index") ?: return
                // Removing the entry means a duplicate ack for the same chunk completes nothing.
                manager.pendingChunkAcks.remove(index)?.complete(true)
            }
            // Receiver: a chunk's bytes are about to arrive.
            "chunk_meta" -> {
                val index = json.int32("chunk_index") ?: return
                val offset = json.lng("offset") ?: return
                val length = json.int32("length") ?: return
                manager.incomingWriter?.expectChunk(index, offset, length)
            }
            // Sender: receiver's verification result for one file of a batch.
            "file_result" -> {
                val index = json.int32("file_index") ?: return
                // An absent or null "verified" field counts as a failed verification.
                val verified = json.get("verified")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
                manager.pendingFileResults[index]?.complete(verified)
            }
        }
    }

    override fun onConnectionState(state: String) {
        if (!isCurrent()) {
            Log.d("PeerTransferManager", "Ignoring '$state' from a superseded transport")
            return
        }
        // Takes the text after the first ':'. A state with no ':' is used whole.
        val kind = state.substringAfter(':')
        if (kind == "connected") {
            disconnectGraceJob.element?.cancel()
            disconnectGraceJob.element = null
            return
        }
        // Other states, such as intermediate ones, neither start nor cancel the grace timer.
        if (kind !in setOf("failed", "disconnected", "closed")) return
        // Replacing an existing timer instead of stacking keeps one grace job per listener.
        disconnectGraceJob.element?.cancel()
        disconnectGraceJob.element = manager.scope.launch {
            handleConnectionState(kind, this@TransportListener, manager)
        }
    }

    override fun onError(message: String) {
        Log.e("PeerTransferManager", "WebRTC error: $message")
    }

    // Sender-side progress tracking
    var lastOutgoingBytes: Long = 0
    var outgoingStartTime: Long = 0
    /**
     * Starting at -1 means the first computed percentage, even 0, differs and is reported.
     */
    var lastOutgoingPercent: Int = -1
    var lastOutgoingProgressUpdate: Long = 0
}
