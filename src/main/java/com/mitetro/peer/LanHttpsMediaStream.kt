/*
 * Fetches byte ranges of a media stream over HTTPS from a peer that may be reachable at any of
 * several LAN addresses, and checks the server by a fixed certificate fingerprint. Each read tries
 * the last host that succeeded first, then the other hosts in list order, and remembers the host
 * that answered. Reads run on the IO dispatcher and fail only after every host has failed.
 */
package com.mitetro.peer

import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LanHttpsMediaStream(
    private val hosts: List<String>,
    private val port: Int,
    private val token: String,
    fingerprint: String,
    private val streamId: String,
    override val totalSize: Long,
    override val mimeType: String,
    private val onClose: () -> Unit
) : PeerMediaStream {
    /**
     * Uppercased so it matches the uppercase hex string built in checkServerTrusted.
     */
    private val expectedFingerprint = fingerprint.uppercase()
    /**
     * Marked volatile because reads on different IO threads may set and read it at the same time.
     */
    @Volatile private var preferredHost: String? = null

    // Pins the peer's leaf certificate by its SHA-256 fingerprint instead of using a CA chain.
    private val sslFactory: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                // Hashes only the first (leaf) certificate, so a 32-byte digest becomes a
                // 64-character hex string.
                val actual = MessageDigest.getInstance("SHA-256")
                    .digest(chain.first().encoded)
                    .joinToString(separator = "") { String.format("%02X", it) }
                if (actual != expectedFingerprint) throw CertificateException("Example Peer certificate mismatch")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        // Passing null for the key managers and random source makes the provider use its defaults.
        init(null, arrayOf(trustManager), null)
    }.socketFactory

    suspend fun probe() {
        // Reads one byte at offset 0 and throws if no host returns it.
        readRange(0, 1)
    }

    override suspend fun readRange(offset: Long, length: Int): ByteArray = withContext(Dispatchers.IO) {
        // With hosts [a, b, c] and preferred host b, the order is [b, a, c].
        val candidateHosts = preferredHost
            ?.let { listOf(it) + hosts.filterNot { host -> host == it } }
            ?: hosts
        var lastError: Exception? = null
        for (host in candidateHosts) {
            try {
                val connection = URL("https://$host:$port/$streamId?token=$token").openConnection() as HttpsURLConnection
                connection.sslSocketFactory = sslFactory
                // Hosts are LAN addresses; identity is established by the pinned certificate.
                connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
                connection.connectTimeout = 1_200
                connection.readTimeout = 15_000
                // The range end is inclusive, so offset 10 with length 4 requests bytes=10-13.
                connection.setRequestProperty("Range", "bytes=$offset-${offset + length - 1}")
                connection.inputStream.use { input ->
                    val bytes = input.readBytes()
                    // A response of any other size counts as a failure for this host, for example
                    // a full body sent when the server ignores Range.
                    if (bytes.size != length) {
                        throw IOException("Short HTTPS range response: ${bytes.size}/$length")
                    }
                    preferredHost = host
                    connection.disconnect()
                    return@withContext bytes
                }
            } catch (e: Exception) {
                // Only the error from the last host tried is kept as the cause.
                lastError = e
            }
        }
        throw IOException("LAN HTTPS stream is unreachable", lastError)
    }

    override fun close() = onClose()
}
