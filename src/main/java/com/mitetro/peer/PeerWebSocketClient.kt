/*
 * Keeps one signaling WebSocket open to the peer server and sends every message as a JSON envelope
 * that holds an event name and a payload. connect opens the socket with a one-time ticket. When
 * the socket opens, it tells the listener, sends an auth envelope and starts a heartbeat loop.
 * Incoming text is parsed into envelopes and passed to Listener.onEvent. A failure or a close
 * stops the heartbeat and reports a disconnect at most once for each connect call. The typed send
 * helpers only build payloads and all go through send.
 */
package com.mitetro.peer

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class PeerWebSocketClient(
    private val deviceId: String,
    private val capabilities: PeerCapabilities = PeerCapabilities(),
    private val listener: Listener
) {
    /**
     * Callbacks run on OkHttp's WebSocket threads, not the caller's. Exceptions from onEvent are
     * caught and logged, but exceptions from onConnected and onDisconnected are not.
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected(reason: String, cause: Throwable? = null)
        fun onEvent(event: String, payload: JsonObject)
    }

    private val gson = Gson()
    /**
     * OkHttp sends protocol-level pings every 30 seconds. These are separate from the app-level
     * ping envelopes that the heartbeat loop sends every 20 seconds.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private var socket: WebSocket? = null
    /**
     * SupervisorJob keeps one failed heartbeat from cancelling the whole scope, and the handler
     * logs whatever escapes a heartbeat coroutine.
     */
    private val heartbeatScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, th ->
            Log.e(TAG, "Heartbeat coroutine failed", th)
        }
    )
    private var heartbeatJob: Job? = null
    /**
     * Set by whichever of onFailure or onClosed reports first, so onDisconnected fires once for
     * each connect call.
     */
    private val disconnectNotified = AtomicBoolean(false)
    private var manuallyClosed = false

    fun connect(oneTimeTicket: String) {
        manuallyClosed = false
        // Cleared before the new socket is created so that this connection can report its own
        // disconnect.
        disconnectNotified.set(false)
        val request = Request.Builder()
            .url("${PeerServerConfig.signalingUrl}?ticket=$oneTimeTicket")
            .header("X-App-Id", "peer")
            .header("X-Peer-Device-Id", deviceId)
            .build()
        // newWebSocket returns at once, and the listener below runs later as the connection
        // progresses.
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                listener.onConnected()
                // onConnected runs before the auth envelope is queued, so anything the listener
                // sends from onConnected goes out ahead of auth.
                webSocket.send(gson.toJson(PeerEnvelope(event = "auth", payload = JsonObject().apply {
                    addProperty("device_id", deviceId)
                    add("capabilities", gson.toJsonTree(capabilities))
                })))
                // Cancels any earlier loop so that only one heartbeat runs for each socket.
                heartbeatJob?.cancel()
                heartbeatJob = heartbeatScope.launch {
                    while (isActive) {
                        // The delay comes first, so the first ping goes out 20 seconds after the
                        // socket opens, not right away.
                        delay(20_000)
                        val sent = webSocket.send(gson.toJson(PeerEnvelope(event = "ping", payload = JsonObject().apply {
                            addProperty("id", System.currentTimeMillis())
                        })))
                        // OkHttp's send returns false once the socket is closing or closed, or
                        // when its outgoing queue is full. Closing with 1001 then ends in onClosed
                        // or onFailure, which reports the disconnect.
                        if (!sent) {
                            webSocket.close(1001, "heartbeat send failed")
                            break
                        }
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Nothing may throw back into OkHttp from here, including
                // fromJson itself, so both the parse and the handler are
                // wrapped in runCatching (which catches Throwable).
                val env = runCatching { gson.fromJson(text, PeerEnvelope::class.java) }.getOrNull()
                // Null here means the text could not be parsed into an envelope. Such frames are
                // logged by length only and never reach the listener.
                if (env == null) {
                    Log.w(TAG, "Dropping unparseable Peer envelope (${text.length} chars)")
                    return
                }
                if (env.event.startsWith("stream_")) {
                    Log.i(TAG, "onMessage: raw socket frame received, event=${env.event}")
                }
                // A handler exception is logged and swallowed, so one bad event does not end the
                // connection.
                runCatching { listener.onEvent(env.event, env.payload) }
                    .onFailure { Log.e(TAG, "Handler failed for event '${env.event}'", it) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                heartbeatJob?.cancel()
                // For example, a rejected upgrade with status 401 and message "boom" is reported
                // as "HTTP 401: boom". With no response and a null message, only the exception's
                // simple class name is reported.
                val responseDetail = response?.let { "HTTP ${it.code}" }
                val message = t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
                notifyDisconnected(listOfNotNull(responseDetail, message).joinToString(": "), t)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                heartbeatJob?.cancel()
                // For example, code 1000 with reason "client closed" gives "code 1000: client
                // closed", and a blank reason gives just "code 1000".
                notifyDisconnected("code $code${if (reason.isBlank()) "" else ": $reason"}")
            }

            private fun notifyDisconnected(reason: String, cause: Throwable? = null) {
                // compareAndSet makes the check and the set one atomic step, so a racing second
                // callback cannot also notify.
                if (disconnectNotified.compareAndSet(false, true)) {
                    listener.onDisconnected(reason, cause)
                }
            }
        })
    }

    fun send(event: String, payload: JsonObject = JsonObject()): Boolean {
        // Returns false before connect, after close, or when OkHttp refuses the message. Callers
        // must check the result because nothing is retried.
        return socket?.send(gson.toJson(PeerEnvelope(event = event, payload = payload))) == true
    }

    fun sendTransferOffer(
        targetUserId: Long,
        targetDeviceId: String? = null,
        transferId: String,
        files: List<PeerFileMetadata>,
        comment: String? = null,
        personalCloud: PersonalCloudTag? = null,
        sourceDeviceId: String? = null,
        initiatorDeviceId: String? = null,
    ): Boolean {
        val payload = JsonObject().apply {
            addProperty("target_user_id", targetUserId)
            targetDeviceId?.let { addProperty("target_device_id", it) }
            addProperty("transfer_id", transferId)
            add("files", gson.toJsonTree(files))
            // Sums the sizes of the listed files, so sizes 100 and 250 give 350, and an empty list
            // gives 0.
            addProperty("total_size", files.sumOf { it.size })
            // Blank comments are left out in the same way as null ones.
            comment?.takeIf { it.isNotBlank() }?.let { addProperty("comment", it) }
            // Optional routing fields, each omitted when null.
            personalCloud?.let { add("personal_cloud", gson.toJsonTree(it)) }
            sourceDeviceId?.let { addProperty("source_device_id", it) }
            initiatorDeviceId?.let { addProperty("initiator_device_id", it) }
        }
        return send("transfer_offer", payload)
    }

    /**
     * Asks `targetDeviceId` to send `rootId`/`relativePath` to
     * `recipientUserId`/`recipientDeviceId`.
     */
    fun sendRemoteSendRequest(
        targetUserId: Long,
        targetDeviceId: String,
        transferId: String,
        recipientUserId: Long,
        recipientDeviceId: String?,
        rootId: String,
        relativePath: String,
    ): Boolean {
        val payload = JsonObject().apply {
            addProperty("target_user_id", targetUserId)
            addProperty("target_device_id", targetDeviceId)
            addProperty("transfer_id", transferId)
            addProperty("recipient_user_id", recipientUserId)
            recipientDeviceId?.let { addProperty("recipient_device_id", it) }
            addProperty("root_id", rootId)
            addProperty("relative_path", relativePath)
        }
        return send("remote_send_request", payload)
    }

    fun sendSignal(
        event: String,
        targetUserId: Long,
        targetDeviceId: String? = null,
        transferId: String,
        signal: JsonObject
    ): Boolean {
        val payload = JsonObject().apply {
            addProperty("target_user_id", targetUserId)
            targetDeviceId?.let { addProperty("target_device_id", it) }
            addProperty("transfer_id", transferId)
            add("signal", signal)
        }
        return send(event, payload)
    }

    fun sendTransferResponse(
        event: String,
        targetUserId: Long,
        targetDeviceId: String?,
        transferId: String,
        resumeFromBytes: Long = 0L,
        resumeFileIndex: Int = 0,
        acceptedIndices: Set<Int>? = null
    ): Boolean {
        val payload = JsonObject().apply {
            addProperty("target_user_id", targetUserId)
            targetDeviceId?.let { addProperty("target_device_id", it) }
            addProperty("transfer_id", transferId)
            // Only transfer_accept carries resume and framing fields. Any other event sends just
            // the target and the transfer id.
            if (event == "transfer_accept") {
                addProperty("resume_from_bytes", resumeFromBytes)
                addProperty("resume_file_index", resumeFileIndex)
                // Sorted indices of the accepted files; omitted when null.
                acceptedIndices?.let {
                    // For example, the set {3, 0, 2} is sent as [0, 2, 3].
                    add("accepted_indices", gson.toJsonTree(it.sorted()))
                }
                // Advertises a maximum frame payload of 16 × 1024 = 16384 bytes.
                addProperty("max_frame_payload", 16 * 1024)
            }
        }
        return send(event, payload)
    }

    fun sendTransferState(
        targetUserId: Long,
        targetDeviceId: String?,
        transferId: String,
        state: TransferState,
        verified: Boolean? = null
    ): Boolean {
        val payload = JsonObject().apply {
            addProperty("target_user_id", targetUserId)
            targetDeviceId?.let { addProperty("target_device_id", it) }
            addProperty("transfer_id", transferId)
            // The enum name is lowercased, so an entry named FAILED is sent as "failed".
            addProperty("state", state.name.lowercase())
            verified?.let { addProperty("verified", it) }
        }
        return send("transfer_state", payload)
    }

    /**
     * Sends the confirm `code` for `pairingId` to the target peer.
     */
    fun sendPairingConfirmCode(
        targetUserId: Long,
        targetDeviceId: String? = null,
        pairingId: String,
        code: String
    ): Boolean {
        val payload = JsonObject().apply {
            addProperty("target_user_id", targetUserId)
            targetDeviceId?.let { addProperty("target_device_id", it) }
            addProperty("pairing_id", pairingId)
            addProperty("confirm_code", code)
        }
        return send("pairing_confirm_code", payload)
    }

    /**
     * Stops the heartbeat and its scope first, then starts a normal close with code 1000.
     * disconnectNotified is not set here, so a later onClosed can still report the disconnect to
     * the listener.
     */
    fun close() {
        manuallyClosed = true
        heartbeatJob?.cancel()
        heartbeatJob = null
        heartbeatScope.cancel()
        socket?.close(1000, "client closed")
        // Clearing the socket makes any later send call return false.
        socket = null
    }

    private companion object { const val TAG = "PeerWS" }
}
