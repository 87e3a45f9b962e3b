package com.mitetro.peer

import android.net.Uri
import android.util.Log

import com.google.gson.JsonObject

import kotlin.ranges.coerceAtLeast

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class PeerTransferManagerCreateTransportOnDataChannelOpen(
    private val transfer: StoredTransfer,
    private val manager: PeerTransferManager,
    private val owner: PeerTransferManagerCreateTransport,
) {
    suspend fun invokeSuspend() {
        PeerTransferForegroundService.start(
            manager.context,
            transfer.transferId,
            transfer.files[transfer.completedFileIndex].name,
        )
        owner.lastOutgoingPercent = -1
        owner.lastOutgoingBytes = transfer.completedBytes
        val startTime = System.currentTimeMillis()
        owner.lastOutgoingProgressUpdate = startTime
        // Only a brand-new transfer records a fresh start time and announces itself. A resumed one
        // keeps its earlier start time unless none was ever set.
        if (transfer.completedFileIndex == 0 && transfer.completedBytes == 0L) {
            owner.outgoingStartTime = startTime
            manager.scope.launch(Dispatchers.IO) {
                launchStartedTransfer(manager, transfer, startTime)
            }
        } else if (owner.outgoingStartTime == 0L) {
            owner.outgoingStartTime = startTime
        }

        var transferCompleted = true
        run {
            var fileIdx = transfer.completedFileIndex
            val totalFiles = transfer.files.size
            loop@ while (fileIdx < totalFiles) {
                val metadata = transfer.files[fileIdx]
                // The first file reuses the transfer id and later files get an index suffix, so
                // file 2 of "abc" is tracked as "abc_2".
                val fileTransferId = if (fileIdx == 0) transfer.transferId else "${transfer.transferId}_$fileIdx"
                // -1 never equals a computed percent, so the first progress callback of each file
                // always reports.
                owner.lastOutgoingPercent = -1
                owner.lastOutgoingProgressUpdate = System.currentTimeMillis()

                // Check if the transfer was cancelled before starting this file
                val currentRecord = manager.transferStore.find(fileTransferId)
                if (currentRecord?.state == TransferState.CANCELLED) {
                    fileIdx++; continue@loop
                }

                // Skip files that the receiver did not accept
                val acceptedIndices = manager.outgoingAcceptedIndices
                // A null set means the receiver accepted every file.
                if (acceptedIndices != null && !acceptedIndices.contains(fileIdx)) {
                    Log.i("PeerTransferManager", "Skipping file $fileIdx (${metadata.name}): not accepted by receiver")
                    fileIdx++; continue@loop
                }

                val now = System.currentTimeMillis()
                manager.transferStore.update(fileTransferId) {
                    // This keeps the original start time when a file is resumed.
                    it.copy(startedAt = it.startedAt ?: now)
                }

                // Only the file being resumed starts at the saved byte offset. Every later file is
                // sent from byte 0.
                val resumeOffset = if (fileIdx == transfer.completedFileIndex) transfer.completedBytes else 0L
                owner.lastOutgoingBytes = resumeOffset
                // This is registered before sending so the receiver's file result has somewhere to
                // land even if it arrives before the await below.
                manager.pendingFileResults[fileIdx] = CompletableDeferred()

                val success = try {
                    manager.transferEngine.sendFile(
                        sourceUri = Uri.parse(transfer.sourceUriFor(fileIdx)),
                        metadata = metadata,
                        onStart = { header, offset -> announceTransfer(manager, header, offset) },
                        shouldAbort = { PeerTransferControl.isCancelled(fileTransferId) },
                        onBeforeChunk = { chunkIndex, offset, length ->
                            manager.pendingChunkAcks[chunkIndex] = CompletableDeferred()
                            manager.pendingChunkLengths[chunkIndex] = length
                            manager.transport?.sendControl(manager.gson.toJson(
                                mapOf("type" to "chunk_meta", "chunk_index" to chunkIndex,
                                    "offset" to offset, "length" to length)
                            ))
                        },
                        onChunkSent = { chunkIndex ->
                            recordSentChunk(manager, chunkIndex)
                        },
                        onProgress = { done ->
                            val now = System.currentTimeMillis()
                            val dt = (now - owner.lastOutgoingProgressUpdate).coerceAtLeast(0L)
                            val percent = (done * 100L / metadata.size.coerceAtLeast(1L)).toInt()
                            if (dt > 500L || percent != owner.lastOutgoingPercent) {
                                // This is bytes since the last reported update over elapsed ms.
                                // For example, 250,000 bytes in 500 ms gives 500,000 B/s.
                                val speed = if (dt > 0L) (done - owner.lastOutgoingBytes) * 1000L / dt else 0L
                                owner.lastOutgoingProgressUpdate = now
                                owner.lastOutgoingPercent = percent
                                owner.lastOutgoingBytes = done
                                // Pause is tracked per whole transfer, while cancellation is
                                // checked per file id.
                                val paused = PeerTransferControl.isPaused(transfer.transferId)
                                val nextState = when {
                                    PeerTransferControl.isCancelled(fileTransferId) -> TransferState.CANCELLED
                                    paused -> TransferState.PAUSED
                                    else -> TransferState.TRANSFERRING
                                }
                                val startAt = startTime
                                manager.transferStore.update(fileTransferId) {
                                    it.copy(
                                        state = nextState,
                                        sentBytes = done,
                                        completedFileIndex = fileIdx,
                                        retryCount = if (it.retryCount != 0) 0 else it.retryCount,
                                        totalDurationMs = it.totalDurationMs + dt,
                                        minSpeedBps = if (it.minSpeedBps == 0L) speed else minOf(it.minSpeedBps, speed),
                                        maxSpeedBps = maxOf(it.maxSpeedBps, speed),
                                        avgSpeedBps = run {
                                            // The average uses only bytes sent since this session
                                            // began (done minus resumeOffset), measured against
                                            // the session start time rather than the file's start.
                                            val e = (now - startAt).coerceAtLeast(0L)
                                            if (e > 0L) (done - resumeOffset) * 1000L / e else 0L
                                        },
                                    )
                                }
                                PeerTransferForegroundService.progress(
                                    manager.context, transfer.transferId, percent,
                                )
                                manager.broadcast("transfer_progress", JsonObject().apply {
                                    addProperty("transfer_id", fileTransferId)
                                    addProperty("progress", done)
                                    addProperty("total", metadata.size)
                                })
                            }
                        },
                        startAt = resumeOffset,
                        chunkSize = manager.outgoingFramePayloadSize,
                    )
                } catch (exception: PeerSourceUnavailableException) {
                    manager.failOutgoingPermanently(
                        transfer.transferId,
                        exception.message ?: "Source file is unavailable",
                    )
                    // This returns without the completion or interruption handling below, leaving
                    // the outcome to failOutgoingPermanently.
                    return
                }
                // A failed send caused by cancelling this file moves on to the next file. Any
                // other failure stops the loop and marks the transfer interrupted.
                if (!success) {
                    manager.pendingFileResults.remove(fileIdx)?.cancel()
                    if (!PeerTransferControl.isCancelled(fileTransferId)) {
                        transferCompleted = false; break@loop
                    }
                } else {
                    manager.transferStore.update(fileTransferId) {
                        it.copy(state = TransferState.VERIFYING, sentBytes = metadata.size)
                    }
                    // Wait up to 30 s for the receiver's verdict on the whole file. A timeout
                    // (null), a false result or a missing deferred all count as unverified and
                    // interrupt the transfer.
                    val verified = withTimeoutOrNull(30_000L) {
                        manager.pendingFileResults[fileIdx]?.await()
                    } == true
                    manager.pendingFileResults.remove(fileIdx)
                    if (!verified) {
                        transferCompleted = false; break@loop
                    }
                    manager.transferStore.update(fileTransferId) {
                        it.copy(state = TransferState.COMPLETED, sentBytes = metadata.size, completedAt = System.currentTimeMillis())
                    }
                    manager.broadcast("transfer_completed", JsonObject().apply {
                        addProperty("transfer_id", fileTransferId)
                    })
                }
                fileIdx++
            }
        }

        // This also stays true when every file was skipped as cancelled or not accepted.
        if (transferCompleted) {
            PeerTransferControl.clear(transfer.transferId)
            manager.activeOutgoing = null
            manager.cleanupTransport()
            PeerSounds.play(manager.context, PeerSounds.Event.TRANSFER_COMPLETED)
            manager.dispatchNextQueuedOffer()
        } else {
            manager.handleTransferInterrupted(transfer)
        }
    }
}
