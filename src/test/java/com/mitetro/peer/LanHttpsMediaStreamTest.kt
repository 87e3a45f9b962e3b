/*
 * Checks LanHttpsMediaStream against a StandInLanMediaHost. A stream pinned to the host's
 * certificateSha256 must read byte ranges that match the served bytes and run its close callback.
 * A stream pinned to another certificate must fail probe() with an IOException that has an
 * SSLException somewhere in its cause chain.
 */
package com.mitetro.peer

import java.io.IOException
import javax.net.ssl.SSLException
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import standin.StandInLanMediaHost

class LanHttpsMediaStreamTest {
    @Test
    fun readsRangesFromThePinnedHostAndRefusesAnotherCertificate() = runBlocking {
        val bytes = Random(12).nextBytes(300_000)
        StandInLanMediaHost().start().use { host ->
            host.serve("stream_1", "tok", bytes)
            var closed = false
            val stream = LanHttpsMediaStream(listOf("127.0.0.1"), host.port, "tok", host.certificateSha256,
                "stream_1", bytes.size.toLong(), "video/mp4") { closed = true }
            stream.probe()
            // Each read is 50_000 bytes, so the last one, from 250_000 to 300_000, ends exactly at
            // the end of the 300_000 served bytes.
            for (offset in listOf(0L, 65_532L, 250_000L)) {
                assertArrayEquals(bytes.copyOfRange(offset.toInt(), offset.toInt() + 50_000), stream.readRange(offset, 50_000))
            }
            stream.close()
            assertTrue(closed)

            val other = HeldCertificate.Builder().build().certificate.encoded
            // The pin is the SHA-256 of a freshly built certificate that the host does not
            // present, written as uppercase hex with no separators.
            val otherPin = java.security.MessageDigest.getInstance("SHA-256").digest(other).joinToString("") { "%02X".format(it) }
            val pinnedElsewhere = LanHttpsMediaStream(listOf("127.0.0.1"), host.port, "tok", otherPin,
                "stream_1", bytes.size.toLong(), "video/mp4") {}
            try {
                pinnedElsewhere.probe()
                fail("a host whose certificate does not match the pin was read")
            } catch (e: IOException) {
                // The SSL failure may be wrapped, so the whole cause chain is searched rather than
                // only the top exception.
                assertTrue(generateSequence<Throwable>(e) { it.cause }.any { it is SSLException })
            }
        }
    }
}
