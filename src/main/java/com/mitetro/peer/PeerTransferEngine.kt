package com.mitetro.peer

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val PEER_FRAME_HEADER_SIZE = 25

/** "PEER" followed by 0x01. */
private val PEER_FRAME_MAGIC = byteArrayOf(0x50, 0x45, 0x45, 0x52, 0x01)

/**
 * Checks only the five magic bytes, not the full header size. Shorter arrays return false.
 */
internal fun hasFrameMagic(frame: ByteArray): Boolean {
    if (frame.size < PEER_FRAME_MAGIC.size) return false
    for (i in PEER_FRAME_MAGIC.indices) {
        if (frame[i] != PEER_FRAME_MAGIC[i]) return false
    }
    return true
}

/**
 * Reads files to be sent through the content resolver: their metadata, their SHA-256, and their
 * bytes cut into acknowledged chunks of [CHUNK_SIZE] bytes, each sent as frames of at most
 * `chunkSize` body bytes: "PEER" 0x01, int32 chunkIndex, int64 offset, int32 chunkCount, int32
 * bodyLength (big-endian, 25 bytes), then the body; the layout PeerIncomingFileWriter checks.
 */
class PeerTransferEngine(private val resolver: ContentResolver) {

    /** Name, size, type and modification time of [uri]; the hash is left for [sha256]. */
    fun metadata(uri: Uri): PeerFileMetadata {
        var name: String? = null
        var size = -1L
        var modified = 0L
        runCatching {
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !cursor.isNull(it) }
                        ?.let { name = cursor.getString(it) }
                    cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !cursor.isNull(it) }
                        ?.let { size = cursor.getLong(it) }
                    cursor.getColumnIndex("last_modified").takeIf { it >= 0 && !cursor.isNull(it) }
                        ?.let { modified = cursor.getLong(it) }
                }
            }
        }
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = java.io.File(requireNotNull(uri.path))
            if (!file.isFile) throw PeerSourceUnavailableException("Source file is unavailable: ${file.name}")
            name = name ?: file.name
            size = file.length()
            modified = file.lastModified()
        }
        if (size < 0) {
            size = runCatching { resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L
        }
        if (size < 0) size = open(uri).use { input -> input.skip(Long.MAX_VALUE) }
        val displayName = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        val mime = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(displayName.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        return PeerFileMetadata(
            file_id = UUID.randomUUID().toString(),
            name = displayName,
            size = size,
            mime = mime,
            modified_at = modified,
        )
    }

    /** Lowercase hex SHA-256 of the whole content of [uri]; [onBytes] gets each count read. */
    suspend fun sha256(uri: Uri, onBytes: (Long) -> Unit = {}): String = withContext(Dispatchers.IO) {
        val digest = MessageDigest.getInstance("SHA-256")
        open(uri).use { input ->
            val buffer = ByteArray(HASH_BUFFER)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                onBytes(read.toLong())
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Sends [sourceUri] from [startAt] on. Before each chunk [onBeforeChunk] gets its index, offset
     * and length; its frames go out through [send] (frame, frame length); after the last frame
     * [onChunkSent] runs and [awaitAck] must return true, then [onProgress] gets the bytes sent so
     * far, counted from the file's start. [onStart] gets the frame magic and the start offset first.
     * Returns false when [shouldAbort] says so, a send fails or an ack does not come; throws
     * [PeerSourceUnavailableException] when the source cannot be read.
     */
    suspend fun sendFile(
        sourceUri: Uri,
        metadata: PeerFileMetadata,
        send: suspend (ByteArray, Int) -> Boolean,
        shouldAbort: suspend () -> Boolean = { false },
        onBeforeChunk: (Int, Long, Int) -> Unit = { _, _, _ -> },
        awaitAck: suspend (Int) -> Boolean = { true },
        onProgress: (Long) -> Unit = {},
        startAt: Long = 0L,
        chunkSize: Int = MAX_FRAME_PAYLOAD,
        onStart: (ByteArray, Long) -> Unit = { _, _ -> },
        onChunkSent: suspend (Int) -> Unit = {},
    ): Boolean {
        val size = metadata.size
        require(startAt in 0..size) { "Invalid start offset $startAt for file size $size" }
        val framePayload = chunkSize.coerceIn(1, MAX_FRAME_PAYLOAD)
        val input = withContext(Dispatchers.IO) { open(sourceUri) }
        input.use {
            withContext(Dispatchers.IO) { skipFully(input, startAt) }
            onStart(PEER_FRAME_MAGIC.copyOf(), startAt)
            val chunkCount = ((size - startAt + CHUNK_SIZE - 1) / CHUNK_SIZE).toInt()
            var offset = startAt
            for (chunkIndex in 0 until chunkCount) {
                if (shouldAbort()) return false
                val chunkLength = minOf(CHUNK_SIZE.toLong(), size - offset).toInt()
                onBeforeChunk(chunkIndex, offset, chunkLength)
                var chunkSent = 0
                while (chunkSent < chunkLength) {
                    if (shouldAbort()) return false
                    val body = minOf(framePayload, chunkLength - chunkSent)
                    val frame = ByteArray(PEER_FRAME_HEADER_SIZE + body)
                    val read = withContext(Dispatchers.IO) { readFully(input, frame, PEER_FRAME_HEADER_SIZE, body) }
                    if (read < body) throw PeerSourceUnavailableException("Source file ended early: ${metadata.name}")
                    writeHeader(frame, chunkIndex, offset + chunkSent, chunkCount, body)
                    if (!send(frame, PEER_FRAME_HEADER_SIZE + body)) return false
                    chunkSent += body
                }
                onChunkSent(chunkIndex)
                if (!awaitAck(chunkIndex)) return false
                offset += chunkLength
                onProgress(offset)
            }
        }
        return true
    }

    private fun open(uri: Uri): InputStream = try {
        resolver.openInputStream(uri) ?: throw PeerSourceUnavailableException("Source file is unavailable: $uri")
    } catch (e: FileNotFoundException) {
        throw PeerSourceUnavailableException("Source file is unavailable: ${e.message}")
    } catch (e: SecurityException) {
        throw PeerSourceUnavailableException("Source file is unavailable: ${e.message}")
    }

    private fun skipFully(input: InputStream, count: Long) {
        var remaining = count
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped <= 0) {
                if (input.read() < 0) throw PeerSourceUnavailableException("Source file is shorter than $count bytes")
                remaining--
            } else {
                remaining -= skipped
            }
        }
    }

    private fun readFully(input: InputStream, buffer: ByteArray, at: Int, length: Int): Int {
        var done = 0
        while (done < length) {
            val read = input.read(buffer, at + done, length - done)
            if (read < 0) break
            done += read
        }
        return done
    }

    companion object {
        /** Bytes per acknowledged chunk. */
        const val CHUNK_SIZE = 256 * 1024

        /** Largest frame body; receivers announce it as max_frame_payload. */
        const val MAX_FRAME_PAYLOAD = 16 * 1024

        private const val HASH_BUFFER = 64 * 1024

        internal fun writeHeader(frame: ByteArray, chunkIndex: Int, offset: Long, chunkCount: Int, bodyLength: Int) {
            System.arraycopy(PEER_FRAME_MAGIC, 0, frame, 0, PEER_FRAME_MAGIC.size)
            ByteBuffer.wrap(frame, PEER_FRAME_MAGIC.size, PEER_FRAME_HEADER_SIZE - PEER_FRAME_MAGIC.size)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(chunkIndex)
                .putLong(offset)
                .putInt(chunkCount)
                .putInt(bodyLength)
        }
    }
}
