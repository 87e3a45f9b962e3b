/*
 * Routes events from one signaling websocket client into the manager. Each callback first checks
 * that manager.socket is still the client held in the Ref, so a superseded client's events are
 * ignored. auth_ok ends the connecting state, records the user id and dispatches the next queued
 * offer. Transfer and signal events go to their manager handlers, and any unhandled event is
 * broadcast as is. On disconnect the listener clears the session state, fails pending transfers
 * that have no open channel, and schedules a reconnect.
 */
package com.mitetro.peer

import android.util.Log
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SignalingClientListener(
    private val manager: PeerMultiTransferManager,
    private val newClient: Ref.ObjectRef<PeerWebSocketClient?>
) : PeerWebSocketClient.Listener {
    override fun onConnected() {
        if (manager.socket !== newClient.element) return
        Log.i("PeerMultiTransferMgr", "Signaling connected")
        manager.broadcast("socket_connected", JsonObject())
    }

    override fun onEvent(event: String, payload: JsonObject) {
        if (manager.socket !== newClient.element) return
        when (event) {
            "auth_ok" -> {
                manager.isConnecting = false
                manager.authenticatedUserId = payload.lng("user_id")
                manager.broadcast(event, payload)
                manager.dispatchNextQueuedOffer()
                // The result is discarded, and failures are swallowed so they cannot reach the
                // scope.
                manager.scope.launch { runCatching { manager.trustedFingerprint("") } }
            }

            "device_offline" -> {
                manager.onDeviceOffline(payload)
                manager.broadcast(event, payload)
            }

            "pairing_request" -> {
                manager.broadcast(event, payload)
            }

            "ice_candidate" -> manager.onIceCandidate(payload)
            "signal_offer" -> manager.onSignalOffer(payload)
            "incoming_transfer" -> {
                // An offer without transfer_id is dropped.
                val transferId = payload.str("transfer_id") ?: return
                // Offers the selector assigns to the standard engine are left for it to handle.
                if (!PeerTransferEngineSelector.shouldHandleIncomingOffer(manager.context, transferId, true)) {
                    Log.d("PeerMultiTransferMgr", "Ignoring incoming offer $transferId owned by standard engine")
                    return
                }
                manager.onIncomingTransfer(payload)
            }

            "transfer_accept" -> manager.onTransferAccepted(payload)
            "transfer_reject" -> manager.onTransferRejected(payload)
            "transfer_state" -> manager.onTransferState(payload)
            "signal_answer" -> manager.onSignalAnswer(payload)
            else -> manager.broadcast(event, payload)
        }
    }

    override fun onDisconnected(reason: String, cause: Throwable?) {
        if (manager.socket !== newClient.element) return
        manager.authenticatedUserId = null
        manager.isConnecting = false
        // Nulling the socket makes any later callback from this client fail the guard, so this
        // cleanup runs once.
        manager.socket = null
        Log.w("PeerMultiTransferMgr", "Signaling disconnected: $reason")
        // A cause's friendly message wins over the raw reason.
        val message = cause?.let { it.friendlyMessage(manager.context) } ?: reason
        manager.broadcast("socket_disconnected", JsonObject().apply { addProperty("reason", message) })

        // Fail transfers still waiting or negotiating whose data channel isn't open.
        val pendingStates = setOf(TransferState.WAITING_RECEIVER, TransferState.NEGOTIATING)
        manager.outgoing.forEach { (id, session) ->
            val dcOpen = session.transport?.isDataChannelOpen == true
            val state = manager.transferStore.find(id)?.state
            // A transfer with no store record counts as pending. For example, a NEGOTIATING
            // transfer with a closed channel is failed, while a transfer with an open channel
            // keeps running.
            if (!dcOpen && (state == null || state in pendingStates)) {
                manager.failOutgoing(id, "Connection lost")
            }
        }
        manager.incoming.forEach { (id, session) ->
            val dcOpen = session.transport?.isDataChannelOpen == true
            val state = manager.transferStore.find(id)?.state
            if (!dcOpen && (state == null || state in pendingStates)) {
                manager.failIncoming(id, "Connection lost")
            }
        }

        // A close the client asked for does not reconnect. Any other reason retries after five
        // seconds.
        if (reason.contains("client closed")) return
        manager.scope.launch {
            delay(5000)
            manager.connectSignaling()
        }
    }
}
