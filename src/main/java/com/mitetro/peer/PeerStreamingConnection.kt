package com.mitetro.peer

import com.google.gson.JsonObject
import java.io.FileInputStream
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred

internal class PeerStreamingConnection(
    private val sessions: PeerSessionStore,
    private val api: PeerApiClient,
) {

    private suspend fun awaitPendingRange(pending: PendingRange): ByteArray =
        pending.deferred.await()

    // Positional reads from the shared descriptor until the frame is filled or EOF is hit.
    private fun readRangeInto(
        session: HostSession,
        read: Ref.IntRef,
        frame: RangeRequestFrame,
        buffer: ByteArray,
    ) {
        FileInputStream(session.pfd.fileDescriptor).use { input ->
            val channel = input.channel
            while (read.element < frame.length) {
                val bytesRead = channel.read(
                    ByteBuffer.wrap(buffer, read.element, frame.length - read.element),
                    frame.offset + read.element,
                )
                // At EOF the loop stops early, leaving read.element below frame.length; callers
                // see the short count.
                if (bytesRead < 0) break
                // The count lives in the shared IntRef, so the caller sees the progress.
                read.element += bytesRead
            }
        }
    }

    private suspend fun handleSignalOffer(
        transport: PeerStreamingWebRtcTransport,
        sdp: String,
        session: HostSession,
    ) {
        // If fetching TURN servers fails, the offer is still accepted, with an empty ICE server
        // list.
        val iceServers = runCatching {
            api.turnServers(api.validAccessToken(sessions))
        }.getOrDefault(emptyList())
        transport.acceptOffer(sdp, iceServers)
        // Candidates queued in the session are added only after acceptOffer, so they are applied
        // once the offer has been accepted.
        session.drainPendingIce().forEach { candidate ->
            transport.addRemoteIce(candidate)
        }
    }

    private suspend fun handleSignalMessage(session: HostSession, message: String) {
        handleRangeRequest(session, message)
    }

    private suspend fun awaitRemoteAnswer(remoteAnswer: CompletableDeferred<String>): String =
        remoteAnswer.await()

    private suspend fun awaitDataChannelOpen(dataChannelOpen: CompletableDeferred<Unit>) {
        dataChannelOpen.await()
    }

    private suspend fun awaitOpenResult(deferred: CompletableDeferred<JsonObject>): JsonObject =
        deferred.await()
}
