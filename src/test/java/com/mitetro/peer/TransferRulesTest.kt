/*
 * Checks the transfer rules without a network: pipe runs PeerTransferEngine.sendFile straight into
 * a PeerIncomingFileWriter, recording every frame, the writer's verdict and its error, with acks
 * fed back through a set. Frames are parsed by hand to pin the 25-byte prefix and gapless offsets,
 * and lone writers are fed bad frames. Further tests cover resuming from bytes already on disk,
 * what stops a send, an ack arriving before the sender waits, and the retry limit the manager
 * applies on the main looper.
 */
package com.mitetro.peer

import android.net.Uri
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the transfer jobs rest on: the frame header, resume offsets, the retry limit. */
@RunWith(RobolectricTestRunner::class)
class TransferRulesTest {
    /**
     * Files made through tmp are deleted after each test, so names can repeat across tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val engine = PeerTransferEngine(app.contentResolver)

    @After fun reset() = Instance.resetSingletons()

    /**
     * verified stays null if the writer never reported a result; frames hold copies of each sent
     * frame.
     */
    private class Outcome(val sent: Boolean, val verified: Boolean?, val error: String?, val frames: List<ByteArray>)

    /** Sends [src] through the engine straight into a writer on [dest], acks flowing back. */
    private fun pipe(src: File, dest: File, startAt: Long = 0L, hash: String? = null): Outcome = runBlocking {
        // A given hash skips computing SHA-256, so the writer checks against that string instead.
        val meta = engine.metadata(Uri.fromFile(src)).copy(hash = hash ?: engine.sha256(Uri.fromFile(src)))
        var verified: Boolean? = null
        var error: String? = null
        val acked = mutableSetOf<Int>()
        val frames = mutableListOf<ByteArray>()
        val writer = PeerIncomingFileWriter(app.contentResolver, Uri.fromFile(dest), meta.size, meta.hash,
            {}, { ok, _ -> verified = ok }, { acked += it }, { error = it }, startAt)
        // Each frame is copied up to length and appended to the writer; the send never cancels,
        // every chunk start is announced with expectChunk, and a chunk counts as acked once the
        // writer's ack callback has put its index in acked.
        val sent = engine.sendFile(Uri.fromFile(src), meta,
            { frame, length -> frames += frame.copyOf(length); writer.append(frame, length); true },
            { false }, { index, offset, length -> writer.expectChunk(index, offset, length) },
            { index -> index in acked }, {}, startAt)
        Outcome(sent, verified, error, frames)
    }

    private fun file(name: String, bytes: ByteArray) = tmp.newFile(name).apply { writeBytes(bytes) }

    @Test
    fun framesCarryThePeerHeaderAndTheWriterChecksThem() {
        // 600 000 bytes span three 256 KiB chunks and, at most 16 384 body bytes a frame, many
        // frames.
        val data = Random(1).nextBytes(600_000)
        val src = file("src.bin", data)
        val dest = tmp.newFile("dest.bin")
        val out = pipe(src, dest)
        assertTrue(out.sent)
        assertEquals(true, out.verified)
        assertArrayEquals(data, dest.readBytes())
        var expectedOffset = 0L
        for (frame in out.frames) {
            // Every frame opens with the four magic bytes and a byte 1.
            assertArrayEquals("PEER".toByteArray() + 1, frame.copyOf(5))
            // The next 20 bytes, big-endian as ByteBuffer reads by default: chunk index (4),
            // offset (8), chunk count (4), body length (4), so the body starts at byte 25.
            val header = ByteBuffer.wrap(frame, 5, 20)
            val chunk = header.int
            val offset = header.long
            // The index follows from the offset, e.g. offset 262 144 gives 262 144 / 262 144 = 1.
            assertEquals((offset / PeerTransferEngine.CHUNK_SIZE).toInt(), chunk)
            assertEquals(expectedOffset, offset)
            assertEquals(3, header.int) // chunks of 256 KiB: 262144 + 262144 + 75712
            val body = header.int
            assertEquals(frame.size - 25, body)
            assertTrue(body <= 16_384)
            expectedOffset += body
        }
        assertEquals(600_000L, expectedOffset)

        // A bad magic, a frame out of order and a wrong hash are each refused.
        fun writerError(frame: ByteArray): String? {
            var error: String? = null
            val w = PeerIncomingFileWriter(app.contentResolver, Uri.fromFile(tmp.newFile()), 600_000, null,
                {}, { _, _ -> }, {}, { error = it })
            w.expectChunk(0, 0, PeerTransferEngine.CHUNK_SIZE)
            w.append(frame)
            return error
        }
        assertEquals("Invalid Peer frame", writerError(out.frames[0].copyOf().also { it[3] = 'X'.code.toByte() }))
        // The second frame's offset lies past 0, after the first frame's body, so a writer
        // expecting offset 0 refuses it.
        assertEquals("Unexpected frame offset", writerError(out.frames[1]))
        assertEquals(false, pipe(src, tmp.newFile(), hash = "00".repeat(32)).verified)
    }

    @Test
    fun resumeContinuesFromTheOffsetOnDiskOnBothSides() {
        val data = Random(2).nextBytes(400_000)
        val src = file("src.bin", data)
        // The receiver kept 300 000 good bytes and some stale tail past them.
        val dest = file("dest.bin", data.copyOf(300_000) + ByteArray(50_000))
        val out = pipe(src, dest, startAt = 300_000)
        assertEquals(true, out.verified)
        // Bytes 9 to 16 hold the offset: 5 prefix bytes plus the 4-byte chunk index.
        assertEquals(300_000L, ByteBuffer.wrap(out.frames.first(), 9, 8).long)
        // Only 400 000 − 300 000 = 100 000 body bytes travel, yet the final file equals the
        // source, so the stale tail is gone.
        assertEquals(100_000, out.frames.sumOf { it.size - 25 })
        assertArrayEquals(data, dest.readBytes())

        // The receiving engine resumes at the smaller of the recorded bytes and the bytes on disk.
        val folder = Instance.folder(app, "inbox")
        // b.bin has 3 000 bytes on disk while its row records 5 000, so 3 000 is where the resume
        // starts.
        File(Instance.treeDir(folder), "b.bin").writeBytes(ByteArray(3_000))
        val store = PeerTransferStore.getInstance(app)
        val files = listOf(PeerFileMetadata(name = "a.bin", size = 10_000), PeerFileMetadata(name = "b.bin", size = 10_000))
        // Both rows share rootId tr_r; a.bin's row is COMPLETED, so the resume moves on to file
        // index 1.
        store.put(StoredTransfer("tr_r", folder.toString(), files = files.take(1), state = TransferState.COMPLETED,
            completedBytes = 10_000, rootId = "tr_r", createdAt = 1))
        store.put(StoredTransfer("tr_r_1", folder.toString(), files = files.drop(1), state = TransferState.CANCELLED,
            completedBytes = 5_000, rootId = "tr_r", createdAt = 2))
        val resume = PeerMultiTransferManager.getInstance(app).incomingResume("tr_r")!!
        assertEquals(1, resume.fileIndex)
        assertEquals(3_000L, resume.bytes)
        assertEquals(folder, resume.destination)
    }

    @Test
    fun aMissingSourceOrACancelStopsTheSend() = runBlocking {
        val src = file("src.bin", ByteArray(300_000))
        val meta = engine.metadata(Uri.fromFile(src))
        var chunks = 0
        // The first chunk start bumps chunks to 1, after which the cancel check is true, so
        // sendFile returns false with one chunk begun.
        val aborted = engine.sendFile(Uri.fromFile(src), meta, { _, _ -> true }, { chunks > 0 },
            { _, _, _ -> chunks++ }, { true }, {})
        assertFalse(aborted)
        assertEquals(1, chunks)
        assertFalse(engine.sendFile(Uri.fromFile(src), meta, { _, _ -> true }, { false }, { _, _, _ -> }, { false }, {}))
        // With the source deleted, sendFile throws PeerSourceUnavailableException instead of
        // returning false.
        src.delete()
        val error = runCatching {
            engine.sendFile(Uri.fromFile(src), meta, { _, _ -> true }, { false }, { _, _, _ -> }, { true }, {})
        }.exceptionOrNull()
        assertTrue(error is PeerSourceUnavailableException)
    }

    @Test
    fun aChunkAckThatArrivesBeforeTheSenderWaitsStillCounts() = runBlocking {
        val src = file("acked.bin", ByteArray(600_000))
        val manager = PeerMultiTransferManager.getInstance(app)
        val session = manager.OutgoingSession(StoredTransfer("tr_ack"))
        val listener = OutgoingTransportListener(session, Ref.ObjectRef(), manager)
        // The multi engine's chunk hooks; each ack reaches the listener before the sender awaits it.
        val sent = engine.sendFile(Uri.fromFile(src), engine.metadata(Uri.fromFile(src)), { _, _ -> true }, { false },
            { index, _, _ -> session.pendingChunkAcks[index] = CompletableDeferred() },
            { index -> session.pendingChunkAcks[index]?.await() == true },
            onChunkSent = { index -> listener.onControl("""{"type":"chunk_ack","chunk_index":$index}""") })
        assertTrue(sent)
    }

    @Test
    fun waitingRowsFailAfter25AutomaticRetries() {
        val store = PeerTransferStore.getInstance(app)
        fun row(id: String, retries: Int) = StoredTransfer(id, "file:///x", targetUserId = 9, targetDeviceId = "gone",
            files = listOf(PeerFileMetadata(name = id)), state = TransferState.WAITING_NETWORK, retryCount = retries,
            isOutgoing = true, viaMultiEngine = true, rootId = id)
        // tr_worn already has 25 retries and tr_fresh 3; both wait for the network.
        store.put(row("tr_worn", 25))
        store.put(row("tr_fresh", 3))
        // Signaling is down, so the queue only arms the retry loop, which looks every 15 s.
        PeerMultiTransferManager.getInstance(app).dispatchNextQueuedOffer()
        // 14 s falls short of the 15 s tick, so nothing changes yet; 2 s more makes 16 s, the loop
        // runs once and fails only the row at 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertEquals(TransferState.WAITING_NETWORK, store.find("tr_worn")!!.state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(TransferState.FAILED, store.find("tr_worn")!!.state)
        assertEquals("Retry limit reached", store.find("tr_worn")!!.error)
        assertEquals(TransferState.WAITING_NETWORK, store.find("tr_fresh")!!.state)
        assertNull(store.find("tr_fresh")!!.error)
    }
}
