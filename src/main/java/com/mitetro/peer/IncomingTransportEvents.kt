/*
 * Carries WebRTC transport callbacks for one incoming transfer into signaling, the session's
 * writer and the transfer store. Every callback except onError first checks isCurrent, so a
 * transport the session has since replaced can no longer send signals, write data or fail the
 * transfer. The local answer and ICE candidates go back to the offer's sender device. A chunk_meta
 * control message tells the writer where the next chunk lands, and binary data is then appended. A
 * lost connection clears the ICE server fetch time and fails the transfer.
 */
package com.mitetro.peer

import android.util.Log
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

internal class IncomingTransportEvents(
    private val session: PeerMultiTransferManager.IncomingSession,
    private val newTransport: Ref.ObjectRef<PeerWebRtcTransport>,
    private val manager: PeerMultiTransferManager
) : PeerWebRtcTransport.Events {
    /**
     * This is an identity check on the transport read at call time, so it still holds after the
     * Ref's element is assigned later.
     */
    private fun isCurrent(): Boolean = session.transport === newTransport.element

    override fun onLocalDescription(type: SessionDescription.Type, sdp: String) {
        if (!isCurrent()) return
        // Only an answer is sent, because this side responds to the sender's offer.
        if (type != SessionDescription.Type.ANSWER) return
        val answer = manager.signedSdpSignal(session.offer.transferId, sdp)
        manager.socket?.sendSignal(
            event = "signal_answer",
            targetUserId = session.offer.senderUserId,
            targetDeviceId = session.offer.senderDeviceId,
            transferId = session.offer.transferId,
            signal = answer
        )
    }

    override fun onLocalIce(candidate: IceCandidate) {
        if (!isCurrent()) return
        // Fields use snake_case keys, and the index is sent as a number rather than a string.
        val ice = JsonObject().apply {
            addProperty("candidate", candidate.sdp)
            addProperty("sdp_mid", candidate.sdpMid)
            addProperty("sdp_mline_index", candidate.sdpMLineIndex)
        }
        manager.socket?.sendSignal(
            event = "ice_candidate",
            targetUserId = session.offer.senderUserId,
            targetDeviceId = session.offer.senderDeviceId,
            transferId = session.offer.transferId,
            signal = ice
        )
    }

    override fun onDataChannelOpen() {
        if (!isCurrent()) return
        // An open channel ends negotiation, so the pending timeout must not fail the transfer.
        session.negotiationTimeoutJob?.cancel()
    }

    override fun onData(bytes: ByteArray) {
        if (!isCurrent()) return
        session.writer?.append(bytes)
    }

    override fun onControl(message: String) {
        if (!isCurrent()) return
        // Malformed JSON is dropped silently instead of throwing on the transport's callback.
        val obj = runCatching { manager.gson.fromJson(message, JsonObject::class.java) }.getOrNull() ?: return
        when (obj.str("type")) {
            "chunk_meta" -> {
                // If any of the three fields is missing, the whole message is ignored.
                val index = obj.int32("chunk_index") ?: return
                val offset = obj.lng("offset") ?: return
                val size = obj.int32("length") ?: return
                session.writer?.expectChunk(index, offset, size)
            }
        }
    }

    override fun onConnectionState(state: String) {
        if (!isCurrent()) return
        // Only the text after the first colon is used, so "ice:connected" becomes "connected", and
        // a state with no colon is used whole.
        val s = state.substringAfter(':')
        // Record the detected connection type when the transport reports connected
        if (s == "connected") {
            val detected = newTransport.element.detectedConnectionType()
            if (detected.isNotBlank()) {
                manager.transferStore.updateAll(session.offer.transferId) {
                    it.copy(connectionType = detected)
                }
            }
        }
        if (s == "failed" || s == "disconnected" || s == "closed") {
            // This is cleared on every failed, disconnected or closed state.
            manager.iceServersFetchedAt = 0L
            manager.scope.launch {
                // The check runs again inside the coroutine because the transport may be replaced
                // before it runs.
                if (isCurrent()) manager.failIncoming(session.offer.transferId, "Connection lost")
            }
        }
    }

    override fun onError(message: String) {
        // Errors are only logged and do not fail the session.
        Log.e("PeerMultiTransferMgr", "WebRTC error (incoming ${session.offer.transferId}): $message")
    }
}
