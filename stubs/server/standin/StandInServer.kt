// Stand-in for the app's servers, in one process on 127.0.0.1: the Mitetro Peer API (/auth/…, /peer/…,
// StandInApi), the signaling relay WebSocket (/peer?ticket=…, StandInRelay) and the MitetroId sign-in
// service (/oauth/…, StandInIssuer). All state is in memory. There is no mail server: mails it would
// send are printed to its log and readable at GET /standin/mail?email=….
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.Closeable
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInServer(private val port: Int = 0) : Closeable {
    private val web = MockWebServer()
    val api = StandInApi(this)
    val issuer = StandInIssuer(this)
    val relay = StandInRelay(api)

    /** The base URL to give the app as `peer.server`. */
    val url: String get() = "http://127.0.0.1:${web.port}"

    fun start(): StandInServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer also queues every request for tests to take; nothing reads that queue.
                web.takeRequest(0, TimeUnit.MILLISECONDS)
                val url = request.requestUrl ?: return error(400, "invalid_request", "No URL")
                return try {
                    when {
                        url.encodedPath == "/peer" -> relay.upgrade(request, url)
                        url.encodedPath.startsWith("/oauth/") -> issuer.handle(request, url)
                        request.method == "GET" && url.encodedPath == "/standin/mail" ->
                            ok(api.mailJson(url.queryParameter("email").orEmpty()))
                        else -> ok(api.handle(request.method.orEmpty(), url.pathSegments, body(request), request))
                    }
                } catch (e: ApiError) {
                    error(e.status, e.code, e.message)
                } catch (e: Exception) {
                    log("${request.method} ${url.encodedPath} failed: $e")
                    error(400, "invalid_request", e.message ?: e.javaClass.simpleName)
                }
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
        log("serving on $url (API, relay ws://127.0.0.1:${web.port}/peer, MitetroId issuer $url/oauth)")
        return this
    }

    override fun close() = web.shutdown()

    private fun body(request: RecordedRequest): JsonObject {
        val text = request.body.readUtf8()
        if (text.isBlank()) return JsonObject()
        return runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            ?: throw ApiError(400, "invalid_request", "The body must be a JSON object")
    }
}

/** An answer `{"error": {"code", "message"}}` with [status]. */
class ApiError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

internal val gson = Gson()
internal val random = SecureRandom()

internal fun log(message: String) = println("[stand-in] $message")

internal fun ok(data: JsonObject): MockResponse = json(200, obj("data" to data))

internal fun error(status: Int, code: String, message: String): MockResponse =
    json(status, obj("error" to obj("code" to code, "message" to message)))

internal fun json(status: Int, body: JsonObject): MockResponse = MockResponse().setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

/** A JSON object from pairs; null becomes JSON null, other values go through Gson. */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    pairs.forEach { (key, value) -> add(key, element(value)) }
}

internal fun element(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Instant -> JsonPrimitive(value.toString())
    is Iterable<*> -> JsonArray().apply { value.forEach { add(element(it)) } }
    else -> gson.toJsonTree(value)
}

internal fun JsonObject.s(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.let {
    if (it.isJsonPrimitive) it.asString else it.toString()
}

internal fun randomToken(bytes: Int = 32): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

internal fun sixDigits(): String = "%06d".format(random.nextInt(1_000_000))

internal fun HttpUrl.Builder.q(name: String, value: String?) = apply { value?.let { addQueryParameter(name, it) } }

/**
 * Starts the stand-in from the command line: `--port N` (default 8080), `--access-ttl SECONDS`.
 * Point the app at it with `-Dpeer.server=http://127.0.0.1:N`.
 */
fun main(args: Array<String>) {
    val option = { name: String -> args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) } }
    val server = StandInServer(option("--port")?.toInt() ?: 8080)
    option("--access-ttl")?.let { server.api.accessTtlSeconds = it.toLong() }
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    Thread.currentThread().join()
}
