// Stand-in for a LAN HTTPS media host, the other kind of host that answers fs_stream_open with
// transport "http" (written from LanHttpsMediaStream): serves byte ranges of the files registered
// under a stream id over HTTPS on 127.0.0.1 with its own self-signed certificate, to GET
// /<stream_id>?token=<token> requests carrying `Range: bytes=<first>-<last>`.
package standin

import java.io.Closeable
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class StandInLanMediaHost : Closeable {
    private val web = MockWebServer()
    private val streams = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    val certificate: HeldCertificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    val port: Int get() = web.port

    /** SHA-256 of the leaf certificate in upper-case hex, as the host announces it (lan_certificate_sha256). */
    val certificateSha256: String
        get() = MessageDigest.getInstance("SHA-256").digest(certificate.certificate.encoded)
            .joinToString("") { "%02X".format(it) }

    fun serve(streamId: String, token: String, bytes: ByteArray) {
        streams[streamId] = token to bytes
    }

    fun start(): StandInLanMediaHost {
        web.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                val (token, bytes) = streams[url.pathSegments.first()] ?: return MockResponse().setResponseCode(404)
                if (url.queryParameter("token") != token) return MockResponse().setResponseCode(403)
                val range = Regex("bytes=(\\d+)-(\\d+)").matchEntire(request.getHeader("Range").orEmpty())
                    ?: return MockResponse().setBody(Buffer().write(bytes))
                val first = range.groupValues[1].toInt()
                val last = minOf(range.groupValues[2].toInt(), bytes.size - 1)
                if (first > last) return MockResponse().setResponseCode(416)
                return MockResponse().setResponseCode(206)
                    .setHeader("Content-Range", "bytes $first-$last/${bytes.size}")
                    .setBody(Buffer().write(bytes, first, last - first + 1))
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = web.shutdown()
}
