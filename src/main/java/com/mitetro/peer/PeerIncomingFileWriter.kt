/*
 * Receives a file over a peer link frame by frame, writing each frame body to a content URI in
 * strict offset order while feeding the same bytes into a SHA-256 digest. When resuming,
 * construction trims the destination to the resume offset, rehashes that prefix and opens the
 * stream in append mode. Callers announce each chunk's end through expectChunk before its frames
 * reach append. When the byte count hits a chunk end, onChunkReceived fires. When it hits
 * expectedSize, the stream closes and onCompleted reports whether the hex digest matches. A
 * failure in append closes the stream and reports through onError.
 */
package com.mitetro.peer

import android.content.ContentResolver
import android.net.Uri
import java.io.OutputStream
import java.security.MessageDigest

class PeerIncomingFileWriter(
    private val resolver: ContentResolver,
    private val destination: Uri,
    private val expectedSize: Long,
    private val expectedHash: String?,
    private val onProgress: (Long) -> Unit = {},
    private val onCompleted: (Boolean, String) -> Unit,
    private val onChunkReceived: (Int) -> Unit = {},
    private val onError: (String) -> Unit,
    resumeFromBytes: Long = 0
) {
    private val output: OutputStream
    private val digest = MessageDigest.getInstance("SHA-256")
    private val headerBuffer =
        java.nio.ByteBuffer.allocate(20).order(java.nio.ByteOrder.BIG_ENDIAN)
    // Maps a chunk index to the byte offset just past its end, so expectChunk(3, 1000, 500) stores
    // 1500. Entries are removed once reached.
    private val chunkEndByIndex = HashMap<Int, Long>()
    private var received: Long
    private var closed = false

    init {
        // An offset of zero is a fresh transfer. An offset equal to expectedSize leaves nothing to
        // receive, which completeEmptyFile handles.
        require(resumeFromBytes in 0..expectedSize) {
            "Invalid resume offset $resumeFromBytes for file size $expectedSize"
        }
        if (resumeFromBytes > 0) {
            // Drop anything past the resume point, then rehash the kept prefix.
            try {
                // Truncation needs a writable descriptor. A null descriptor is rethrown by the
                // catch below, so its message arrives wrapped as "Cannot trim destination".
                resolver.openFileDescriptor(destination, "rw")?.use { descriptor ->
                    java.io.FileOutputStream(descriptor.fileDescriptor)
                        .channel
                        .use { channel ->
                            if (channel.size() > resumeFromBytes) {
                                channel.truncate(resumeFromBytes)
                            }
                        }
                } ?: throw IllegalArgumentException("Destination does not support resume")
            } catch (exception: Exception) {
                throw IllegalArgumentException(
                    "Cannot trim destination to $resumeFromBytes: ${exception.message}"
                )
            }
            resolver.openInputStream(destination)?.use { input ->
                val buffer = ByteArray(16384)
                var remaining = resumeFromBytes
                while (remaining > 0) {
                    // Never reads past remaining, so the digest covers exactly resumeFromBytes
                    // bytes even if the file is longer.
                    val read = input.read(
                        buffer,
                        0,
                        minOf(buffer.size.toLong(), remaining).toInt()
                    )
                    // A read of -1 here means the file ended before the prefix was fully hashed.
                    require(read > 0) {
                        "Destination is shorter than resume offset $resumeFromBytes"
                    }
                    digest.update(buffer, 0, read)
                    remaining -= read
                }
            } ?: throw IllegalArgumentException("Cannot read destination prefix for resume")
        }
        output = try {
            // Append mode keeps the rehashed prefix, so new bytes land at the resume offset; a
            // fresh transfer uses "wt" to start from an empty file.
            resolver.openOutputStream(destination, if (resumeFromBytes > 0) "wa" else "wt")
                ?: throw IllegalArgumentException("ContentResolver returned null output stream")
        } catch (e: Exception) {
            throw IllegalArgumentException("Cannot open destination file: $destination. Error: ${e.message}")
        }
        received = resumeFromBytes
    }

    @Synchronized
    fun expectChunk(chunkIndex: Int, offset: Long, length: Int) {
        chunkEndByIndex[chunkIndex] = offset + length
    }

    @Synchronized
    fun append(frame: ByteArray, length: Int = frame.size) {
        if (closed) return
        try {
            if (length < PEER_FRAME_HEADER_SIZE || !hasFrameMagic(frame)) {
                android.util.Log.e("PeerEngine", "append: Invalid Peer frame magic or size ($length)")
                throw IllegalArgumentException("Invalid Peer frame")
            }
            // A frame is a 5-byte prefix, a 20-byte header and then the body.
            headerBuffer.clear()
            headerBuffer.put(frame, 5, 20)
            headerBuffer.flip()
            // The header is read big-endian as int index, long offset, int chunk count and int
            // body length, which adds up to 20 bytes. The chunk count is only checked for sign.
            val chunkIndex = headerBuffer.int
            val offset = headerBuffer.long
            val chunkCount = headerBuffer.int
            val declaredLength = headerBuffer.int
            if (chunkIndex < 0 || offset < 0 || chunkCount < 0) {
                android.util.Log.e("PeerEngine", "append: Invalid frame metadata (indices negative)")
                throw IllegalArgumentException("Invalid frame metadata")
            }
            val bodyLength = length - PEER_FRAME_HEADER_SIZE
            if (declaredLength != bodyLength || declaredLength < 0) {
                android.util.Log.e("PeerEngine", "append: Frame length mismatch: $declaredLength vs $bodyLength")
                throw IllegalArgumentException("Frame length mismatch")
            }
            // Frames must be contiguous. With received at 1500 and expectedSize 1800, a frame at
            // offset 1500 carrying 500 bytes reaches 2000 and is rejected.
            if (offset != received || received + bodyLength > expectedSize) {
                android.util.Log.e("PeerEngine", "append: Unexpected offset: got $offset, expected $received")
                throw IllegalArgumentException("Unexpected frame offset")
            }
            output.write(frame, PEER_FRAME_HEADER_SIZE, bodyLength)
            digest.update(frame, PEER_FRAME_HEADER_SIZE, bodyLength)
            received += bodyLength.toLong()
            onProgress(received)
            // The boundary lookup runs after the write and hash, so a frame for an unannounced
            // chunk is already on disk when fail closes the stream.
            val chunkEnd = chunkEndByIndex[chunkIndex]
                ?: run {
                    android.util.Log.e("PeerEngine", "append: No chunk_meta announcement for chunk $chunkIndex")
                    throw IllegalArgumentException("Missing chunk boundary for chunk $chunkIndex")
                }
            // With a stored end of 1500, the chunk counts as received only when a frame brings
            // received to exactly 1500.
            if (received == chunkEnd) {
                chunkEndByIndex.remove(chunkIndex)
                onChunkReceived(chunkIndex)
            }
            if (received == expectedSize) finish()
        } catch (exception: Exception) {
            // Exceptions thrown by the onProgress, onChunkReceived or onCompleted callbacks also
            // land here. After finish, close is then a no-op, but onError still fires.
            fail(exception.message ?: "Unable to write incoming file")
        }
    }

    @Synchronized
    fun cancel() {
        // Cancelling closes the stream without calling onCompleted or onError.
        if (!closed) close()
    }

    @Synchronized
    fun completeEmptyFile() {
        // A file with nothing left to receive (zero-length, or resumed at its end) gets no frames,
        // so nothing else would trigger finish.
        if (closed || received != expectedSize) return
        finish()
    }

    private fun finish() {
        output.flush()
        close()
        // Produces two lowercase hex digits per byte. The comparison ignores case, and a null
        // expectedHash accepts any digest.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        onCompleted(expectedHash == null || actual.equals(expectedHash, true), actual)
    }

    private fun fail(message: String) {
        close()
        onError(message)
    }

    private fun close() {
        // The guard lets fail run after finish without closing the stream twice.
        if (closed) return
        closed = true
        output.close()
    }
}
