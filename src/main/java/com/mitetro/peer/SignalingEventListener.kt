package com.mitetro.peer

import android.util.Log
import com.google.gson.JsonObject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

private class SignalingEventListener(
    private val manager: PeerTransferManager,
    private val newClient: Ref.ObjectRef<PeerWebSocketClient?>,
    ) : PeerWebSocketClient.Listener {
    override fun onConnected() {
        // Events from a client that is no longer manager.socket are ignored, so a replaced
        // connection cannot change state.
        if (manager.socket !== newClient.element) return
        Log.i("PeerTransferManager", "Signaling connected")
        // Resets the reconnect attempt count after a successful connection.
        manager.reconnectAttempt = 0
        manager.broadcast("socket_connected", JsonObject())
    }

    override fun onEvent(event: String, payload: JsonObject) {
        if (manager.socket !== newClient.element) return
        when (event) {
            "transfer_accept" -> manager.onTransferAccepted(payload)
            "device_offline" -> {
                manager.onDeviceOffline(payload)
                manager.broadcast(event, payload)
            }

            "pairing_request" -> manager.onPairingRequest(payload)

            "incoming_transfer" -> {
                val incomingTransferId = payload.str("transfer_id") ?: return
                // If another engine owns this offer, it is dropped before onIncomingTransfer
                // records anything.
                val hybridActive =
                    PeerTransferEngineSelector.shouldHandleIncomingOffer(manager.context, incomingTransferId, false)
                if (!hybridActive) {
                    Log.d("PeerTransferManager", "Ignoring incoming offer $incomingTransferId owned by concurrent engine")
                    return
                }
                Log.i("PeerTransferManager", "Incoming transfer offer: $incomingTransferId")
                manager.onIncomingTransfer(payload)

                val matches =
                    manager.transferStore
                        .all()
                        .filter { (it.transferId == incomingTransferId || it.rootId == incomingTransferId) && !it.isOutgoing }

                // Resume is tried only when at least one incoming record with this transfer or
                // root id is not cancelled.
                if (matches.isNotEmpty() && matches.any { it.state != TransferState.CANCELLED }) {
                    Log.i("PeerTransferManager", "Found ${matches.size} existing records for $incomingTransferId")
                    val resume = manager.incomingResume(incomingTransferId)
                    if (resume != null) {
                        Log.i("PeerTransferManager", "Auto-resuming transfer $incomingTransferId from file ${resume.fileIndex} at ${resume.bytes} bytes")
                        manager.scope.launch {
                            // The accept runs 800 ms later on manager.scope. The return below
                            // skips auto-accept and the user prompt.
                            delay(800)
                            // A resume requests every file in the offer. If the payload has no
                            // "files" array, this coroutine fails.
                            val indices = (0 until payload.getAsJsonArray("files").size()).toSet()
                            manager.acceptIncoming(incomingTransferId, resume.destination, indices, resume.bytes, resume.fileIndex)
                        }
                        return
                    }
                }

                // Auto-accept takes precedence over asking the user.
                if (manager.autoAcceptDestination(payload.str("sender_device_id"), incomingTransferId)) return
                // The user is asked only if the pending offer is this one.
                manager.pendingIncoming?.takeIf { it.transferId == incomingTransferId }?.let(manager::offerIncomingToUser)
            }

            "transfer_reject" -> manager.onTransferRejected(payload)
            "transfer_state" -> manager.onTransferState(payload)
            "signal_offer" -> manager.onSignalOffer(payload)
            "signal_answer" -> manager.onSignalAnswer(payload)
            "ice_candidate" -> manager.onIceCandidate(payload)

            "auth_ok" -> {
                manager.isConnecting = false
                manager.authenticatedUserId = payload.lng("user_id")
                manager.broadcast(event, payload)
                // Queued outgoing offers are sent only after authentication succeeds.
                manager.dispatchNextQueuedOffer()
                // Warm up the trusted fingerprint lookup; the result and any failure are ignored.
                manager.scope.launch {
                    runCatching { manager.trustedFingerprint("") }
                }
            }

            else -> manager.broadcast(event, payload)
        }
    }

    override fun onDisconnected(reason: String?, cause: Throwable?) {
        if (manager.socket !== newClient.element) return
        manager.authenticatedUserId = null
        manager.isConnecting = false
        manager.socket = null
        Log.w("PeerTransferManager", "Signaling disconnected: $reason")
        // Uses the cause's friendly message, else the raw reason, else an empty string.
        val broadcastReason = cause?.friendlyMessage(manager.context) ?: reason.orEmpty()
        manager.broadcast("socket_disconnected", JsonObject().apply { addProperty("reason", broadcastReason) })

        // If we were waiting for an accept/reject from the receiver, reset the state
        val current = manager.activeOutgoing
        // Only transfers still waiting on the receiver are reset here.
        if (current != null && (current.state == TransferState.WAITING_RECEIVER || current.state == TransferState.NEGOTIATING)) {
            Log.i("PeerTransferManager", "Resetting outgoing transfer state due to signaling disconnect")
            manager.handleTransferInterrupted(current)
        }

        // Reconnects unless the reason mentions "client closed". A null reason also reconnects.
        if (reason?.contains("client closed") != true) manager.scheduleReconnect()
    }
}
