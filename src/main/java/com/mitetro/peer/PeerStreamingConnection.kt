/*
 * Streams files between paired devices, acting both as a client that opens a file on another
 * device and as a host that serves one. Signaling events arrive as local broadcasts, are parsed
 * into JSON objects and handled on an IO coroutine scope; outgoing events go through
 * PeerTransferEngineSelector.sendPersonalCloudEvent. A client open sends fs_stream_open, waits for
 * the result with the same request id, then returns either a pinned LAN HTTPS stream or a WebRTC
 * stream once offer, answer and ICE exchange has opened the DataChannel. The host checks
 * trusted-device permissions and root sharing, keeps the file descriptor in a HostSession keyed by
 * stream id, and answers each range request with one framed binary reply. start must run before
 * any event is received, and stop closes every session.
 */
package com.mitetro.peer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.Os
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * The constructor is private; callers obtain the shared instance through getInstance, which passes
 * the application context.
 */
class PeerStreamingConnection private constructor(
    private val context: Context,
) {
    /**
     * SupervisorJob keeps one failing handler coroutine from cancelling its siblings, and the
     * exception handler logs anything that escapes a launched coroutine.
     */
    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            Log.e(TAG, "Unhandled streaming coroutine failure", throwable)
        },
    )
    private val gson = Gson()
    private val api = PeerApiClient()
    private val sessions = PeerSessionStore(context)
    private val localCloud = PersonalCloudManager(context)

    /**
     * Request id to the deferred that openStream awaits; handleEvent completes and removes it when
     * the matching fs_stream_open_result arrives, and openStream removes it in every outcome, so a
     * late result finds no entry.
     */
    private val pendingOpens = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()
    /**
     * Keyed by the "stream_<uuid>" id the host generates in handleStreamOpen; entries leave on
     * fs_stream_close, a failed answer, revoked can_stream, or stop.
     */
    private val hostSessions = ConcurrentHashMap<String, HostSession>()
    /**
     * Keyed by the stream_id the host returned; handleSignalAnswer and handleIceCandidate route
     * incoming signals through it.
     */
    private val clientSessions = ConcurrentHashMap<String, ClientSession>()

    /**
     * Makes a repeated start or stop a no-op, so the receiver is registered or unregistered once
     * per pair of calls.
     */
    private var started = false

    /**
     * The list of trusted devices and the time it was fetched; writes of the pair are serialised
     * on the lock, while reads go through the volatile fields without it.
     */
    private val trustedDevicesLock = Any()
    @Volatile private var trustedDevicesCache: JsonArray? = null
    @Volatile private var trustedDevicesCachedAtMs: Long = 0L

    /**
     * The receiver is registered as not exported, for the single action the peer event broadcasts
     * use; it only sees events sent after this call.
     */
    fun start() {
        if (started) return
        started = true
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter("com.mitetro.peer.EVENT"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun stop() {
        if (!started) return
        started = false
        // unregisterReceiver throws when the receiver is not registered, so the failure is
        // swallowed.
        runCatching { context.unregisterReceiver(receiver) }
        // Host sessions close both their file descriptor and their transport; client sessions
        // below only close the transport and send no fs_stream_close to the host.
        for (s in hostSessions.values) {
            s.close()
        }
        hostSessions.clear()
        for (s in clientSessions.values) {
            s.transport.close()
        }
        clientSessions.clear()
    }

    /**
     * Drops, with no reply, any intent lacking an event name, naming an event outside ALL_EVENTS,
     * lacking a payload, or whose payload is not a JSON object; only the parse runs in onReceive
     * and the handling runs on the scope.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null) return
            val event = intent.getStringExtra("event") ?: return
            if (event !in ALL_EVENTS) return
            val json = intent.getStringExtra("payload") ?: return
            val obj = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return
            scope.launch { handleEvent(event, obj) }
        }
    }

    /**
     * Every handler exception, including a JSON field of the wrong type, is logged here and not
     * rethrown, so one malformed event does not affect other sessions.
     */
    private suspend fun handleEvent(event: String, p: JsonObject) {
        try {
            when (event) {
                STREAM_OPEN_REQUEST -> handleStreamOpen(p)
                STREAM_OPEN_RESULT -> {
                    val requestId = p.str("request_id") ?: return
                    // remove-then-complete means a duplicate result for the same request id, or
                    // one for an id nobody is waiting on, does nothing.
                    pendingOpens.remove(requestId)?.complete(p)
                }
                STREAM_CLOSE -> handleStreamClose(p)
                SIGNAL_OFFER -> handleSignalOffer(p)
                SIGNAL_ANSWER -> handleSignalAnswer(p)
                ICE_CANDIDATE -> handleIceCandidate(p)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Streaming event handler failed for '$event'", e)
        }
    }

    // -------------------- Client side: open a remote stream --------------------

    /**
     * Opens [path] on [targetDeviceId]. Uses the pinned LAN HTTPS endpoint when the host offers one,
     * otherwise negotiates WebRTC and suspends until the DataChannel is open.
     */
    suspend fun openStream(
        targetUserId: Long,
        targetDeviceId: String,
        rootId: String,
        path: String,
    ): PeerMediaStream {
        Log.i(TAG, "openStream: requesting fs_stream_open from device=$targetDeviceId root=$rootId path=$path")
        // The deferred is registered before the request is sent, so a result that arrives before
        // the await starts is not lost.
        val requestId = "req_${UUID.randomUUID()}"
        val deferred = CompletableDeferred<JsonObject>()
        pendingOpens[requestId] = deferred
        val result = try {
            // A false return from the send means the signaling channel is down; the throw skips
            // the wait and the finally still removes the entry.
            PeerTransferEngineSelector.sendPersonalCloudEvent(
                context,
                STREAM_OPEN_REQUEST,
                JsonObject().apply {
                    addProperty("target_user_id", targetUserId)
                    addProperty("target_device_id", targetDeviceId)
                    addProperty("request_id", requestId)
                    addProperty("root_id", rootId)
                    addProperty("path", path)
                },
            ) || throw IOException("Not connected to the Peer signaling channel.")
            // A null from the 20 s timeout falls through to the elvis after the finally and
            // becomes the timeout IOException.
            withTimeoutOrNull(OPEN_REQUEST_TIMEOUT_MS) { deferred.await() }
        } finally {
            pendingOpens.remove(requestId)
        } ?: throw IOException("Timed out waiting for fs_stream_open.")

        // A missing "ok" counts as a denial, and a missing or null "error" gives the generic
        // reason.
        val ok = result["ok"]?.asBoolean ?: false
        if (!ok) {
            val reason = result["error"]?.takeUnless { it.isJsonNull }?.asString
                ?: "fs_stream_open denied."
            Log.w(TAG, "openStream: fs_stream_open denied: $reason")
            throw IOException(reason)
        }
        // Only stream_id is mandatory; total_size defaults to 0, the MIME type to
        // application/octet-stream, and any transport other than "http" takes the WebRTC path.
        val connectId = result["stream_id"]?.takeUnless { it.isJsonNull }?.asString
            ?: throw IOException("fs_stream_open_result carried no stream_id.")
        val totalSize = result["total_size"]?.takeUnless { it.isJsonNull }?.asLong ?: 0L
        val mimeType = result["mime_type"]?.takeUnless { it.isJsonNull }?.asString
            ?: "application/octet-stream"
        val transport = result["transport"]?.takeUnless { it.isJsonNull }?.asString ?: "sctp"
        if (transport == "http") {
            val hosts = result.getAsJsonArray("lan_hosts")?.mapNotNull { runCatching { it.asString }.getOrNull() } ?: emptyList()
            val port = result["lan_port"]?.takeUnless { it.isJsonNull }?.asInt ?: 0
            val token = result["lan_token"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            val fingerprint = result["lan_certificate_sha256"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            if (hosts.isEmpty() || port <= 0 || token.isEmpty() || fingerprint.isEmpty()) {
                throw IOException("Windows HTTP streaming endpoint is unavailable.")
            }
            // The trailing lambda sends fs_stream_close for this stream id to the host; this path
            // never enters clientSessions, so signaling handlers never see it.
            val session = LanHttpsMediaStream(
                hosts,
                port,
                token,
                fingerprint,
                connectId,
                totalSize,
                mimeType,
            ) {
                PeerTransferEngineSelector.sendPersonalCloudEvent(context, STREAM_CLOSE, JsonObject().apply {
                    addProperty("target_user_id", targetUserId)
                    addProperty("target_device_id", targetDeviceId)
                    addProperty("stream_id", connectId)
                })
            }
            // A failed probe closes the session and rethrows the probe's own exception to the
            // caller.
            try {
                session.probe()
            } catch (e: Exception) {
                Log.e(TAG, "openStream: LAN HTTPS probe failed for $connectId hosts=$hosts port=$port", e)
                session.close()
                throw e
            }
            Log.i(TAG, "openStream: using pinned LAN HTTPS transport for $connectId")
            return session
        }
        Log.i(TAG, "openStream: fs_stream_open granted, connectId=$connectId totalSize=$totalSize mimeType=$mimeType - negotiating WebRTC")

        // answerDeferred is completed by handleSignalAnswer through client.remoteAnswer;
        // dataChannelDeferred by onDataChannelOpen, and failed by a FAILED or CLOSED state or by
        // onError.
        val answerDeferred = CompletableDeferred<String>()
        val dataChannelDeferred = CompletableDeferred<Unit>()

        val client = ClientSession(
            targetUserId = targetUserId,
            targetDeviceId = targetDeviceId,
            connectId = connectId,
            totalSize = totalSize,
            mimeType = mimeType,
        )
        // Registered before the offer is created, so the answer and ICE candidates that come back
        // can find the session.
        clientSessions[connectId] = client

        val webRtc = PeerStreamingWebRtcTransport(
            context,
            object : PeerStreamingWebRtcTransport.Events {
                override fun onLocalDescription(type: SessionDescription.Type, sdp: String) {
                    // Only the local OFFER is signalled; the identity proof is attached with the
                    // stream id and SDP it covers.
                    if (type != SessionDescription.Type.OFFER) return
                    val signal = JsonObject().apply {
                        addProperty("sdp", sdp)
                    }
                    PeerIdentityProof.attach(signal, PeerIdentityStore(context), connectId, sdp)
                    PeerTransferEngineSelector.sendPersonalCloudEvent(context, SIGNAL_OFFER, JsonObject().apply {
                        addProperty("target_user_id", targetUserId)
                        addProperty("target_device_id", targetDeviceId)
                        addProperty("transfer_id", connectId)
                        add("signal", signal)
                    })
                }

                // Each local candidate is trickled at once under transfer_id = connectId; a null
                // sdpMid is sent as an empty string.
                override fun onLocalIce(candidate: IceCandidate) {
                    PeerTransferEngineSelector.sendPersonalCloudEvent(context, ICE_CANDIDATE, JsonObject().apply {
                        addProperty("target_user_id", targetUserId)
                        addProperty("target_device_id", targetDeviceId)
                        addProperty("transfer_id", connectId)
                        add("signal", JsonObject().apply {
                            addProperty("candidate", candidate.sdp)
                            addProperty("sdp_mid", candidate.sdpMid.orEmpty())
                            addProperty("sdp_mline_index", candidate.sdpMLineIndex)
                        })
                    })
                }

                override fun onDataChannelOpen() {
                    Log.i(TAG, "openStream: DataChannel opened for $connectId")
                    dataChannelDeferred.complete(Unit)
                }

                // Text messages go through the same framed parser as binary ones, as their UTF-8
                // bytes.
                override fun onText(message: String) {
                    client.onRangeData(message.toByteArray())
                }

                override fun onBinary(bytes: ByteArray) {
                    client.onRangeData(bytes)
                }

                override fun onConnectionState(state: String) {
                    Log.i(TAG, "openStream: connection state for $connectId -> $state")
                    // Completing a deferred a second time has no effect, so a FAILED or CLOSED
                    // state after the channel opened does not change the result of openStream.
                    if (state.equals("FAILED", ignoreCase = true) || state.equals("CLOSED", ignoreCase = true)) {
                        dataChannelDeferred.completeExceptionally(IOException("Streaming connection state: $state"))
                    }
                }

                override fun onError(message: String) {
                    // One cause fails the answer wait, the open wait and every pending range request.
                    val cause = IOException("Streaming connection error: $message")
                    answerDeferred.completeExceptionally(cause)
                    client.failAllPending(cause)
                    dataChannelDeferred.completeExceptionally(cause)
                }
            },
        )
        // transport is lateinit and must be set here before readRange or close can run on the
        // session.
        client.transport = webRtc
        client.remoteAnswer = answerDeferred
        client.dataChannelOpen = dataChannelDeferred

        try {
            // Both negotiation waits are bounded by 45 s each, so after the 20 s open request a
            // WebRTC open can take up to about 110 s before failing.
            val turn = api.turnServers(api.validAccessToken(sessions))
            Log.i(TAG, "openStream: sending stream_signal_offer for $connectId (${turn.size} ICE servers)")
            webRtc.createOffer(turn)
            val answer = withTimeoutOrNull(NEGOTIATION_TIMEOUT_MS) { answerDeferred.await() }
            if (answer == null) {
                Log.w(TAG, "openStream: timed out waiting for stream_signal_answer for $connectId")
                throw IOException("Streaming negotiation timed out.")
            }
            Log.i(TAG, "openStream: got stream_signal_answer for $connectId, applying")
            webRtc.setRemoteAnswer(answer)
            val opened = withTimeoutOrNull(NEGOTIATION_TIMEOUT_MS) { dataChannelDeferred.await() }
            if (opened == null) {
                Log.w(TAG, "openStream: timed out waiting for DataChannel open for $connectId")
                throw IOException("Could not establish a streaming connection to the other device.")
            }
        } catch (e: Exception) {
            Log.w(TAG, "openStream: failed for $connectId: ${e.message}")
            clientSessions.remove(connectId)
            webRtc.close()
            throw e
        }
        return client
    }

    // -------------------- Host side: grant a stream --------------------

    private suspend fun handleStreamOpen(p: JsonObject) {
        // An event missing any required field is dropped with no reply, so the requesting client
        // waits out its 20 s open timeout.
        val requestId = p.str("request_id") ?: return
        val senderUserId = p["sender_user_id"]?.takeUnless { it.isJsonNull }?.asLong ?: return
        val senderDeviceId = p.str("sender_device_id") ?: return
        val rootId = p.str("root_id") ?: return
        val path = p.str("path") ?: return
        // The device needs both can_stream and can_browse on a root shared with it.
        if (!isPermitted(senderDeviceId, "can_stream", rootId) ||
            !isPermitted(senderDeviceId, "can_browse", rootId)
        ) {
            replyOpen(senderUserId, senderDeviceId, requestId, false, "Permission denied.")
            return
        }
        // Checked after the permission checks, so an unpermitted device is denied without learning
        // whether the root is still accessible.
        if (!localCloud.hasPersistedAccess(rootId)) {
            replyOpen(
                senderUserId, senderDeviceId, requestId, false,
                context.getString(R.string.personal_cloud_root_access_lost),
            )
            return
        }
        // Counts this device's open host sessions; with the limit of 2, a third open from the same
        // device is refused until one is closed.
        val openForDevice = hostSessions.values.count { it.senderDeviceId == senderDeviceId }
        if (openForDevice >= MAX_OPEN_HOST_SESSIONS_PER_DEVICE) {
            replyOpen(senderUserId, senderDeviceId, requestId, false, "Too many open streams; close one first.")
            return
        }
        try {
            val uri = localCloud.resolveFileUri(rootId, path)
            // openFileDescriptor may return null or throw; a throw, for example a missing file, is
            // answered by the catch below with its message.
            val pfd = context.contentResolver.openFileDescriptor(uri, "r")
            if (pfd == null) {
                replyOpen(senderUserId, senderDeviceId, requestId, false, "File not found.")
                return
            }
            val connectId = "stream_${UUID.randomUUID()}"
            // The session is stored before the reply is sent, so the client's offer, which follows
            // the reply, finds it. statSize is -1 when the descriptor is not a regular file, and
            // then every range check in handleRangeRequest fails.
            hostSessions[connectId] = HostSession(pfd, senderUserId, senderDeviceId, connectId, pfd.statSize)
            Log.i(TAG, "AUDIT: stream_open by device=$senderDeviceId root=$rootId path=$path")
            replyOpen(
                senderUserId, senderDeviceId, requestId, true,
                connectId = connectId,
                totalSize = pfd.statSize,
                mimeType = guessMimeType(uri, path),
            )
        } catch (e: Exception) {
            replyOpen(senderUserId, senderDeviceId, requestId, false, e.message ?: "File not found.")
        }
    }

    /**
     * total_size and ok are always sent, total_size as 0 on a denial; error, stream_id and
     * mime_type are added only when non-null.
     */
    private fun replyOpen(
        targetUserId: Long,
        targetDeviceId: String,
        requestId: String,
        ok: Boolean,
        error: String? = null,
        connectId: String? = null,
        totalSize: Long = 0L,
        mimeType: String? = null,
    ) {
        PeerTransferEngineSelector.sendPersonalCloudEvent(context, STREAM_OPEN_RESULT, JsonObject().apply {
            addProperty("target_user_id", targetUserId)
            addProperty("target_device_id", targetDeviceId)
            addProperty("request_id", requestId)
            addProperty("ok", ok)
            if (error != null) addProperty("error", error)
            if (connectId != null) addProperty("stream_id", connectId)
            addProperty("total_size", totalSize)
            if (mimeType != null) addProperty("mime_type", mimeType)
        })
    }

    /**
     * Accepts an offer only for a stream this host granted; the answer and ICE go back to the
     * sender named in the offer event.
     */
    private fun handleSignalOffer(p: JsonObject) {
        val connectId = p.str("transfer_id") ?: return
        val session = hostSessions[connectId] ?: run {
            Log.d(TAG, "stream_signal_offer for unknown connectId=$connectId (not ours - ignoring)")
            return
        }
        val senderUserId = p["sender_user_id"]?.takeUnless { it.isJsonNull }?.asLong ?: return
        val senderDeviceId = p.str("sender_device_id") ?: return
        val signal = p.getAsJsonObject("signal") ?: return
        // A non-string sdp throws here and is logged by handleEvent.
        val sdp = signal["sdp"]?.asString ?: return
        Log.i(TAG, "handleSignalOffer: accepting offer for $connectId from $senderDeviceId")
        val transport = PeerStreamingWebRtcTransport(
            context,
            object : PeerStreamingWebRtcTransport.Events {
                override fun onLocalDescription(type: SessionDescription.Type, sdp: String) {
                    if (type != SessionDescription.Type.ANSWER) return
                    val answerSignal = JsonObject().apply { addProperty("sdp", sdp) }
                    PeerIdentityProof.attach(answerSignal, PeerIdentityStore(context), connectId, sdp)
                    PeerTransferEngineSelector.sendPersonalCloudEvent(context, SIGNAL_ANSWER, JsonObject().apply {
                        addProperty("target_user_id", senderUserId)
                        addProperty("target_device_id", senderDeviceId)
                        addProperty("transfer_id", connectId)
                        add("signal", answerSignal)
                    })
                }

                override fun onLocalIce(candidate: IceCandidate) {
                    PeerTransferEngineSelector.sendPersonalCloudEvent(context, ICE_CANDIDATE, JsonObject().apply {
                        addProperty("target_user_id", senderUserId)
                        addProperty("target_device_id", senderDeviceId)
                        addProperty("transfer_id", connectId)
                        add("signal", JsonObject().apply {
                            addProperty("candidate", candidate.sdp)
                            addProperty("sdp_mid", candidate.sdpMid.orEmpty())
                            addProperty("sdp_mline_index", candidate.sdpMLineIndex)
                        })
                    })
                }

                override fun onDataChannelOpen() {
                    Log.i(TAG, "handleSignalOffer: DataChannel open for $connectId")
                }

                // Each request message starts its own coroutine, so range requests may be served
                // concurrently and replies may go out in any order.
                override fun onText(message: String) {
                    scope.launch { handleRangeRequest(session, message) }
                }

                override fun onConnectionState(state: String) {
                    Log.i(TAG, "handleSignalOffer: connection state for $connectId -> $state")
                }

                override fun onError(message: String) {
                    Log.w(TAG, "Streaming host connection error for $connectId: $message")
                }

                override fun onBinary(bytes: ByteArray) {
                }
            },
        )
        // Set before acceptOffer runs, so candidates arriving from now on go straight to the
        // transport; earlier ones sit in the session's queue.
        session.transport = transport
        scope.launch {
            try {
                val iceServers = api.turnServers(api.validAccessToken(sessions))
                transport.acceptOffer(sdp, iceServers)
                // Candidates that arrived before the transport existed were queued on the session.
                session.drainPendingIce().forEach { transport.addRemoteIce(it) }
            } catch (e: Exception) {
                Log.w(TAG, "handleSignalOffer: failed to answer ${session.connectId}: ${e.message}")
                // A failed answer removes and closes the host session, releasing its file
                // descriptor.
                hostSessions.remove(session.connectId)?.close()
            }
        }
    }

    private fun handleSignalAnswer(p: JsonObject) {
        // The id is logged before the null check so an event without one still shows up in the
        // log.
        val connectId = p.str("transfer_id")
        Log.i(TAG, "handleSignalAnswer: connectId=$connectId knownClientSessions=${clientSessions.keys}")
        connectId ?: return
        val client = clientSessions[connectId] ?: run {
            Log.w(TAG, "handleSignalAnswer: no client session for $connectId - ignoring")
            return
        }
        val signal = p.getAsJsonObject("signal") ?: return
        val sdp = signal["sdp"]?.asString ?: return
        Log.i(TAG, "handleSignalAnswer: completing remoteAnswer for $connectId, sdp len=${sdp.length}")
        // complete returns false for a second answer, so duplicate answers are ignored.
        client.remoteAnswer?.complete(sdp)
    }

    private fun handleIceCandidate(p: JsonObject) {
        val connectId = p.str("transfer_id") ?: return
        val signal = p.getAsJsonObject("signal") ?: return
        // A missing "candidate" makes the elvis return before anything is built; a missing
        // sdp_mline_index defaults to 0.
        val candidate = IceCandidate(
            signal["sdp_mid"]?.asString.orEmpty(),
            signal["sdp_mline_index"]?.asInt ?: 0,
            signal["candidate"]?.asString ?: return,
        )
        // Client sessions are looked up first; their transport is always set before the offer goes
        // out, so no queueing is needed on this side.
        clientSessions[connectId]?.let {
            Log.d(TAG, "handleIceCandidate: applying remote candidate for client session $connectId")
            it.transport.addRemoteIce(candidate)
            return
        }
        hostSessions[connectId]?.let {
            Log.d(TAG, "handleIceCandidate: applying remote candidate for host session $connectId")
            val hostTransport = it.transport
            if (hostTransport != null) {
                hostTransport.addRemoteIce(candidate)
            } else {
                it.queueIce(candidate)
            }
            return
        }
        Log.d(TAG, "handleIceCandidate: connectId=$connectId matches no session (not ours - ignoring)")
    }

    /**
     * Only host sessions react to fs_stream_close; closing releases the file descriptor and the
     * transport.
     */
    private fun handleStreamClose(p: JsonObject) {
        val connectId = p.str("stream_id") ?: return
        hostSessions.remove(connectId)?.close()
    }

    // -------------------- Host side: serve a range request --------------------

    suspend fun handleRangeRequest(session: HostSession, message: String) {
        val request = runCatching { gson.fromJson(message, RangeRequestFrame::class.java) }.getOrNull() ?: return
        try {
            // can_stream is durable consent: revoked while playing means the stream ends now.
            if (!isPermitted(session.senderDeviceId, "can_stream")) {
                Log.w(
                    TAG,
                    "Closing stream ${session.connectId}: can_stream was revoked mid-playback " +
                        "for ${session.senderDeviceId}.",
                )
                hostSessions.remove(session.connectId)?.close()
                return
            }
            // Validate before allocating so a malformed peer cannot request an unbounded buffer
            // or a range outside the file.
            if (request.length < 0 || request.length > MAX_RANGE_LENGTH ||
                request.offset < 0L || request.offset > session.totalSize - request.length
            ) {
                return
            }
            val buffer = ByteArray(request.length)
            var read = 0
            withContextIo {
                var total = 0
                // pread may return fewer bytes than asked, so reads repeat from the advanced
                // offset; a 0 at end of file stops early, so read can be smaller than
                // request.length.
                while (total < buffer.size) {
                    val n = Os.pread(
                        session.pfd.fileDescriptor,
                        buffer,
                        total,
                        buffer.size - total,
                        request.offset + total,
                    )
                    if (n <= 0) break
                    total += n
                }
                read = total
            }
            // Response frame: the 12-byte header ClientSession.onRangeData reads (request id, range
            // length, offset within the range; each 4-byte big-endian) followed by the bytes read,
            // all in one chunk at offset 0.
            val response = ByteArray(RANGE_RESPONSE_HEADER_BYTES + read)
            response[0] = (request.id ushr 24).toByte()
            response[1] = (request.id ushr 16).toByte()
            response[2] = (request.id ushr 8).toByte()
            response[3] = request.id.toByte()
            // Writes read big-endian into bytes 4 to 7: for example 4_096 becomes 00 00 10 00, and
            // the whole reply is 4_108 bytes.
            for (i in 0 until 4) response[4 + i] = (read ushr (24 - 8 * i)).toByte()
            System.arraycopy(buffer, 0, response, RANGE_RESPONSE_HEADER_BYTES, read)
            // Nothing is sent if the transport is not yet set.
            session.transport?.sendBinary(response)
        } catch (e: Exception) {
            // A failed read drops this range; the client's read times out.
        }
    }

    /**
     * Runs the block on the IO dispatcher so the blocking pread calls stay off other dispatchers.
     */
    private suspend fun withContextIo(block: suspend () -> Unit) {
        withContext(Dispatchers.IO) { block() }
    }

    // -------------------- Helpers --------------------

    private fun guessMimeType(uri: Uri, path: String): String {
        // The provider's type wins; otherwise the lower-cased extension is used, so "clip.MP4"
        // looks up "mp4" and a path with no dot falls back to application/octet-stream.
        context.contentResolver.getType(uri)?.let { return it }
        val ext = path.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    /**
     * Returns the cached list if it is under 5 s old; otherwise it fetches a fresh list. On any
     * fetch failure it returns the last cached list whatever its age, or null if none was ever
     * stored.
     */
    private suspend fun trustedDevicesCached(): JsonArray? {
        val now = System.currentTimeMillis()
        trustedDevicesCache?.let { cached ->
            if (now - trustedDevicesCachedAtMs < TRUSTED_DEVICES_CACHE_MS) {
                return cached
            }
        }
        return try {
            val accessToken = api.validAccessToken(sessions)
            val result = api.listTrustedDevices(accessToken)
            // A response without "devices" yields null, which is cached with its timestamp; the
            // null cache is then skipped and the next call fetches again.
            val devices = result.getAsJsonArray("devices")
            synchronized(trustedDevicesLock) {
                trustedDevicesCache = devices
                trustedDevicesCachedAtMs = now
            }
            devices
        } catch (e: Exception) {
            trustedDevicesCache
        }
    }

    /**
     * True when [deviceId] holds [permissionField] as a currently trusted device. A missing or
     * false field, or any lookup failure, denies.
     *
     * When [rootId] is given, the root must also be shared with [deviceId].
     */
    private suspend fun isPermitted(
        deviceId: String?,
        permissionField: String,
        rootId: String? = null,
    ): Boolean {
        if (deviceId.isNullOrBlank()) return false
        // The local root-sharing check runs first, so a root not shared with the device is denied
        // without any network lookup.
        if (rootId != null && !isRootSharedWith(rootId, deviceId)) return false
        return try {
            val devices = trustedDevicesCached() ?: return false
            // An entry that is not an object, or a permission field that is not a boolean, throws
            // and the catch denies for the whole list.
            devices.any { element ->
                val device = element.asJsonObject
                device["device_id"]?.asString == deviceId &&
                    device[permissionField]?.asBoolean == true
            }
        } catch (e: Exception) {
            false
        }
    }

    /** A null allowed-device list shares the root with every device. */
    private fun isRootSharedWith(rootId: String, deviceId: String): Boolean {
        if (deviceId.isBlank()) return false
        val root = localCloud.roots.firstOrNull { it.rootId == rootId } ?: return false
        val allowed = root.allowedDeviceIds ?: return true
        return deviceId in allowed
    }

    // -------------------- Internal types --------------------

    /** Host side: one open stream. */
    class HostSession(
        val pfd: ParcelFileDescriptor,
        val senderUserId: Long,
        val senderDeviceId: String,
        val connectId: String,
        val totalSize: Long,
    ) {
        /**
         * Volatile because it is set by the offer handler and read by range handlers and ICE
         * handling on other coroutines.
         */
        @Volatile var transport: PeerStreamingWebRtcTransport? = null
        private val pendingIce = mutableListOf<IceCandidate>()

        /**
         * Both methods lock the session, so a candidate queued during a drain lands either in this
         * drain or in the queue after it.
         */
        @Synchronized fun queueIce(candidate: IceCandidate) { pendingIce += candidate }

        @Synchronized fun drainPendingIce(): List<IceCandidate> {
            val drained = pendingIce.toList()
            pendingIce.clear()
            return drained
        }

        /**
         * Failures closing the descriptor are ignored so the transport is still closed.
         */
        fun close() {
            runCatching { pfd.close() }
            transport?.close()
        }
    }

    /**
     * One in-flight range on the client: buffer is allocated on the first chunk at the full range
     * length, and received counts bytes copied so far, in order.
     */
    class PendingRange(
        val deferred: CompletableDeferred<ByteArray>,
        var buffer: ByteArray? = null,
        var received: Int = 0,
    )

    /** Client side: one open remote stream. */
    inner class ClientSession(
        val targetUserId: Long,
        val targetDeviceId: String,
        val connectId: String,
        override val totalSize: Long,
        override val mimeType: String,
    ) : PeerMediaStream {
        lateinit var transport: PeerStreamingWebRtcTransport
        var remoteAnswer: CompletableDeferred<String>? = null
        var dataChannelOpen: CompletableDeferred<Unit>? = null
        /**
         * The first id handed out is 1.
         */
        private val nextRequestId = AtomicInteger(0)
        private val pendingRanges = ConcurrentHashMap<Int, PendingRange>()

        fun onRangeData(data: ByteArray) {
            // Replies shorter than the header, or for ids no longer pending, such as ones that
            // arrived after a timeout, are dropped.
            if (data.size < RANGE_RESPONSE_HEADER_BYTES) return
            val id = readInt32(data, 0)
            val rangeTotal = readInt32(data, 4)
            val rangeOffset = readInt32(data, 8)
            val payloadLength = data.size - RANGE_RESPONSE_HEADER_BYTES
            val pending = pendingRanges[id] ?: return
            // Each chunk carries the full range length and its offset within the range.
            if (rangeTotal !in 0..MAX_RANGE_LENGTH ||
                rangeOffset < 0 || rangeOffset > rangeTotal - payloadLength
            ) {
                return
            }
            // A range may arrive in several chunks; updates to its shared buffer are serialised.
            synchronized(pending) {
                val buffer = pending.buffer ?: ByteArray(rangeTotal).also { pending.buffer = it }
                // Chunks must keep the range length and arrive in order; anything else is dropped.
                if (buffer.size != rangeTotal || rangeOffset != pending.received) return
                System.arraycopy(data, RANGE_RESPONSE_HEADER_BYTES, buffer, rangeOffset, payloadLength)
                pending.received += payloadLength
                // remove(id, pending) completes only if this exact entry is still registered, so a
                // range completes at most once.
                if (pending.received == rangeTotal && pendingRanges.remove(id, pending)) {
                    pending.deferred.complete(buffer)
                }
            }
        }

        /**
         * Iterates over a copy of the keys because entries are removed during the loop; each
         * waiter then fails with ex.
         */
        fun failAllPending(ex: Exception) {
            for (id in pendingRanges.keys.toList()) {
                pendingRanges.remove(id)?.deferred?.completeExceptionally(ex)
            }
        }

        /**
         * Registers the pending entry before sending so a fast reply is not lost; the request goes
         * out as JSON with fields id, offset and length.
         */
        override suspend fun readRange(offset: Long, length: Int): ByteArray {
            val id = nextRequestId.incrementAndGet()
            val pending = PendingRange(CompletableDeferred())
            this.pendingRanges[id] = pending
            try {
                transport.sendText(gson.toJson(RangeRequestFrame(id, offset, length)))
                // Throws the timeout IOException after 15 s, or the failAllPending cause when the
                // session fails; the result can be shorter than length when the host read fewer
                // bytes.
                return withTimeoutOrNull(RANGE_TIMEOUT_MS) { pending.deferred.await() }
                    ?: throw IOException("Timed out waiting for a streaming range read.")
            } finally {
                this.pendingRanges.remove(id)
            }
        }

        /**
         * Fails any waiting reads first, then closes the transport, tells the host to close its
         * side, and unregisters the session.
         */
        override fun close() {
            failAllPending(IOException("Stream closed"))
            transport.close()
            PeerTransferEngineSelector.sendPersonalCloudEvent(context, STREAM_CLOSE, JsonObject().apply {
                addProperty("target_user_id", targetUserId)
                addProperty("target_device_id", targetDeviceId)
                addProperty("stream_id", connectId)
            })
            clientSessions.remove(connectId)
        }
    }

    /**
     * The Gson field names id, offset and length are the request format both sides parse, so
     * renaming a property changes it.
     */
    private data class RangeRequestFrame(val id: Int, val offset: Long, val length: Int)

    companion object {
        private const val TAG = "PeerStreaming"
        /**
         * Open-request, negotiation and per-range timeouts in milliseconds; each range read that
         * gets no reply fails after 15 s.
         */
        private const val NEGOTIATION_TIMEOUT_MS = 45_000L
        private const val OPEN_REQUEST_TIMEOUT_MS = 20_000L
        private const val RANGE_TIMEOUT_MS = 15_000L
        /**
         * The largest range one request may ask for; its reply adds the 12-byte header.
         */
        private const val MAX_RANGE_LENGTH = 65_532
        private const val RANGE_RESPONSE_HEADER_BYTES = 12
        private const val MAX_OPEN_HOST_SESSIONS_PER_DEVICE = 2
        /**
         * Also bounds how long a revoked permission can keep being honoured while refreshes
         * succeed.
         */
        private const val TRUSTED_DEVICES_CACHE_MS = 5_000L

        /**
         * These event names are shared with the remote side and the broadcast payloads; the
         * receiver drops any event not in ALL_EVENTS.
         */
        const val STREAM_OPEN_REQUEST = "fs_stream_open"
        const val STREAM_OPEN_RESULT = "fs_stream_open_result"
        const val STREAM_CLOSE = "fs_stream_close"
        const val SIGNAL_OFFER = "stream_signal_offer"
        const val SIGNAL_ANSWER = "stream_signal_answer"
        const val ICE_CANDIDATE = "stream_ice_candidate"

        private val ALL_EVENTS = setOf(
            STREAM_OPEN_REQUEST, STREAM_OPEN_RESULT, STREAM_CLOSE,
            SIGNAL_OFFER, SIGNAL_ANSWER, ICE_CANDIDATE,
        )

        @Volatile private var instance: PeerStreamingConnection? = null

        /**
         * Double-checked locking on the volatile field creates one instance per process, holding
         * the application context.
         */
        fun getInstance(context: Context): PeerStreamingConnection = instance ?: synchronized(this) {
            instance ?: PeerStreamingConnection(context.applicationContext).also { instance = it }
        }

        // Big-endian.
        private fun readInt32(data: ByteArray, off: Int): Int =
            ((data[off].toInt() and 0xFF) shl 24) or
                ((data[off + 1].toInt() and 0xFF) shl 16) or
                ((data[off + 2].toInt() and 0xFF) shl 8) or
                (data[off + 3].toInt() and 0xFF)
    }

}
