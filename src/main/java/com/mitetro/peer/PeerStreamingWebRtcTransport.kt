package com.mitetro.peer

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.text.Charsets
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription

class PeerStreamingWebRtcTransport(
    context: Context,
    private val events: Events,
) {
    interface Events {
        fun onLocalDescription(type: SessionDescription.Type, sdp: String)

        fun onLocalIce(candidate: IceCandidate)

        fun onDataChannelOpen()

        fun onText(message: String)

        fun onBinary(bytes: ByteArray)

        fun onConnectionState(state: String)

        fun onError(message: String)
    }

    private val factory: PeerConnectionFactory = PeerWebRtcTransport.sharedFactory(context)
    private val pendingRemoteIce = mutableListOf<IceCandidate>()
    private val dataChannelOpenNotified = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    private var connection: PeerConnection? = null
    private var channel: DataChannel? = null

    fun createOffer(iceServers: List<PeerIceServer>) {
        val peer = createPeer(iceServers) ?: return
        // The channel is created before the offer so the offer SDP carries the data-channel
        // section; the answering side receives it through onDataChannel.
        val dataChannel = peer.createDataChannel("peer-streaming", DataChannel.Init())

        attach(dataChannel)

        peer.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                Log.i(TAG, "createOffer: local offer created, setting as local description")
                peer.setLocalDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() {
                        Log.i(TAG, "createOffer: local description set OK")
                        // Deliver any answer that arrived while the local
                        // offer was still being set.
                        synchronized(answerLock) {
                            // Set under answerLock so setRemoteAnswer either sees the offer ready
                            // or stores its answer here to be applied; an answer cannot fall
                            // between the two.
                            localOfferReady = true
                            val deferred = pendingRemoteAnswer
                            if (deferred != null) {
                                pendingRemoteAnswer = null
                                applyRemoteAnswer(peer, deferred)
                            }
                        }
                    }

                    override fun onSetFailure(error: String) {
                        Log.e(TAG, "createOffer: setLocalDescription FAILED: $error")
                        events.onError(error)
                    }
                }, sessionDescription)
                // The offer is handed out before setLocalDescription completes, so the remote
                // answer can come back early; setRemoteAnswer parks it until localOfferReady is
                // set.
                events.onLocalDescription(SessionDescription.Type.OFFER, sessionDescription.description)
            }

            override fun onCreateFailure(error: String) {
                Log.e(TAG, "createOffer: createOffer FAILED: $error")
                events.onError(error)
            }
        }, MediaConstraints())
    }

    fun acceptOffer(sdp: String, iceServers: List<PeerIceServer>) {
        val peer = createPeer(iceServers) ?: return
        peer.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                Log.i(TAG, "acceptOffer: remote offer set OK, flushing ${pendingRemoteIce.size} pending ICE candidate(s)")
                // On the answering side, remote candidates can be applied directly once the offer
                // is set.
                remoteDescriptionReady = true
                flushRemoteIce()
                peer.createAnswer(object : SdpObserverAdapter() {
                    override fun onCreateSuccess(sessionDescription: SessionDescription) {
                        Log.i(TAG, "acceptOffer: answer created, setting as local description")
                        peer.setLocalDescription(object : SdpObserverAdapter() {
                            override fun onSetSuccess() {
                                Log.i(TAG, "acceptOffer: local answer description set OK")
                            }

                            override fun onSetFailure(error: String) {
                                Log.e(TAG, "acceptOffer: setLocalDescription(answer) FAILED: $error")
                            }
                        }, sessionDescription)
                        events.onLocalDescription(SessionDescription.Type.ANSWER, sessionDescription.description)
                    }

                    override fun onCreateFailure(error: String) {
                        Log.e(TAG, "acceptOffer: createAnswer FAILED: $error")
                        events.onError(error)
                    }
                }, MediaConstraints())
            }

            override fun onSetFailure(error: String) {
                Log.e(TAG, "acceptOffer: setRemoteDescription(offer) FAILED: $error")
                events.onError(error)
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    private fun createPeer(iceServers: List<PeerIceServer>): PeerConnection? {
        val rtcServers = iceServers.map { server ->
            PeerConnection.IceServer
                .builder(server.urls)
                .setUsername(server.username ?: "")
                .setPassword(server.credential ?: "")
                .createIceServer()
        }
        val observer = object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Every observer callback returns early once closed is set, so events stop after
                // close.
                if (closed.get()) return
                val sdp = candidate.sdp.lowercase()
                // The candidate line is lowercased before matching, so "typ relay" is found
                // regardless of case, e.g. "... typ relay raddr ...".
                if (sdp.contains("typ relay")) hasRelay = true else if (sdp.contains("typ srflx")) hasSrflx = true
                events.onLocalIce(candidate)
            }

            override fun onDataChannel(dataChannel: DataChannel) {
                if (closed.get()) return
                attach(dataChannel)
            }

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                if (closed.get()) return
                events.onConnectionState("ice:${state.name.lowercase()}")
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                if (closed.get()) return
                events.onConnectionState(newState.name.lowercase())
            }

            override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit
            override fun onRenegotiationNeeded() = Unit
            override fun onAddTrack(
                receiver: RtpReceiver,
                mediaStreams: Array<out MediaStream>,
            ) = Unit
        }

        // Dispose the previous peer connection off-thread before creating a
        // new one, so native cleanup cannot block the calling thread.
        val previousChannel = channel
        val previousConn = connection
        channel = null
        connection = null

        if (previousChannel != null || previousConn != null) {
            disposeOffThread(previousChannel, previousConn)
        }
        
        // Buffered candidates and answer state belong to the old connection and are reset before
        // the new one exists.
        pendingRemoteIce.clear()
        remoteDescriptionReady = false
        synchronized(answerLock) {
            localOfferReady = false
            pendingRemoteAnswer = null
            remoteAnswerBeingApplied = false
        }
        dataChannelOpenNotified.set(false)
        // createPeerConnection can return null, in which case createOffer and acceptOffer return
        // without doing anything.
        connection = factory.createPeerConnection(rtcServers, observer)
        return connection
    }

    // State for deferring a remote answer until the local offer is set.
    private val answerLock = Any()
    private var localOfferReady = false
    private var pendingRemoteAnswer: String? = null
    private var remoteAnswerBeingApplied = false

    fun setRemoteAnswer(sdp: String) {
        val peer = connection ?: return
        synchronized(answerLock) {
            if (remoteAnswerBeingApplied) {
                return
            }
            // The local offer's onSetSuccess hasn't fired yet, so store the
            // answer and let onSetSuccess deliver it once the offer is set.
            if (!localOfferReady) {
                // Only the latest early answer is kept; a second one before the offer is set
                // replaces the first.
                pendingRemoteAnswer = sdp
                return
            }
            // Only accept an answer while we still have a local offer
            // outstanding.
            if (peer.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                return
            }
            applyRemoteAnswer(peer, sdp)
        }
    }

    /**
     * Applies a remote answer. If setting the remote description fails,
     * the in-progress flag is cleared so a later answer can be applied.
     */
    private fun applyRemoteAnswer(peer: PeerConnection, answerSdp: String) {
        // Both callers hold answerLock here. While the flag is set, setRemoteAnswer drops any
        // further answer; only a failed set clears it.
        remoteAnswerBeingApplied = true
        peer.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                Log.i(TAG, "applyRemoteAnswer: remote answer set OK, flushing ${pendingRemoteIce.size} pending ICE candidate(s)")
                // The peer may have been replaced by createPeer or cleared by close while this
                // call was pending, so a late success must not mark readiness or flush candidates
                // into the newer connection.
                if (connection !== peer) return
                remoteDescriptionReady = true
                flushRemoteIce()
            }

            override fun onSetFailure(error: String) {
                Log.e(TAG, "applyRemoteAnswer: setRemoteDescription(answer) FAILED: $error")
                synchronized(answerLock) {
                    remoteAnswerBeingApplied = false
                }
                events.onError(error)
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
    }

    @Synchronized
    fun addRemoteIce(candidate: IceCandidate) {
        // Candidates without SDP are dropped, as are candidates that arrive after close.
        if (candidate.sdp == null || closed.get()) return
        val peer = connection
        // Buffer candidates until the remote description has been applied.
        if (peer == null || !remoteDescriptionReady) {
            pendingRemoteIce.add(candidate)
            return
        }
        try {
            // A closed connection is skipped, and a failed add is only logged so one bad candidate
            // does not affect the rest.
            if (peer.signalingState() != PeerConnection.SignalingState.CLOSED) {
                peer.addIceCandidate(candidate)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Caught exception adding ICE candidate: ${e.message}")
        }
    }

    @Synchronized
    private fun flushRemoteIce() {
        val peer = connection ?: return
        // Shares the instance monitor with addRemoteIce and close, so the buffer is not modified
        // while it is being drained.
        pendingRemoteIce.forEach(peer::addIceCandidate)
        pendingRemoteIce.clear()
    }

    /**
     * Reports false after close even if the channel object still reports OPEN.
     */
    fun isDataChannelOpen(): Boolean = channel?.state() == DataChannel.State.OPEN && !closed.get()

    /**
     * Sends binary data, first waiting for the buffered amount to fall below
     * [BUFFERED_AMOUNT_HIGH_WATER_MARK].
     */
    suspend fun sendBinary(bytes: ByteArray): Boolean {
        val ch = channel ?: return false
        // Wait up to 15 seconds for the SCTP buffer to drain below the
        // high-water mark.  If the buffer never drains (stalled connection),
        // we abort instead of waiting indefinitely.
        withTimeoutOrNull(15_000) {
            while (ch.state() == DataChannel.State.OPEN &&
                ch.bufferedAmount() > BUFFERED_AMOUNT_HIGH_WATER_MARK
            ) {
                // Suspend until onBufferedAmountChange fires instead of
                // busy-looping.
                awaitBufferedAmountDrop(ch)
            }
        } ?: return false
        // The wait loop also ends when the channel leaves OPEN, so the state is checked again
        // before sending.
        if (ch.state() != DataChannel.State.OPEN) return false
        // binary = true marks the frame as binary on the receiving side.
        val buffer = DataChannel.Buffer(ByteBuffer.wrap(bytes), true)
        return ch.send(buffer)
    }

    /**
     * Suspends the caller until `DataChannel.Observer.onBufferedAmountChange`
     * fires on the [dataChannel], signalling that the SCTP buffer has started
     * draining.  Used by [sendBinary] back-pressure instead of busy-looping.
     *
     * The suspension is cancellable: if the caller cancels (e.g. a
     * `withTimeoutOrNull` expired), the waiter reference is cleaned up.
     */
    private suspend fun awaitBufferedAmountDrop(dataChannel: DataChannel) {
        suspendCancellableCoroutine<Unit> { cont ->
            // Store the continuation so onBufferedAmountChange can resume it
            // (or onCancellation can clean it up).  The lock prevents
            // concurrent access between the WebRTC thread (callback) and
            // the sender coroutine (cancellation).
            synchronized(bufferedAmountLock) {
                bufferedAmountWaiter = cont
            }
            cont.invokeOnCancellation {
                synchronized(bufferedAmountLock) {
                    if (bufferedAmountWaiter === cont) bufferedAmountWaiter = null
                }
            }
            // Re-check: the buffer may have drained between the caller's
            // check and registering the coroutine.  Only resume if the
            // waiter is still ours, so it is not resumed twice.
            if (dataChannel.state() != DataChannel.State.OPEN ||
                dataChannel.bufferedAmount() <= BUFFERED_AMOUNT_HIGH_WATER_MARK
            ) {
                val waiter = synchronized(bufferedAmountLock) {
                    if (bufferedAmountWaiter === cont) {
                        bufferedAmountWaiter = null
                        cont
                    } else {
                        null
                    }
                }
                // cont.isActive guards against resuming a continuation that timeout cancellation
                // has already completed.
                if (waiter != null && cont.isActive) cont.resume(Unit)
            }
        }
    }

    fun sendText(message: String): Boolean {
        val ch = channel ?: return false
        if (ch.state() != DataChannel.State.OPEN) return false
        // binary = false sends a text frame; the message is encoded as UTF-8 bytes.
        val buffer = DataChannel.Buffer(ByteBuffer.wrap(message.toByteArray(Charsets.UTF_8)), false)
        return ch.send(buffer)
    }

    @Synchronized
    fun close() {
        // Only the first call tears down; closed is never reset, so this instance stays closed.
        if (!closed.compareAndSet(false, true)) return
        val ch = channel
        val conn = connection
        channel = null
        connection = null
        pendingRemoteIce.clear()
        disposeOffThread(ch, conn)
    }

    private fun attach(dataChannel: DataChannel) {
        channel = dataChannel
        dataChannel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {
                // The SCTP buffer state changed.  If a sendBinary back-pressure
                // loop is waiting, resume it so it can re-check the condition.
                val waiter = synchronized(bufferedAmountLock) {
                    val w = bufferedAmountWaiter
                    bufferedAmountWaiter = null
                    w
                }
                if (waiter != null && waiter.isActive) {
                    // Every buffer change wakes the waiter; the sendBinary loop re-checks the
                    // level and suspends again if it is still above the mark.
                    waiter.resume(Unit)
                }
            }

            override fun onStateChange() {
                val state = dataChannel.state()
                if (state == DataChannel.State.OPEN) notifyDataChannelOpen()
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                if (closed.get()) return
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                val stringPayload = bytes.decodeToString()
                // Binary frames that start with `{` and end with `}` are
                // treated as JSON and routed as text.
                val looksLikeJson = stringPayload.startsWith("{") && stringPayload.endsWith("}")
                if (buffer.binary && !looksLikeJson) {
                    events.onBinary(bytes)
                } else {
                    events.onText(stringPayload)
                }
            }
        })
        // A channel received through onDataChannel may already be open, so its OPEN transition
        // would never reach onStateChange.
        if (dataChannel.state() == DataChannel.State.OPEN) notifyDataChannelOpen()
    }

    private fun notifyDataChannelOpen() {
        if (closed.get()) return
        // Fires once per peer connection even when both the attach check and onStateChange see
        // OPEN; createPeer resets the flag.
        if (dataChannelOpenNotified.compareAndSet(false, true)) {
            events.onDataChannelOpen()
        }
    }

    private var hasRelay = false
    private var hasSrflx = false
    private var remoteDescriptionReady = false

    // Guards bufferedAmountWaiter.
    private val bufferedAmountLock = Object()
    private var bufferedAmountWaiter: CancellableContinuation<Unit>? = null

    companion object {
        private const val TAG = "PeerStreamingRTC"

        // sendBinary waits while the channel's buffered amount exceeds 4 MiB.
        private const val BUFFERED_AMOUNT_HIGH_WATER_MARK = 4194304L

        // Single-thread executor for native WebRTC teardown, serialized
        // across transport instances.
        private val disposer = Executors.newSingleThreadExecutor { r ->
            Thread(r, "peer-streaming-rtc-dispose").apply { isDaemon = true }
        }

        /**
         * Runs the data-channel cleanup and peer-connection close on the
         * dedicated [disposer] thread, then sleeps briefly before releasing
         * the native handles.
         */
        private fun disposeOffThread(ch: DataChannel?, conn: PeerConnection?) {
            if (ch == null && conn == null) return
            // A single daemon thread runs each teardown to completion before starting the next
            // one.
            disposer.execute {
                // The observer is unregistered first so no buffered-amount or message callbacks
                // reach this transport during teardown.
                runCatching { ch?.unregisterObserver() }
                // Each step is wrapped separately so one failure does not skip the close and
                // dispose calls after it.
                runCatching { ch?.close() }
                runCatching { conn?.close() }
                Thread.sleep(50)
                runCatching { ch?.dispose() }
                runCatching { conn?.dispose() }
            }
        }
    }
}
