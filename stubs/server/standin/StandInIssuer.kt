// Stand-in for the MitetroId sign-in service, an OAuth 2.0 authorization-code issuer with PKCE (S256)
// and OpenID id_tokens, served under /oauth. GET /oauth/authorize shows a sign-in page where the
// person enters an e-mail and allows or declines (the same URL with `email=…` allows at once,
// `decision=deny` declines); it redirects to the redirect URI with a one-time code bound to the
// client id, redirect URI, code challenge and nonce (or error=access_denied). POST /oauth/token
// checks code, client, redirect URI and the PKCE verifier and answers an HS256 id_token (nonce, sub,
// email) that StandInApi's /auth/mitetro-id accepts through verify().
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Keeps codes and subjects in memory: authorize checks the query, shows a sign-in form until a
 * well-formed e-mail arrives, then stores a five-minute grant under a random code and redirects
 * with it; token removes that grant, matches client id, redirect URI and the SHA-256 of the
 * verifier, and answers an HS256 id_token signed with a key drawn at construction, which verify
 * checks along with issuer and expiry. Any nonblank client_id and parsable redirect_uri are
 * accepted without registration, the e-mail is taken as typed yet marked verified, and tokens from
 * an earlier instance do not verify.
 */
class StandInIssuer(private val server: StandInServer) {
    private class Grant(val clientId: String, val redirectUri: String, val challenge: String, val nonce: String?,
                        val subject: String, val email: String, val expiresAt: Long)

    private val key = ByteArray(32).also(random::nextBytes)
    private val grants = HashMap<String, Grant>()
    private val subjects = HashMap<String, String>()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** The issuer identifier, which id_tokens carry as `iss`. */
    val issuer: String get() = server.url + "/oauth"

    @Synchronized
    fun handle(request: RecordedRequest, url: HttpUrl): MockResponse = when {
        request.method == "GET" && url.encodedPath == "/oauth/authorize" -> authorize(url)
        request.method == "POST" && url.encodedPath == "/oauth/token" -> token(form(request.body.readUtf8()))
        else -> error(404, "not_found", "No such endpoint")
    }

    private fun authorize(url: HttpUrl): MockResponse {
        val p = { name: String -> url.queryParameter(name) }
        val redirect = p("redirect_uri")?.toHttpUrlOrNull()
        val clientId = p("client_id")
        if (redirect == null || clientId.isNullOrBlank()) return page(400, "<p>Invalid request: client_id and redirect_uri are required.</p>")
        val back = { name: String, value: String ->
            MockResponse().setResponseCode(302)
                .setHeader("Location", redirect.newBuilder().q(name, value).q("state", p("state")).build().toString())
        }
        if (p("response_type") != "code" || p("code_challenge").isNullOrBlank() || p("code_challenge_method") != "S256") {
            return back("error", "invalid_request")
        }
        if (p("decision") == "deny") return back("error", "access_denied")
        val email = p("email")?.trim()?.lowercase()?.takeIf { it.matches(Regex("^[^@\\s]+@[^@\\s]+$")) }
            ?: return signInPage(url)
        val code = randomToken()
        val subject = subjects.getOrPut(email) { "mid_" + randomToken(12) }
        grants[code] = Grant(clientId, redirect.toString(), p("code_challenge")!!, p("nonce"), subject, email,
            System.currentTimeMillis() + 5 * 60_000)
        log("MitetroId: $email allowed $clientId")
        return back("code", code)
    }

    private fun signInPage(url: HttpUrl): MockResponse {
        val hidden = url.queryParameterNames.filter { it != "email" && it != "decision" }.joinToString("") {
            """<input type="hidden" name="${html(it)}" value="${html(url.queryParameter(it).orEmpty())}">"""
        }
        return page(200, """<h1>MitetroId</h1><p>${html(url.queryParameter("client_id").orEmpty())} asks to sign you in.</p>
            <form method="get" action="/oauth/authorize">$hidden<input name="email" type="email" placeholder="E-mail">
            <button name="decision" value="allow">Allow</button><button name="decision" value="deny">Decline</button></form>""")
    }

    private fun token(form: Map<String, String>): MockResponse {
        if (form["grant_type"] != "authorization_code") return oauthError("unsupported_grant_type", "Only authorization_code is served")
        // A code works once, whatever the outcome.
        val grant = grants.remove(form["code"].orEmpty())?.takeIf { it.expiresAt >= System.currentTimeMillis() }
            ?: return oauthError("invalid_grant", "Unknown, used or expired code")
        val verifier = form["code_verifier"].orEmpty()
        val challenge = b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        when {
            grant.clientId != form["client_id"] -> return oauthError("invalid_grant", "The code was issued to another client")
            grant.redirectUri != form["redirect_uri"]?.toHttpUrlOrNull()?.toString() -> return oauthError("invalid_grant", "redirect_uri differs")
            !MessageDigest.isEqual(challenge.toByteArray(), grant.challenge.toByteArray()) -> return oauthError("invalid_grant", "PKCE verification failed")
        }
        val now = System.currentTimeMillis() / 1000
        val claims = obj("iss" to issuer, "aud" to grant.clientId, "sub" to grant.subject, "email" to grant.email,
            "email_verified" to true, "nonce" to grant.nonce, "iat" to now, "exp" to now + 600)
        val signed = b64.encodeToString(obj("alg" to "HS256", "typ" to "JWT").toString().toByteArray()) + "." +
            b64.encodeToString(claims.toString().toByteArray())
        return json(200, obj("access_token" to randomToken(), "token_type" to "Bearer", "expires_in" to 600,
            "scope" to "openid", "id_token" to signed + "." + b64.encodeToString(sign(signed))))
    }

    /** The claims of an id_token this issuer signed and that has not expired; null otherwise. */
    fun verify(idToken: String): JsonObject? {
        val parts = idToken.split(".")
        if (parts.size != 3) return null
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) return null
        val claims = runCatching { JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject }.getOrNull()
        val expires = claims?.get("exp")?.asLong ?: return null
        if (claims.s("iss") != issuer || expires < System.currentTimeMillis() / 1000) return null
        return claims.takeIf { it.s("sub") != null && it.s("email") != null }
    }

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun oauthError(code: String, description: String) =
        json(400, obj("error" to code, "error_description" to description))

    private fun page(status: Int, body: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "text/html; charset=utf-8").setBody("<!doctype html><html><body>$body</body></html>")

    private fun html(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun form(body: String): Map<String, String> = body.split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }
}
