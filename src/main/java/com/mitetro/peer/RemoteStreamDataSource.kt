/*
 * Streams a file from a remote peer to a media3 player. It fetches read-ahead windows through
 * parallel range reads and serves the player's reads from that cached window. open takes a
 * reference-counted stream from a process-wide map keyed by user, device, root and path, so
 * sources for the same file share one stream. close releases that reference, and the last owner
 * closes the stream. read refills the cache whenever the position leaves the window, and open must
 * run before read.
 */
package com.mitetro.peer

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * ExoPlayer data source that streams a file from a remote peer device
 * using on-demand [PeerMediaStream] range reads. Supports seeking by
 * starting range reads at the requested offset.
 */
class RemoteStreamDataSource(
    private val streaming: PeerStreamingConnection,
    private val targetUserId: Long,
    private val targetDeviceId: String,
    private val rootId: String,
    private val path: String,
) : BaseDataSource(true) {

    private var sharedKey: StreamKey? = null
    private var sharedSession: SharedSession? = null
    private var session: PeerMediaStream? = null
    private var opened = false
    private var position = 0L
    private var bytesRemaining = 0L
    private var cachedData = ByteArray(0)
    private var cachedOffset = 0L

    override fun open(dataSpec: DataSpec): Long {
        // Reopening releases the previous shared reference first, so the owner count stays
        // balanced.
        if (opened) close()

        // Reuse existing stream session if one exists for the same stream key
        val acquired = runBlocking { acquireSharedSession() }
        sharedKey = acquired.first
        sharedSession = acquired.second
        val stream = acquired.second.stream
        session = stream

        opened = true
        transferInitializing(dataSpec)
        transferStarted(dataSpec)

        position = dataSpec.position
        cachedData = ByteArray(0)
        cachedOffset = position

        // An explicit requested length wins; otherwise the rest of a known total size is used,
        // e.g. total 1000 at position 400 gives 600; otherwise the length stays unset and reading
        // ends at an empty fetch.
        val contentLen = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            dataSpec.length
        } else if (stream.totalSize > 0) {
            stream.totalSize - position
        } else {
            C.LENGTH_UNSET.toLong()
        }

        bytesRemaining = contentLen
        return contentLen
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val currentSession = session ?: throw IllegalArgumentException("read() before open()")

        if (length == 0) return 0

        // Check if we have cached data for the current position
        if (cachedData.isEmpty() || position < cachedOffset || position >= cachedOffset + cachedData.size) {
            // The window is the read-ahead size clamped to bytesRemaining; e.g. 100000 remaining
            // gives requests of 65532 and 34468 bytes.
            val fetchSize = when {
                bytesRemaining == C.LENGTH_UNSET.toLong() -> READ_AHEAD_BYTES
                else -> minOf(bytesRemaining, READ_AHEAD_BYTES.toLong()).toInt()
            }
            if (fetchSize <= 0) return C.RESULT_END_OF_INPUT
            cachedOffset = position
            // Split the read-ahead into parallel range reads of at most
            // CHUNK_BYTES each.
            cachedData = runBlocking {
                // Requests cover contiguous offsets from cachedOffset; a full 262128-byte window
                // becomes four 65532-byte requests.
                val requests = mutableListOf<Pair<Long, Int>>()
                var remaining = fetchSize
                var reqOffset = cachedOffset
                while (remaining > 0) {
                    val chunkLen = minOf(remaining, CHUNK_BYTES)
                    requests.add(reqOffset to chunkLen)
                    reqOffset += chunkLen
                    remaining -= chunkLen
                }
                // coroutineScope waits for every async read, and awaitAll returns results in
                // request order, so concatenation follows file order; a failing read is thrown out
                // of read().
                coroutineScope {
                    requests.map { (off, len) ->
                        async { currentSession.readRange(off, len) }
                    }.awaitAll()
                }.let { results ->
                    val totalBytes = results.sumOf { it.size }
                    // The combined array is sized from the lengths actually returned, not from
                    // fetchSize.
                    ByteArray(totalBytes).also { combined ->
                        var pos = 0
                        for (result in results) {
                            result.copyInto(combined, pos)
                            pos += result.size
                        }
                    }
                }
            }
            // An empty fetch counts as end of input, which is how unset-length streams finish.
            if (cachedData.isEmpty()) return C.RESULT_END_OF_INPUT
        }

        // The window check above guarantees position lies inside the cache, and the window is at
        // most 262128 bytes, so toInt cannot overflow.
        val offsetInCache = (position - cachedOffset).toInt()
        val availableInCache = cachedData.size - offsetInCache
        // The copy is bounded by the caller's length, the bytes left in the cache and, when known,
        // bytesRemaining.
        val bytesToRead = when {
            bytesRemaining == C.LENGTH_UNSET.toLong() -> minOf(length, availableInCache)
            else -> minOf(length.toLong(), minOf(availableInCache.toLong(), bytesRemaining)).toInt()
        }

        if (bytesToRead <= 0) return C.RESULT_END_OF_INPUT

        cachedData.copyInto(buffer, offset, offsetInCache, offsetInCache + bytesToRead)
        position += bytesToRead
        if (bytesRemaining != C.LENGTH_UNSET.toLong()) {
            bytesRemaining -= bytesToRead
        }

        bytesTransferred(bytesToRead)
        return bytesToRead
    }

    override fun getUri(): Uri? = null

    override fun close() {
        // A repeated close does nothing, so the shared owner count is decremented once per open.
        if (!opened) return
        opened = false
        // Release the shared session reference instead of closing the stream directly.
        val key = sharedKey
        val shared = sharedSession
        session = null
        sharedKey = null
        sharedSession = null
        cachedData = ByteArray(0)
        cachedOffset = 0L
        if (key != null && shared != null) {
            releaseSharedSession(key, shared)
        }
        transferEnded()
    }

    /**
     * Returns the shared session for this source's stream key, so repeated
     * opens of the same stream reuse an existing session instead of creating
     * a new one.
     */
    private suspend fun acquireSharedSession(): Pair<StreamKey, SharedSession> {
        val key = StreamKey(targetUserId, targetDeviceId, rootId, path)
        synchronized(sharedSessionsLock) {
            val existing = sharedSessions[key]
            if (existing != null) {
                existing.owners++
                return key to existing
            }
        }
        // The stream opens outside the lock, so other sources are not blocked while it connects.
        val newSession = streaming.openStream(targetUserId, targetDeviceId, rootId, path)
        synchronized(sharedSessionsLock) {
            // Double-check that another thread didn't race us
            val existing = sharedSessions[key]
            // If another source registered this key meanwhile, the new stream is closed and the
            // registered one is reused.
            if (existing != null) {
                existing.owners++
                runCatching { newSession.close() }
                return key to existing
            }
            val shared = SharedSession(newSession, owners = 1)
            sharedSessions[key] = shared
            return key to shared
        }
    }

    private fun releaseSharedSession(key: StreamKey, shared: SharedSession) {
        var shouldClose = false
        synchronized(sharedSessionsLock) {
            shared.owners--
            if (shared.owners == 0 && sharedSessions.remove(key, shared)) {
                shouldClose = true
            }
        }
        if (shouldClose) {
            // The stream closes outside the lock, and any close failure is swallowed.
            runCatching { shared.stream.close() }
        }
    }

    /**
     * As a data class, equality and hashing cover all four fields, which makes it usable as a map
     * key.
     */
    private data class StreamKey(
        val userId: Long,
        val deviceId: String,
        val rootId: String,
        val path: String,
    )

    /**
     * owners counts the open sources using this stream and is changed only under
     * sharedSessionsLock.
     */
    private class SharedSession(
        val stream: PeerMediaStream,
        var owners: Int,
    )

    companion object {
        private const val CHUNK_BYTES = 65532
        private const val READ_AHEAD_BYTES = 262128
        private val sharedSessionsLock = Object()
        /**
         * Living in the companion, the map is shared by every instance in the process.
         */
        private val sharedSessions = mutableMapOf<StreamKey, SharedSession>()
    }
}
