package com.mitetro.peer

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate

class PeerTransferManager(
    internal val context: Context,
    internal val scope: CoroutineScope,
) {
    private val TAG = "PeerTransferManager"
    internal val transferStore = PeerTransferStore(context)


    @Volatile
    internal var activeOutgoing: StoredTransfer? = null

    

    @Volatile
    internal var pendingIncoming: IncomingOffer? = null


    @Volatile
    internal var transport: PeerWebRtcTransport? = null
    @Volatile
    internal var negotiationTimeoutJob: kotlinx.coroutines.Job? = null
    internal val pendingChunkAcks = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()
    internal val pendingChunkLengths = ConcurrentHashMap<Int, Int>()
    internal val pendingFileResults = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()
    private val pendingSignalingIce = mutableListOf<IceCandidate>()
    @Volatile
    private var iceServers: List<PeerIceServer> = emptyList()
    internal fun onSignalOffer(payload: JsonObject) {
        val incoming = pendingIncoming ?: return
        if (payload.str("transfer_id") != incoming.transferId) return
        val signal = payload.getAsJsonObject("signal") ?: return
        val sdp = signal.str("sdp") ?: return

        scope.launch {
            // Identity is checked before any waiting or transport creation, so an unverified offer
            // never takes the transport slot.
            if (!verifyPeerSdp(incoming.senderDeviceId, incoming.transferId, signal, sdp)) {
                Log.e(TAG, "Rejecting SDP offer for ${incoming.transferId}: peer identity verification failed")
                onIncomingFailed(incoming, "Peer identity verification failed")
                return@launch
            }

            // Waits at most 20 × 500 ms, about 10 s, for the current transport to free up before
            // refusing the offer.
            var waitTries = 0
            while (isTransportBusy() && waitTries < 20) {
                kotlinx.coroutines.delay(500)
                waitTries++
            }

            if (isTransportBusy()) {
                Log.w(TAG, "Giving up accepting signal_offer for ${incoming.transferId}: transport stayed busy.")
                onIncomingFailed(incoming, "Device busy with another transfer")
                return@launch
            }

            // Buffered candidates are flushed only after the offer is accepted, so they apply to
            // the transport that now exists.
            ensureIceServers {
                val webRtc = createTransport()
                webRtc.acceptOffer(sdp, iceServers)
                flushPendingSignalingIce(webRtc)
            }
        }
    }

    internal fun onSignalAnswer(payload: JsonObject) {
        val out = activeOutgoing ?: return
        // Outgoing signals are keyed by the batch root id, or by the transfer's own id when rootId
        // is blank.
        val expectedRoot = out.rootId.ifBlank { out.transferId }
        if (payload.str("transfer_id") != expectedRoot) return
        val signal = payload.getAsJsonObject("signal") ?: return
        val sdp = signal.str("sdp") ?: return

        scope.launch {
            if (!verifyPeerSdp(out.targetDeviceId, expectedRoot, signal, sdp)) {
                Log.e(TAG, "Aborting $expectedRoot: answer failed peer identity verification")
                failOutgoingPermanently(expectedRoot, "Peer identity verification failed")
                return@launch
            }
            transport?.setRemoteAnswer(sdp)
        }
    }

    internal fun onIceCandidate(payload: JsonObject) {
        val signal = payload.getAsJsonObject("signal") ?: return
        val candidateSdp = signal.str("candidate") ?: run {
            Log.w(TAG, "Ignoring ICE candidate event with null payload")
            return
        }
        // A missing sdp_mid or mline index falls back to "" and 0; only a missing candidate string
        // drops the event.
        val candidate = IceCandidate(
            signal.str("sdp_mid") ?: "",
            signal.int32("sdp_mline_index") ?: 0,
            candidateSdp
        )

        // Candidates arriving before the transport exists are buffered until the offer is accepted.
        if (transport == null) {
            // The buffer is a plain list touched from several threads, so every access locks on
            // it.
            synchronized(pendingSignalingIce) {
                pendingSignalingIce.add(candidate)
            }
        } else {
            transport?.addRemoteIce(candidate)
        }
    }

    private fun flushPendingSignalingIce(webRtc: PeerWebRtcTransport) {
        // The list is copied and cleared under the lock, and candidates are added outside it so
        // the transport call never holds the lock.
        val list = synchronized(pendingSignalingIce) {
            pendingSignalingIce.toList().also { pendingSignalingIce.clear() }
        }
        list.forEach { webRtc.addRemoteIce(it) }
    }

    internal fun onTransferState(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        val state = payload.str("state") ?: return
        
        if (state == "cancelled" || state == "failed") {
            val lockedByCancel = PeerTransferControl.isCancelled(transferId)
            val out = activeOutgoing
            val transferMatchesActiveOut = out != null && (out.rootId.ifBlank { out.transferId } == transferId)
            
            // A remote failure of the active outgoing batch that was not cancelled locally counts
            // as an interruption and skips all terminal state updates below.
            if (state == "failed" && !lockedByCancel && transferMatchesActiveOut) {
                activeOutgoing?.let { t -> handleTransferInterrupted(t) }
                return
            }
            
            val mappedState = if (state == "cancelled") TransferState.CANCELLED else TransferState.FAILED
            val err = if (state == "failed") "Remote error" else "Remote cancelled"
         
            val allMatching = transferStore.all().filter { it.transferId == transferId || it.rootId == transferId }

            if (allMatching.isEmpty()) {
                transferStore.update(transferId) {
                    it.copy(state = mappedState, error = err)
                }
            } else {
                allMatching.forEach { tx ->
                    if (tx.state != TransferState.COMPLETED) {
                        transferStore.update(tx.transferId) {
                            it.copy(state = mappedState, error = err)
                        }
                    }
                }
            }


            // A cancel, remote or already locked here, marks every outgoing entry and the id
            // itself as cancelled so none is retried.
            if (state == "cancelled" || lockedByCancel) {
                allMatching.filter { it.isOutgoing }.forEach { PeerTransferControl.cancel(it.transferId) }
                PeerTransferControl.cancel(transferId)
            } else {
              
                // On a plain failure, unfinished outgoing entries are requeued with attempts and
                // chunk progress reset, so the retry starts from byte zero.
                allMatching.filter { it.isOutgoing }.forEach { tx ->
                    if (tx.state != TransferState.COMPLETED && tx.state != TransferState.CANCELLED) {
                        transferStore.update(tx.transferId) { ob ->
                            ob.copy(
                                state = TransferState.QUEUED,
                                attemptCount = 0,
                                chunkOffsets = emptyMap(),
                                chunkSha256 = emptyMap()
                            )
                        }
                    }
                }
                ensureAutoRetry()
            }
            
            val pending = pendingIncoming
            // A matching incoming transfer is stopped here and returns before the outgoing
            // teardown below.
            if (pending != null && pending.transferId == transferId) {
                stopIncomingTransferFromRemote(pending, mappedState)
                return
            }
        }

        val out = activeOutgoing ?: return
        val root = out.rootId.ifBlank { out.transferId }
        if (transferId != root) return

        if (state == "failed" || state == "cancelled") {
            activeOutgoing = null
            if (state == "failed") {
                playAlertSound()
            }
        } else if (state == "completed") {
            // When per-file results are still awaited, they are resolved as success and their
            // waiters finish the batch, so the teardown below is skipped.
            if (pendingFileResults.isNotEmpty()) {
                pendingFileResults.values.forEach { it.complete(true) }
                return
            }
            
            val now = System.currentTimeMillis()
            
            val batchTransfers = transferStore.all().filter {
                it.isOutgoing && (it.transferId == root || it.rootId == root)
            }
            
            batchTransfers.forEach { tx ->
                if (tx.state != TransferState.COMPLETED) {
                    transferStore.update(tx.transferId) {
                        it.copy(
                            state = TransferState.COMPLETED,
                            completedAtMillis = now,
                            error = null,
                            nextAttemptAtMillis = 0,
                            nextStartByte = 0,
                            chunkOffsets = emptyMap(),
                            chunkSha256 = emptyMap()
                        )
                    }
                }
            }
            
            // Stores the active snapshot as COMPLETED too, covering an entry the batch filter did
            // not match.
            transferStore.put(
                out.copy(
                    state = TransferState.COMPLETED
                )
            )
            broadcast("transfer_completed", JsonObject().apply { addProperty("transfer_id", root) })
            activeOutgoing = null
        } else {
            return
        }
        

        // Teardown runs only for failed, cancelled or completed states: stop the timeout, cancel
        // pending waits, close the transport, then start the next queued offer.
        negotiationTimeoutJob?.cancel()
        
  
        pendingChunkAcks.values.forEach { it.cancel() }
        pendingChunkAcks.clear()
        pendingChunkLengths.clear()
        pendingFileResults.values.forEach { it.cancel() }
        pendingFileResults.clear()
             cleanupTransport()
        

        PeerTransferForegroundService.stop(context, out.transferId)
        dispatchNextQueuedOffer()
    }
}
