/*
 * Plays a WAV the remote instance shares through its cloud host, reading it on A both directly
 * through RemoteStreamDataSource and through StreamPlayerActivity. The companion builds the tone
 * once, starts the server and the remote, signs the remote in, starts CloudHost and shares
 * tone.wav, keeping the root id. Each test starts A through Cloud.startA and stops it afterwards,
 * tearing down any screen still open. The remote's HostStreams count is checked after reads, so
 * the tests also confirm streams are released.
 */
package com.mitetro.peer

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.ui.PlayerView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import standin.StandInServer

/** StreamPlayerActivity on A playing a file B shares, over the streaming connection; B in its own JVM. */
@RunWith(RobolectricTestRunner::class)
class StreamingTest {
    companion object {
        private const val EMAIL = "stream@example.org"
        private lateinit var server: StandInServer
        private lateinit var b: RemoteInstance
        private lateinit var bDevice: String
        private lateinit var rootId: String
        /** A two-minute 8 kHz 16-bit mono WAV tone. */
        private const val DATA = 1_920_000
        private val tone: ByteArray = ByteBuffer.allocate(44 + DATA).order(ByteOrder.LITTLE_ENDIAN).apply {
            // A standard PCM header: RIFF size 36 + DATA, a 16-byte fmt chunk with format 1 and
            // one channel, 8000 Hz, byte rate 8000 × 2 = 16 000, block align 2, 16 bits, then the
            // data chunk size.
            put("RIFF".toByteArray()).putInt(36 + DATA).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            putInt(8000).putInt(16_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(DATA)
            // DATA / 2 = 960 000 samples of a sine with amplitude 8000, advancing 0.35 rad per
            // sample.
            for (i in 0 until DATA / 2) putShort((8000 * sin(i * 0.35)).toInt().toShort())
        }.array()

        @BeforeClass @JvmStatic fun boot() {
            server = StandInServer().start()
            System.setProperty("peer.server", server.url)
            b = RemoteInstance.start(server.url)
            Cloud.account(server, EMAIL)
            bDevice = b.call("signIn", EMAIL, "$EMAIL pw")
            b.call("start")
            b.run(Cloud.CloudHost::class)
            // The reply is split on spaces: the first token is the share's root id, the second the
            // folder tone.wav is written into.
            val shared = b.run(Cloud.Share::class, "Media", "*", "tone.wav", "-").split(" ")
            rootId = shared[0]
            File(shared[1], "tone.wav").writeBytes(tone)
        }

        @AfterClass @JvmStatic fun down() {
            b.close()
            server.close()
            System.clearProperty("peer.server")
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var aDevice: String
    /**
     * A getter, so each use reads the manager's current user; the !! throws if A is not signed in.
     */
    private val aUser get() = PeerMultiTransferManager.getInstance(app).authenticatedUserId!!
    private var screen: ActivityController<StreamPlayerActivity>? = null

    @Before fun start() {
        aDevice = Cloud.startA(app, EMAIL)
        Thread.sleep(5_500) // B's trusted-device list, fresh for 5 s, then holds A's new device
    }

    @After fun stop() {
        screen?.pause()?.stop()?.destroy()
        Cloud.stopA(app, aDevice)
    }

    /**
     * A's own user id goes in target_user_id; the remote signed in with the same EMAIL.
     */
    private fun play(): StreamPlayerActivity = Robolectric.buildActivity(StreamPlayerActivity::class.java,
        Intent(app, StreamPlayerActivity::class.java).putExtra("target_user_id", aUser).putExtra("target_device_id", bDevice)
            .putExtra("root_id", rootId).putExtra("path", "tone.wav")).setup().also { screen = it }.get()

    private fun status(activity: StreamPlayerActivity) = activity.findViewById<TextView>(R.id.streamStatus).text.toString()

    /** Reads [length] bytes from [position] through a RemoteStreamDataSource, as the player does, then closes it. */
    private fun readThroughSource(position: Long, length: Int): ByteArray {
        val source = RemoteStreamDataSource(PeerStreamingConnection.getInstance(app), aUser, bDevice, rootId, "tone.wav")
        val out = Cloud.pumping {
            // open must return the bytes left from position, e.g. 1 920 044 − 1 850 001 = 70 043.
            assertEquals(tone.size - position, source.open(DataSpec.Builder().setUri(Uri.EMPTY).setPosition(position).build()))
            val out = ByteArray(length)
            var done = 0
            // Reads of at most 50 000 bytes repeat until length is met or the source ends; asking
            // 200 000 at 1 850 001 stops at end of input with 70 043 bytes, trimmed by
            // copyOf(done).
            while (done < length) {
                val n = source.read(out, done, minOf(length - done, 50_000))
                if (n == C.RESULT_END_OF_INPUT) break
                done += n
            }
            out.copyOf(done)
        }
        // While the source is open the remote hosts exactly one stream; after close it must drop
        // to zero.
        assertEquals("1", b.run(Cloud.HostStreams::class))
        source.close()
        Instance.eventually("B freeing the stream") { b.run(Cloud.HostStreams::class) == "0" }
        return out
    }

    @Test
    fun aPlaysBsFileFromRangesEqualToItAndClosingFreesBsStream() {
        // The first range includes the 44-byte header; the second reaches past the end and must
        // come back shortened.
        assertArrayEquals(tone.copyOf(600_000), readThroughSource(0, 600_000))
        assertArrayEquals(tone.copyOfRange(1_850_001, tone.size), readThroughSource(1_850_001, 200_000))

        val activity = play()
        val player = activity.findViewById<PlayerView>(R.id.streamPlayerView).player!!
        Instance.eventually("the player ready") { player.playbackState == Player.STATE_READY }
        assertEquals("", status(activity))
        // Leaving and returning to the screen; playback has to come back with playWhenReady still
        // set.
        screen!!.pause().stop().start().resume()
        Instance.eventually("the player playing again after the screen came back") { player.playbackState == Player.STATE_READY && player.playWhenReady }
        screen!!.pause().stop().destroy().also { screen = null }
        Instance.eventually("B freeing the player's stream") { b.run(Cloud.HostStreams::class) == "0" }
    }

    @Test
    fun withoutCanStreamOrForAThirdStreamBRefusesAndThePlayerSaysSo() {
        Cloud.permissions(app, aDevice, "can_stream" to false)
        Thread.sleep(5_500) // B's trusted-device list is fresh for 5 s
        val refused = play()
        Instance.eventually("the refusal shown", 10_000) { status(refused) == "This file cannot be played." }
        screen!!.pause().stop().destroy()
        Cloud.permissions(app, aDevice, "can_stream" to true)
        Thread.sleep(5_500)

        // Two streams opened straight on the connection and held, so the player's becomes the
        // third, which the remote refuses.
        val open = List(2) { Cloud.pumping { PeerStreamingConnection.getInstance(app).openStream(aUser, bDevice, rootId, "tone.wav") } }
        val activity = play()
        Instance.eventually("the third stream refused", 10_000) { status(activity) == "This file cannot be played." }
        open.forEach { it.close() }
        Instance.eventually("B freeing both") { b.run(Cloud.HostStreams::class) == "0" }
    }
}
