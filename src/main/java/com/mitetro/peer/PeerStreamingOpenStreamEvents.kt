package com.mitetro.peer

import android.util.Log
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

private const val TAG = "PeerStreaming"

/**
 * Adapts transport callbacks for one outgoing stream into signaling events and the two deferreds
 * the stream opener waits on.
 */
internal class PeerStreamingOpenStreamEvents(
    private val connection: PeerStreamingConnection,
    private val connectId: String,
    private val targetUserId: Long,
    private val targetDeviceId: String,
    private val remoteAnswer: CompletableDeferred<String>,
    private val dataChannelOpen: CompletableDeferred<Unit>,
    private val client: PeerStreamingConnection.ClientSession
) : PeerStreamingWebRtcTransport.Events {

    override fun onLocalDescription(type: SessionDescription.Type, sdp: String) {
        // Client sends the OFFER (initiator); other descriptions are ignored.
        if (type != SessionDescription.Type.OFFER) return
        val signal = JsonObject().apply {
            addProperty("sdp", sdp)
        }
        // The proof is attached to the inner signal object before it is nested, and is bound to
        // both connectId and this exact sdp.
        PeerIdentityProof.attach(signal, PeerIdentityStore(connection.context), connectId, sdp)
        PeerTransferEngineSelector.sendPersonalCloudEvent(
            connection.context,
            "stream_signal_offer",
            JsonObject().apply {
                addProperty("target_user_id", targetUserId)
                addProperty("target_device_id", targetDeviceId)
                addProperty("transfer_id", connectId)
                add("signal", signal)
            }
        )
    }

    override fun onLocalIce(candidate: IceCandidate) {
        Log.i(TAG, "openStream: sending local ICE candidate for $connectId: ${candidate.sdp}")
        PeerTransferEngineSelector.sendPersonalCloudEvent(
            connection.context,
            "stream_ice_candidate",
            JsonObject().apply {
                addProperty("target_user_id", targetUserId)
                addProperty("target_device_id", targetDeviceId)
                addProperty("transfer_id", connectId)
                add("signal", JsonObject().apply {
                    addProperty("candidate", candidate.sdp)
                    // A null sdpMid is sent as an empty string, so the field is always present.
                    addProperty("sdp_mid", candidate.sdpMid ?: "")
                    addProperty("sdp_mline_index", candidate.sdpMLineIndex)
                })
            }
        )
    }

    override fun onDataChannelOpen() {
        Log.i(TAG, "openStream: DataChannel open for $connectId")
        // Completing an already completed deferred does nothing, so repeated open callbacks are
        // harmless.
        dataChannelOpen.complete(Unit)
    }

    override fun onBinary(bytes: ByteArray) {
        client.onRangeData(bytes)
    }

    override fun onText(message: String) {
        // Text messages are ignored.
    }

    override fun onConnectionState(state: String) {
        Log.i(TAG, "openStream: connection state for $connectId -> $state")
    }

    override fun onError(message: String) {
        Log.w(TAG, "openStream: transport error for $connectId: $message")
        // One cause fails the answer wait, the open wait and every pending range request.
        // Deferreds that already completed keep their earlier result.
        val cause = IOException("Streaming connection error: $message")
        remoteAnswer.completeExceptionally(cause)
        dataChannelOpen.completeExceptionally(cause)
        client.failAllPending(cause)
    }
}
