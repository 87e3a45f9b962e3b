/*
 * Wraps one WebRTC peer connection and its single data channel, carrying binary file chunks and
 * text control messages and reporting progress through the Events callbacks. On the offering side,
 * createOffer builds the connection and channel and publishes the SDP. setRemoteAnswer then
 * applies the reply, parking it if the local offer is not yet set. On the answering side,
 * acceptOffer applies the remote offer and answers, and the channel arrives through onDataChannel
 * and goes through attach. Remote ICE candidates are buffered until a remote description is
 * applied, then flushed. sendChunk suspends while the native buffer exceeds 4 MiB, and close tears
 * everything down once, disposing native objects on a shared background thread.
 */
package com.mitetro.peer

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription

/**
 * Each createOffer or acceptOffer call goes through newPeer, which disposes the previous
 * connection and channel, so an instance holds at most one of each at a time.
 */
class PeerWebRtcTransport(context: Context, private val events: Events) {
    /**
     * These callbacks are invoked from inside WebRTC observer and SDP callbacks, and from the
     * thread that calls createOffer, rather than from a thread this class chooses.
     */
    interface Events {
        fun onLocalDescription(type: SessionDescription.Type, sdp: String)
        fun onLocalIce(candidate: IceCandidate)
        fun onDataChannelOpen()
        fun onData(bytes: ByteArray)
        fun onControl(message: String)
        /**
         * Receives either an ICE state prefixed with "ice:", such as "ice:connected", or the bare
         * overall connection state, such as "connected", both lowercased.
         */
        fun onConnectionState(state: String)
        fun onError(message: String)
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this runs before
     * factory below reads factoryInstance; moving the block below that property would read it
     * before initialization.
     */
    init {
        initFactory(context)
    }

    private val factory: PeerConnectionFactory =
        factoryInstance ?: throw IllegalStateException("PeerConnectionFactory failed to initialize")
    private var connection: PeerConnection? = null
    private var channel: DataChannel? = null
    /**
     * Holds candidates that arrive before a connection exists or before its remote description is
     * applied; flushRemoteIce drains it.
     */
    private val pendingRemoteIce = mutableListOf<IceCandidate>()
    /**
     * Set only after a remote offer or answer is applied successfully, and reset by newPeer for
     * each new connection.
     */
    private var remoteDescriptionReady = false
    // The state listener and the eager initial-state check in attach() can
    // both fire when the channel is already OPEN at registration time.
    // Only notify once.
    private val dataChannelOpenNotified = AtomicBoolean(false)
    // Guard against applying a second remote answer while one is in flight.
    private var remoteAnswerBeingApplied = false
    // An answer can arrive before the setLocalDescription callback for our
    // offer fires. The local offer must be recorded first, so park that
    // single answer until the callback fires.
    private var localOfferReady = false
    private var pendingRemoteAnswer: String? = null
    /**
     * Guards localOfferReady, pendingRemoteAnswer and remoteAnswerBeingApplied, which are touched
     * by both the caller's thread and SDP callbacks.
     */
    private val answerLock = Object()
    private val bufferedAmountLock = Object()
    /**
     * Set once by close and never cleared, so callbacks, received messages and remote ICE that
     * arrive afterwards are ignored.
     */
    private val closed = AtomicBoolean(false)
    /**
     * At most one suspended sender is tracked; it is guarded by bufferedAmountLock and cleared by
     * whichever path resumes it.
     */
    private var bufferedAmountWaiter: CancellableContinuation<Unit>? = null
    // Server-reflexive candidates are still peer-to-peer; only a TURN relay
    // counts as "server".
    private var hasRelay = false
    private var hasSrflx = false

    /**
     * Judged only from locally gathered candidates, not from the pair actually selected; for
     * example, a relay candidate gives "server" even if srflx ones were also seen, and host
     * candidates alone give "lan".
     */
    fun detectedConnectionType(): String =
        if (hasRelay) "server" else if (hasSrflx) "direct" else "lan"

    /**
     * Runs on the single disposer thread, so disposals happen one at a time in submission order;
     * each step is wrapped in runCatching so one failure does not skip the rest.
     */
    private fun disposeOffThread(dataChannel: DataChannel?, peer: PeerConnection?) {
        if (dataChannel == null && peer == null) return
        disposer.execute {
            runCatching { dataChannel?.unregisterObserver() }
            runCatching { dataChannel?.close() }
            runCatching { peer?.close() }
            // Delay native disposal briefly so callbacks still in flight after
            // close() do not touch freed objects.
            Thread.sleep(50)
            runCatching { dataChannel?.dispose() }
            runCatching { peer?.dispose() }
        }
    }

    /**
     * The offerer creates the data channel before the offer so that the generated SDP includes it;
     * the remote side receives it through onDataChannel.
     */
    fun createOffer(iceServers: List<PeerIceServer> = defaultIceServers()) {
        Log.d(TAG, "createOffer: iceServers=${iceServers.map { it.urls }}")
        val peer = newPeer(iceServers) ?: return
        val dc = peer.createDataChannel("peer-transfer", DataChannel.Init())
        attach(dc)
        peer.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(description: SessionDescription) {
                // The offer is handed to events right after setLocalDescription is started, not
                // after it succeeds, so the answer can come back first; onSetSuccess below handles
                // that case.
                peer.setLocalDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() {
                        synchronized(answerLock) {
                            // Marks the offer as recorded and, under the same lock setRemoteAnswer
                            // uses, applies any answer parked meanwhile, so exactly one of the two
                            // paths applies it.
                            localOfferReady = true
                            val answer = pendingRemoteAnswer
                            if (answer != null) {
                                pendingRemoteAnswer = null
                                applyRemoteAnswer(peer, answer)
                            }
                        }
                    }

                    override fun onSetFailure(reason: String) {
                        Log.w(TAG, "setLocalDescription(offer) failed: $reason")
                        events.onError(reason)
                    }
                }, description)
                Log.d(TAG, "local offer created")
                events.onLocalDescription(SessionDescription.Type.OFFER, description.description)
            }

            override fun onCreateFailure(reason: String) {
                Log.w(TAG, "createOffer failed: $reason")
                events.onError(reason)
            }
        }, MediaConstraints())
    }

    /**
     * Replaces any current connection, applies the remote offer, flushes buffered candidates, then
     * creates and sets the local answer before emitting it.
     */
    fun acceptOffer(sdp: String, iceServers: List<PeerIceServer> = defaultIceServers()) {
        Log.d(TAG, "acceptOffer: iceServers=${iceServers.map { it.urls }}")
        // Answer side: the data channel arrives later via onDataChannel.
        val peer = newPeer(iceServers) ?: return
        peer.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                Log.d(TAG, "remote offer applied")
                // Candidates received while the offer was being applied sat in pendingRemoteIce;
                // they become valid only now.
                remoteDescriptionReady = true
                flushRemoteIce()
                peer.createAnswer(object : SdpObserverAdapter() {
                    override fun onCreateSuccess(answer: SessionDescription) {
                        // Failures in setting the local answer are not reported through events,
                        // because the observer overrides nothing.
                        peer.setLocalDescription(object : SdpObserverAdapter() {}, answer)
                        Log.d(TAG, "local answer created")
                        events.onLocalDescription(SessionDescription.Type.ANSWER, answer.description)
                    }

                    override fun onCreateFailure(reason: String) {
                        Log.w(TAG, "createAnswer failed: $reason")
                        events.onError(reason)
                    }
                }, MediaConstraints())
            }

            override fun onSetFailure(reason: String) {
                Log.w(TAG, "setRemoteDescription(offer) failed: $reason")
                events.onError(reason)
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    /**
     * Handles an answer in four ways: it is dropped when there is no connection, ignored while
     * another answer is in flight, parked if the local offer is not yet recorded, and ignored
     * outside HAVE_LOCAL_OFFER. A second parked answer overwrites the first.
     */
    fun setRemoteAnswer(sdp: String) {
        val peer = connection ?: return
        synchronized(answerLock) {
            if (remoteAnswerBeingApplied) {
                Log.d(TAG, "Ignoring duplicate remote answer")
                return
            }
            if (!localOfferReady) {
                pendingRemoteAnswer = sdp
                return
            }
            if (peer.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                Log.d(TAG, "Ignoring remote answer in ${peer.signalingState()} state")
                return
            }
            applyRemoteAnswer(peer, sdp)
        }
    }

    /**
     * Both callers hold answerLock here. The in-flight flag stays true after success, so later
     * answers are ignored until newPeer resets it; only a failure clears it for a retry.
     */
    private fun applyRemoteAnswer(peer: PeerConnection, sdp: String) {
        remoteAnswerBeingApplied = true
        peer.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                // If newPeer has replaced the connection since this answer was started, the
                // success belongs to a stale peer and must not mark the new one ready.
                if (connection !== peer) return
                remoteDescriptionReady = true
                flushRemoteIce()
            }

            override fun onSetFailure(reason: String) {
                synchronized(answerLock) { remoteAnswerBeingApplied = false }
                events.onError(reason)
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /**
     * Shares the instance monitor with flushRemoteIce and close, so a candidate cannot be buffered
     * after a flush has already drained the list.
     */
    @Synchronized
    fun addRemoteIce(candidate: IceCandidate) {
        // A candidate with a null SDP (end-of-candidates marker) is never
        // valid for libwebrtc, so drop it.
        if (candidate.sdp == null) {
            Log.w(TAG, "Ignoring null ICE candidate SDP")
            return
        }
        if (closed.get()) {
            Log.w(TAG, "Ignoring ICE candidate: transport is closed")
            return
        }
        val peer = connection
        if (peer != null && remoteDescriptionReady) {
            Log.d(TAG, "applying remote ICE candidate: ${candidate.sdp}")
            try {
                // Errors from libwebrtc are logged and swallowed rather than propagated to the
                // signaling caller.
                if (peer.signalingState() != PeerConnection.SignalingState.CLOSED) {
                    peer.addIceCandidate(candidate)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Caught exception adding ICE candidate: ${e.message}")
            }
        } else {
            Log.d(TAG, "buffering remote ICE candidate (connection=${peer != null}, remoteDescriptionReady=$remoteDescriptionReady)")
            pendingRemoteIce.add(candidate)
        }
    }

    @Synchronized
    private fun flushRemoteIce() {
        // Runs from SDP success callbacks; candidates are applied in arrival order and the buffer
        // is emptied afterwards.
        val peer = connection ?: return
        for (candidate in pendingRemoteIce) {
            peer.addIceCandidate(candidate)
        }
        pendingRemoteIce.clear()
    }

    val isDataChannelOpen: Boolean
        get() = channel?.state() == DataChannel.State.OPEN && !closed.get()

    /**
     * Returns false when there is no channel, when 15 seconds pass with the buffer still too full,
     * when the channel is not OPEN, or when send itself refuses. For example, with 5 MiB buffered
     * it suspends and rechecks after each buffered-amount change until the amount is at most 4
     * MiB.
     */
    suspend fun sendChunk(bytes: ByteArray, length: Int = bytes.size): Boolean {
        val dc = channel
        if (dc == null) {
            Log.w(TAG, "sendChunk: no data channel yet")
            return false
        }
        // Wait until the native buffer drops below the high-water mark,
        // giving up after 15 seconds.
        val paused = withTimeoutOrNull(15_000) {
            while (dc.state() == DataChannel.State.OPEN && dc.bufferedAmount() > BUFFERED_AMOUNT_HIGH_WATER_MARK) {
                awaitBufferedAmountDrop(dc)
            }
        }
        if (paused == null) {
            Log.w(TAG, "sendChunk: buffered-amount deadline exceeded")
            return false
        }
        if (dc.state() != DataChannel.State.OPEN) {
            Log.w(TAG, "sendChunk: channel state is ${dc.state()}, not OPEN")
            return false
        }
        // Only the first `length` bytes of the array are sent.
        val buffer = DataChannel.Buffer(ByteBuffer.wrap(bytes, 0, length), true)
        return dc.send(buffer)
    }

    // Only the current waiter is resumed by the next buffered-amount change.
    private suspend fun awaitBufferedAmountDrop(channel: DataChannel) {
        suspendCancellableCoroutine { continuation ->
            synchronized(bufferedAmountLock) {
                bufferedAmountWaiter = continuation
            }
            continuation.invokeOnCancellation {
                synchronized(bufferedAmountLock) {
                    if (bufferedAmountWaiter === continuation) bufferedAmountWaiter = null
                }
            }
            if (channel.state() != DataChannel.State.OPEN ||
                channel.bufferedAmount() <= BUFFERED_AMOUNT_HIGH_WATER_MARK
            ) {
                val shouldResume = synchronized(bufferedAmountLock) {
                    val isCurrent = bufferedAmountWaiter === continuation
                    if (isCurrent) bufferedAmountWaiter = null
                    isCurrent
                }
                if (shouldResume && continuation.isActive) continuation.resume(Unit)
            }
        }
    }

    /**
     * Sends a UTF-8 text frame immediately, without the buffered-amount wait that sendChunk
     * applies.
     */
    fun sendControl(message: String): Boolean {
        val dc = channel ?: return false
        if (dc.state() != DataChannel.State.OPEN) return false
        val bytes = message.toByteArray(Charsets.UTF_8)
        val buffer = DataChannel.Buffer(ByteBuffer.wrap(bytes), false)
        return dc.send(buffer)
    }

    /**
     * Clearing the fields before disposal makes later sendChunk, sendControl and setRemoteAnswer
     * calls see no channel or connection.
     */
    @Synchronized
    fun close() {
        // Only the first caller tears down.
        if (!closed.compareAndSet(false, true)) return
        val dc = channel
        val peer = connection
        channel = null
        connection = null
        pendingRemoteIce.clear()
        // Close and dispose the native objects off this thread.
        disposeOffThread(dc, peer)
    }

    private fun attach(dc: DataChannel) {
        Log.d(TAG, "attach: initial data channel state=${dc.state()}")
        // The channel is published before the observer is registered, so sendChunk can use a
        // channel that has not reported OPEN yet; sendChunk checks the state itself.
        channel = dc
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {
                // The waiter is taken and cleared atomically; any change, even an increase, wakes
                // it, and sendChunk's loop rechecks against the high-water mark.
                val continuation = synchronized(bufferedAmountLock) {
                    bufferedAmountWaiter.also { bufferedAmountWaiter = null }
                }
                if (continuation?.isActive == true) continuation.resume(Unit)
            }

            override fun onStateChange() {
                Log.d(TAG, "data channel state changed: ${dc.state()}")
                if (dc.state() == DataChannel.State.OPEN) notifyDataChannelOpen()
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                if (closed.get()) return
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                val text = String(bytes, Charsets.UTF_8)
                // Text frames always go to onControl. Binary frames go to onData unless their
                // decoded text starts with "{" and ends with "}"; for example, binary bytes of
                // {"t":1} are routed to onControl.
                if (buffer.binary && !(text.startsWith("{") && text.endsWith("}"))) {
                    events.onData(bytes)
                } else {
                    events.onControl(text)
                }
            }
        })
        // The channel may already be OPEN before the observer was registered,
        // in which case no state change will be reported; check it here.
        if (dc.state() == DataChannel.State.OPEN) {
            Log.d(TAG, "attach: channel was already OPEN at registration time")
            notifyDataChannelOpen()
        }
    }

    private fun notifyDataChannelOpen() {
        // The compareAndSet fires the callback once per connection even when both the listener and
        // attach's check see OPEN; newPeer resets the flag.
        if (!closed.get() && dataChannelOpenNotified.compareAndSet(false, true)) {
            events.onDataChannelOpen()
        }
    }

    /**
     * Returns null when the factory fails to create a connection; callers then return without
     * reporting an error. A missing username or credential becomes an empty string.
     */
    private fun newPeer(iceServers: List<PeerIceServer>): PeerConnection? {
        val rtcIce = iceServers.map { ice ->
            PeerConnection.IceServer.builder(ice.urls)
                .setUsername(ice.username.orEmpty())
                .setPassword(ice.credential.orEmpty())
                .createIceServer()
        }
        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState) {
                Log.d(TAG, "signaling state: $newState")
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                Log.d(TAG, "ICE connection state: $newState")
                if (closed.get()) return
                events.onConnectionState("ice:${newState.name.lowercase()}")
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
                Log.d(TAG, "ICE receiving: $receiving")
            }

            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
                Log.d(TAG, "ICE gathering state: $newState")
            }

            override fun onIceCandidate(candidate: IceCandidate) {
                if (closed.get()) return
                // Classifies by the candidate type token in the SDP line; host candidates set
                // neither flag.
                val sdp = candidate.sdp.lowercase()
                if (sdp.contains("typ relay")) {
                    hasRelay = true
                } else if (sdp.contains("typ srflx")) {
                    hasSrflx = true
                }
                Log.d(TAG, "local ICE candidate: ${candidate.sdp}")
                events.onLocalIce(candidate)
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit
            // On the answering side, this is how the channel created by the offerer becomes the
            // one used for sending and receiving.
            override fun onDataChannel(dataChannel: DataChannel) {
                if (closed.get()) return
                Log.d(TAG, "remote data channel announced, state=${dataChannel.state()}")
                attach(dataChannel)
            }
            override fun onRenegotiationNeeded() = Unit
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                Log.d(TAG, "overall connection state: $newState")
                if (closed.get()) return
                events.onConnectionState(newState.name.lowercase())
            }
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>) = Unit
        }
        // Reset all per-connection state before creating the replacement
        // PeerConnection.
        val oldChannel = channel
        val oldConnection = connection
        channel = null
        connection = null
        disposeOffThread(oldChannel, oldConnection)
        pendingRemoteIce.clear()
        remoteDescriptionReady = false
        synchronized(answerLock) {
            localOfferReady = false
            pendingRemoteAnswer = null
            remoteAnswerBeingApplied = false
        }
        // Cleared so that the new channel's OPEN is reported even if the previous channel already
        // reported it.
        dataChannelOpenNotified.set(false)
        val replacement = factory.createPeerConnection(rtcIce, observer)
        connection = replacement
        return replacement
    }

    /**
     * With no servers passed in, a single public STUN server is used and no TURN relay is
     * configured, so detectedConnectionType can only report "direct" or "lan".
     */
    private fun defaultIceServers(): List<PeerIceServer> =
        listOf(PeerIceServer(urls = listOf("stun:stun.l.google.com:19302")))

    companion object {
        private const val TAG = "PeerRTC"
        // 4 × 1024 × 1024 = 4,194,304 bytes of data queued in the channel before sendChunk pauses.
        private const val BUFFERED_AMOUNT_HIGH_WATER_MARK = 4L * 1024 * 1024
        // One daemon thread shared by all instances, so disposal never keeps the process alive and
        // never runs in parallel.
        private val disposer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "peer-rtc-dispose").apply { isDaemon = true }
        }
        // Volatile so the unlocked checks in prewarm see a factory published by initFactory on
        // another thread.
        @Volatile private var factoryInstance: PeerConnectionFactory? = null
        @Volatile private var loggingEnabled = false

        // Synchronized on the companion, so prewarm and constructors racing on different threads
        // initialize WebRTC only once; it returns early once a factory exists.
        @Synchronized
        private fun initFactory(context: Context) {
            if (factoryInstance != null) return

            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
            if (!loggingEnabled) {
                // Route native WebRTC diagnostics to the debug log.
                Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO)
                loggingEnabled = true
            }
            factoryInstance = PeerConnectionFactory.builder()
                .createPeerConnectionFactory()
        }

        /**
         * Initializes the shared factory on a background thread if it does
         * not exist yet; failures are ignored here.
         */
        fun prewarm(context: Context) {
            // The unlocked fast path avoids starting a thread when a factory already exists; a
            // failure on the background thread is swallowed, and the next constructor tries again.
            if (factoryInstance != null) return
            Thread {
                runCatching { initFactory(context.applicationContext) }
            }.apply {
                name = "peer-rtc-prewarm"
                isDaemon = true
            }.start()
        }

        // Reuses the same process-wide factory the transports use, initializing it first if
        // needed, and throws if none could be created.
        fun sharedFactory(context: Context): PeerConnectionFactory {
            initFactory(context.applicationContext)
            return factoryInstance ?: throw IllegalStateException("PeerConnectionFactory failed to initialize")
        }
    }
}
