// Stand-in for the Mitetro Peer API server (written from the app's PeerApiClient and its callers):
// accounts with PBKDF2-hashed passwords, e-mail verification codes and password-reset codes it
// generates (no mail server: "sent" mails go to the log and GET /standin/mail?email=…), usernames,
// access/refresh tokens with expiry and refresh rotation, sign-in with a MitetroId id_token from
// StandInIssuer, and the device side: device registration and reclaim, trust links with permissions,
// pairing by code or QR secret, push registrations, TURN list and one-time relay tickets.
package standin

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.random.asKotlinRandom
import okhttp3.mockwebserver.RecordedRequest

class StandInApi(private val server: StandInServer) {
    /** Lifetime of new access tokens; tests shorten it to make tokens expire. */
    @Volatile var accessTtlSeconds = 900L
    @Volatile var refreshTtlSeconds = 30L * 24 * 3600

    /** How many refresh tokens were exchanged for new sessions. */
    val refreshCount = AtomicInteger()

    class Account(val id: Long, var email: String, var fullName: String, var passwordHash: String?) {
        var emailVerified = false
        var username: String? = null
        var mitetroSubject: String? = null
    }

    class Code(val value: String, val expiresAt: Long)
    class Mail(val email: String, val kind: String, val code: String, val sentAt: Instant)
    class Session(val userId: Long, val installationId: String?, val deviceName: String?) {
        var revoked = false
        var refreshExpiresAt = 0L
    }
    class Access(val session: Session, val expiresAt: Long)

    class Device(val id: String, val userId: Long, var installationId: String, var name: String) {
        var platform = ""
        var model = ""
        var appVersion: String? = null
        var protocolVersion: Int? = null
        var keyAlgorithm: String? = null
        var publicKey: String? = null
        var fingerprint: String? = null
        var capabilities = JsonObject()
        val createdAt: Instant = Instant.now()
        var lastSeenAt: Instant? = null
        var revokedAt: Instant? = null
    }

    /** [ownerUserId] trusts [deviceId]; [viaDeviceId] is the owner's device it was paired with. */
    class Trust(val ownerUserId: Long, val deviceId: String, val viaDeviceId: String?, val permissions: MutableMap<String, Boolean>) {
        val createdAt: Instant = Instant.now()
    }

    class Pairing(val id: String, val method: String, val creatorUserId: Long, val creatorDeviceId: String,
                  val shortCode: String?, val secret: String?, val expiresAt: Long) {
        var state = "created"
        var joinerUserId: Long? = null
        var joinerDeviceId: String? = null
    }

    class Ticket(val userId: Long, val installationId: String?, val deviceName: String?, val expiresAt: Long)

    private val accounts = LinkedHashMap<Long, Account>()
    private val verificationCodes = HashMap<Long, Code>()
    private val resetCodes = HashMap<Long, Code>()
    private val mails = ArrayList<Mail>()
    private val accessTokens = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, Session>()
    internal val devices = LinkedHashMap<String, Device>()
    private val trust = LinkedHashMap<Pair<Long, String>, Trust>()
    private val pairings = LinkedHashMap<String, Pairing>()
    private val pushRegistrations = HashMap<String, Pair<Long, String>>()
    private val tickets = HashMap<String, Ticket>()
    private var nextUserId = 1001L

    @Synchronized
    fun handle(method: String, segments: List<String>, body: JsonObject, request: RecordedRequest): JsonObject {
        val r = Route(method, segments)
        val access by lazy { authenticate(request) }
        return when {
            r.on("POST auth/register") -> register(body)
            r.on("POST auth/verify-email") -> verifyEmail(body)
            r.on("POST auth/resend-verification") -> resendVerification(body)
            r.on("POST auth/complete-registration") -> completeRegistration(body)
            r.on("POST auth/login") -> login(body)
            r.on("POST auth/password-reset") -> requestPasswordReset(body)
            r.on("POST auth/password-reset/confirm") -> resetPassword(body)
            r.on("POST auth/mitetro-id") -> mitetroIdLogin(body)
            r.on("POST auth/refresh") -> refresh(body)
            r.on("POST auth/logout") -> logout(body, request)
            r.on("POST peer/devices/register") -> registerDevice(access, body)
            r.on("POST peer/devices/*/reclaim") -> reclaimDevice(access, r[0], body)
            r.on("POST peer/devices/*/revoke") -> revokeDevice(access, r[0])
            r.on("GET peer/devices") -> obj("devices" to devices.values.filter { it.userId == access.session.userId }.map(::deviceJson))
            r.on("GET peer/trusted-devices") -> obj("devices" to trustedDevices(access.session.userId))
            r.on("PATCH peer/trusted-devices/*") -> updatePermissions(access, r[0], body)
            r.on("DELETE peer/trusted-devices/*") -> removeTrust(access, r[0])
            r.on("POST peer/pairings") -> createPairing(access, body)
            r.on("POST peer/pairings/join") -> joinPairing(access, pairings.values.firstOrNull {
                it.shortCode != null && it.shortCode == body.s("code") && active(it)
            })
            r.on("POST peer/pairings/*/join") -> joinPairing(access, pairings[r[0]]?.takeIf {
                it.secret != null && same(it.secret, body.s("secret").orEmpty()) && active(it)
            })
            r.on("GET peer/pairings/*") -> obj("pairing" to pairingJson(visiblePairing(access, r[0]), callerDevice(access)))
            r.on("POST peer/pairings/*/confirm") -> confirmPairing(access, r[0])
            r.on("POST peer/pairings/*/cancel") -> visiblePairing(access, r[0]).let {
                if (it.state == "created" || it.state == "joined") it.state = "cancelled"
                obj("pairing" to pairingJson(it, callerDevice(access)))
            }
            r.on("POST peer/push/register") -> {
                val installation = required(body, "installation_id")
                pushRegistrations[installation] = access.session.userId to required(body, "registration_id")
                obj("registered" to true)
            }
            r.on("GET peer/turn") -> obj("ice_servers" to emptyList<Any>())
            r.on("POST peer/ws-ticket") -> {
                val ticket = "wst_" + randomToken()
                tickets[ticket] = Ticket(access.session.userId, access.session.installationId, access.session.deviceName, now() + 60_000)
                obj("ticket" to ticket, "expires_in" to 60)
            }
            else -> throw ApiError(404, "not_found", "No such endpoint: $method /${segments.joinToString("/")}")
        }
    }

    // ---- accounts ----

    private fun register(body: JsonObject): JsonObject {
        val email = email(body)
        val password = password(body, "password")
        val fullName = required(body, "full_name")
        if (accountByEmail(email) != null) throw ApiError(409, "identity_taken", "This e-mail is already registered.")
        val account = Account(nextUserId++, email, fullName, hash(password))
        accounts[account.id] = account
        send(account, "verification", verificationCodes)
        return obj("email" to email, "status" to "verification_required")
    }

    private fun verifyEmail(body: JsonObject): JsonObject {
        val account = accountByEmail(email(body)) ?: throw invalidCode()
        if (!account.emailVerified) {
            take(verificationCodes, account, body.s("code")) ?: throw invalidCode()
            account.emailVerified = true
        }
        return obj("email_verified" to true)
    }

    private fun resendVerification(body: JsonObject): JsonObject {
        val account = accountByEmail(email(body))
        if (account?.emailVerified == true) throw ApiError(409, "already_verified", "This e-mail is already confirmed.")
        account?.let { send(it, "verification", verificationCodes) }
        return obj("status" to "sent")
    }

    private fun completeRegistration(body: JsonObject): JsonObject {
        val account = checkPassword(body)
        if (!account.emailVerified) throw ApiError(403, "email_not_verified", "Confirm your e-mail first.")
        val username = required(body, "username").lowercase()
        if (!username.matches(USERNAME)) throw ApiError(422, "invalid_username", "5 to 32 characters: a letter first, then letters, digits or _.")
        if (account.username != null && account.username != username) {
            throw ApiError(409, "registration_complete", "This account already has a username.")
        }
        if (accounts.values.any { it.username == username && it !== account }) {
            throw ApiError(409, "username_taken", "This username is taken.")
        }
        account.username = username
        return session(account, body)
    }

    private fun login(body: JsonObject): JsonObject {
        val account = checkPassword(body)
        if (!account.emailVerified) throw ApiError(403, "email_not_verified", "Confirm your e-mail first.")
        if (account.username == null) throw ApiError(403, "registration_incomplete", "Choose a username to finish registration.")
        return session(account, body)
    }

    private fun requestPasswordReset(body: JsonObject): JsonObject {
        // The answer is the same whether or not the address has an account.
        accountByEmail(email(body))?.let { send(it, "password_reset", resetCodes) }
        return obj("status" to "sent")
    }

    private fun resetPassword(body: JsonObject): JsonObject {
        val account = accountByEmail(email(body))
        val password = password(body, "new_password")
        if (account == null || take(resetCodes, account, body.s("token")) == null) {
            throw ApiError(400, "invalid_token", "The reset code is wrong or expired.")
        }
        account.passwordHash = hash(password)
        // The code reached the mailbox, so the address is proven.
        account.emailVerified = true
        return obj("status" to "changed")
    }

    private fun mitetroIdLogin(body: JsonObject): JsonObject {
        val claims = server.issuer.verify(required(body, "id_token"))
            ?: throw ApiError(401, "invalid_id_token", "The MitetroId sign-in could not be verified.")
        val subject = claims.s("sub")!!
        val email = claims.s("email")!!.lowercase()
        val account = accounts.values.firstOrNull { it.mitetroSubject == subject }
            ?: accountByEmail(email)?.also { it.mitetroSubject = subject }
            ?: Account(nextUserId++, email, email.substringBefore('@'), null).also {
                it.mitetroSubject = subject
                accounts[it.id] = it
            }
        account.emailVerified = true
        if (account.username == null) {
            account.username = generateSequence { "user" + (100000..999999).random(random.asKotlinRandom()) }
                .first { name -> accounts.values.none { it.username == name } }
        }
        return session(account, body)
    }

    private fun refresh(body: JsonObject): JsonObject {
        // A refresh token works once: it is removed before anything else is checked.
        val session = refreshTokens.remove(body.s("refresh_token").orEmpty())
        if (session == null || session.revoked || session.refreshExpiresAt < now()) {
            throw ApiError(401, "invalid_refresh_token", "Session expired. Sign in again.")
        }
        refreshCount.incrementAndGet()
        return issue(session)
    }

    private fun logout(body: JsonObject, request: RecordedRequest): JsonObject {
        body.s("refresh_token")?.let { refreshTokens.remove(it)?.revoked = true }
        bearer(request)?.let { accessTokens[it]?.session?.revoked = true }
        refreshTokens.values.removeIf { it.revoked }
        return obj("signed_out" to true)
    }

    private fun session(account: Account, body: JsonObject): JsonObject =
        issue(Session(account.id, body.s("installation_id"), body.s("device_name")))

    private fun issue(session: Session): JsonObject {
        val accessToken = "at_" + randomToken()
        val refreshToken = "rt_" + randomToken()
        val accessExpiresAt = now() + accessTtlSeconds * 1000
        session.refreshExpiresAt = now() + refreshTtlSeconds * 1000
        accessTokens[accessToken] = Access(session, accessExpiresAt)
        refreshTokens[refreshToken] = session
        val account = accounts.getValue(session.userId)
        return obj(
            "session" to obj(
                "access_token" to accessToken, "refresh_token" to refreshToken, "token_type" to "Bearer",
                "access_expires_at" to Instant.ofEpochMilli(accessExpiresAt),
                "refresh_expires_at" to Instant.ofEpochMilli(session.refreshExpiresAt),
            ),
            "user" to obj("user_id" to account.id, "email" to account.email, "full_name" to account.fullName,
                "username" to account.username),
        )
    }

    private fun authenticate(request: RecordedRequest): Access {
        val access = bearer(request)?.let { accessTokens[it] }
        if (access == null || access.session.revoked) throw ApiError(401, "unauthorized", "Sign in required.")
        if (access.expiresAt < now()) throw ApiError(401, "token_expired", "The access token has expired.")
        return access
    }

    private fun bearer(request: RecordedRequest) =
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    private fun checkPassword(body: JsonObject): Account {
        val account = accountByEmail(email(body))
        val hash = account?.passwordHash
        if (hash == null || !matches(body.s("password").orEmpty(), hash)) {
            throw ApiError(401, "invalid_credentials", "Wrong e-mail or password.")
        }
        return account
    }

    private fun accountByEmail(email: String) = accounts.values.firstOrNull { it.email == email }

    /** Generates a fresh 6-digit code (the previous one stops working) and "mails" it. */
    private fun send(account: Account, kind: String, codes: MutableMap<Long, Code>) {
        val code = generateSequence { sixDigits() }.first { it != codes[account.id]?.value }
        codes[account.id] = Code(code, now() + 15 * 60_000)
        mails += Mail(account.email, kind, code, Instant.now())
        log("mail to ${account.email}: $kind code $code")
    }

    private fun take(codes: MutableMap<Long, Code>, account: Account, value: String?): Code? {
        val code = codes[account.id]?.takeIf { it.expiresAt >= now() && same(it.value, value.orEmpty()) } ?: return null
        codes.remove(account.id)
        return code
    }

    /** The mails "sent" to [email], oldest first. */
    @Synchronized
    fun mailJson(email: String): JsonObject = obj("email" to email.lowercase(), "mails" to mails
        .filter { it.email == email.lowercase() }
        .map { obj("kind" to it.kind, "code" to it.code, "sent_at" to it.sentAt) })

    /** The code of the newest mail of [kind] ("verification", "password_reset") sent to [email]. */
    @Synchronized
    fun lastCode(email: String, kind: String): String? =
        mails.lastOrNull { it.email == email.lowercase() && it.kind == kind }?.code

    /** The push registration id last stored for [installationId], if any. */
    @Synchronized
    fun pushRegistration(installationId: String): String? = pushRegistrations[installationId]?.second

    // ---- devices and trust ----

    private fun registerDevice(access: Access, body: JsonObject): JsonObject {
        val installation = body.s("installation_id") ?: access.session.installationId
            ?: throw ApiError(422, "invalid_request", "installation_id is required")
        val device = deviceFor(access.session.userId, installation, body.s("name"))
        update(device, body)
        // Another device of this account that looks like this one (same name, model and platform)
        // and is not connected is probably this phone before a reinstall: the app may reclaim it.
        val candidate = devices.values.lastOrNull {
            it !== device && it.userId == device.userId && it.revokedAt == null && it.name == device.name &&
                it.model == device.model && it.platform == device.platform && !server.relay.isOnline(it.id)
        }
        // The app reads only data.device (RegisterDeviceRequest), so the candidate travels inside it.
        return obj("device" to deviceJson(device).apply { add("reclaim_candidate", element(candidate?.let(::deviceJson))) })
    }

    private fun reclaimDevice(access: Access, deviceId: String, body: JsonObject): JsonObject {
        val device = devices[deviceId]?.takeIf { it.userId == access.session.userId && it.revokedAt == null }
            ?: throw ApiError(404, "not_found", "No such device.")
        val installation = required(body, "installation_id")
        // The record this installation registered meanwhile gives way to the reclaimed one.
        devices.values.filter { it !== device && it.userId == device.userId && it.installationId == installation && it.revokedAt == null }
            .forEach { dropDevice(it.id) }
        device.installationId = installation
        update(device, body)
        return obj("device" to deviceJson(device))
    }

    private fun revokeDevice(access: Access, deviceId: String): JsonObject {
        val device = devices[deviceId]?.takeIf { it.userId == access.session.userId }
            ?: throw ApiError(404, "not_found", "No such device.")
        if (device.revokedAt == null) device.revokedAt = Instant.now()
        // The revoked installation is signed out of this account.
        accessTokens.values.map { it.session }.filter { it.userId == device.userId && it.installationId == device.installationId }
            .forEach { it.revoked = true }
        refreshTokens.values.removeIf { it.revoked }
        trust.values.removeIf { it.deviceId == deviceId || it.viaDeviceId == deviceId }
        server.relay.disconnect(deviceId)
        return obj("device" to deviceJson(device))
    }

    private fun dropDevice(id: String) {
        devices.remove(id)
        trust.values.removeIf { it.deviceId == id || it.viaDeviceId == id }
        server.relay.disconnect(id)
    }

    private fun update(device: Device, body: JsonObject) {
        body.s("name")?.let { device.name = it }
        body.s("platform")?.let { device.platform = it }
        body.s("model")?.let { device.model = it }
        body.s("app_version")?.let { device.appVersion = it }
        body.s("protocol_version")?.let { device.protocolVersion = it.toDoubleOrNull()?.toInt() }
        body.s("key_algorithm")?.let { device.keyAlgorithm = it }
        body.getAsJsonObject("capabilities")?.let { device.capabilities = it }
        body.s("public_key")?.let { key ->
            device.publicKey = key
            device.fingerprint = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(key))
                .joinToString("") { "%02x".format(it) }
        }
        device.lastSeenAt = Instant.now()
    }

    /** The live device of [userId] on [installationId], made on first use. */
    internal fun deviceFor(userId: Long, installationId: String, name: String?): Device =
        devices.values.firstOrNull { it.userId == userId && it.installationId == installationId && it.revokedAt == null }
            ?: Device("dev_" + randomHex(8), userId, installationId, name ?: "Device").also { devices[it.id] = it }

    private fun callerDevice(access: Access): Device = deviceFor(
        access.session.userId,
        access.session.installationId ?: throw ApiError(422, "invalid_request", "This session has no installation id"),
        access.session.deviceName,
    )

    /** Devices of one account trust each other; others need a trust link each way (made by pairing). */
    internal fun trusted(a: Device, b: Device): Boolean =
        a.userId == b.userId || (trust.containsKey(a.userId to b.id) && trust.containsKey(b.userId to a.id))

    private fun trustedDevices(userId: Long): List<JsonObject> {
        val own = devices.values.filter { it.userId == userId && it.revokedAt == null }
            .map { trust[userId to it.id] ?: Trust(userId, it.id, null, OWN_PERMISSIONS.toMutableMap()) }
        val paired = trust.values.filter { it.ownerUserId == userId && devices[it.deviceId]?.userId != userId }
        return (own + paired).mapNotNull { link -> devices[link.deviceId]?.takeIf { it.revokedAt == null }?.let { trustJson(link, it) } }
    }

    private fun updatePermissions(access: Access, deviceId: String, body: JsonObject): JsonObject {
        val userId = access.session.userId
        val device = devices[deviceId]
        val link = trust[userId to deviceId]
            ?: if (device?.userId == userId && device.revokedAt == null) Trust(userId, deviceId, null, OWN_PERMISSIONS.toMutableMap()).also { trust[userId to deviceId] = it }
            else throw ApiError(404, "not_found", "This device is not trusted.")
        body.entrySet().forEach { (key, value) ->
            if (key !in PERMISSIONS || !value.isJsonPrimitive || !value.asJsonPrimitive.isBoolean) {
                throw ApiError(422, "invalid_request", "Unknown permission: $key")
            }
        }
        body.entrySet().forEach { (key, value) -> link.permissions[key] = value.asBoolean }
        return obj("device" to trustJson(link, devices.getValue(deviceId)))
    }

    private fun removeTrust(access: Access, deviceId: String): JsonObject {
        val link = trust.remove(access.session.userId to deviceId) ?: throw ApiError(404, "not_found", "This device is not trusted.")
        // Unpairing ends the trust both ways.
        val device = devices[deviceId]
        if (device != null && link.viaDeviceId != null) trust.remove(device.userId to link.viaDeviceId)
        return obj("removed" to true)
    }

    private fun deviceJson(d: Device) = obj(
        "device_id" to d.id, "user_id" to d.userId, "installation_id" to d.installationId, "name" to d.name,
        "platform" to d.platform, "model" to d.model, "app_version" to d.appVersion, "protocol_version" to d.protocolVersion,
        "key_algorithm" to d.keyAlgorithm, "public_key" to d.publicKey, "key_fingerprint" to d.fingerprint,
        "capabilities" to d.capabilities, "created_at" to d.createdAt, "last_seen_at" to d.lastSeenAt,
        "revoked_at" to d.revokedAt, "online" to server.relay.isOnline(d.id),
    )

    private fun trustJson(link: Trust, d: Device) = obj(
        "device_id" to d.id, "name" to d.name, "platform" to d.platform, "model" to d.model,
        "installation_id" to d.installationId, "key_algorithm" to d.keyAlgorithm, "key_fingerprint" to d.fingerprint,
        "target_user_id" to d.userId, "own" to (d.userId == link.ownerUserId), "trusted_at" to link.createdAt,
        "last_seen_at" to d.lastSeenAt, "revoked_at" to d.revokedAt, "online" to server.relay.isOnline(d.id),
    ).apply { PERMISSIONS.forEach { addProperty(it, link.permissions[it] == true) } }

    // ---- pairing ----

    private fun createPairing(access: Access, body: JsonObject): JsonObject {
        val method = body.s("method") ?: "code"
        if (method != "code" && method != "qr") throw ApiError(422, "invalid_request", "method is code or qr")
        val code = if (method == "code") generateSequence { sixDigits() }.first { c -> pairings.values.none { it.shortCode == c && active(it) } } else null
        val pairing = Pairing("pair_" + randomHex(8), method, access.session.userId, callerDevice(access).id,
            code, if (method == "qr") randomToken() else null, now() + PAIRING_TTL_SECONDS * 1000)
        pairings[pairing.id] = pairing
        return obj("pairing" to pairingJson(pairing, callerDevice(access)), "short_code" to code,
            "pairing_secret" to pairing.secret, "expires_in" to PAIRING_TTL_SECONDS)
    }

    private fun joinPairing(access: Access, pairing: Pairing?): JsonObject {
        if (pairing == null) throw ApiError(404, "invalid_code", "No pairing waits for this code.")
        val device = callerDevice(access)
        if (device.id == pairing.creatorDeviceId) throw ApiError(409, "same_device", "A device cannot pair with itself.")
        if (pairing.state != "created") throw ApiError(409, "pairing_taken", "Another device already joined this pairing.")
        pairing.state = "joined"
        pairing.joinerUserId = device.userId
        pairing.joinerDeviceId = device.id
        // The creator learns at once over the relay (it also sees the state when it polls).
        devices[pairing.creatorDeviceId]?.let { server.relay.send(it.id, "pairing_request", pairingJson(pairing, it)) }
        return obj("pairing" to pairingJson(pairing, device))
    }

    private fun confirmPairing(access: Access, pairingId: String): JsonObject {
        val pairing = visiblePairing(access, pairingId)
        if (pairing.creatorUserId != access.session.userId) throw ApiError(403, "forbidden", "Only the device that made the code confirms.")
        if (pairing.state == "expired") throw ApiError(410, "pairing_expired", "The pairing code has expired.")
        if (pairing.state != "joined") throw ApiError(409, "invalid_state", "No device waits for confirmation.")
        pairing.state = "confirmed"
        val joinerUser = pairing.joinerUserId!!
        val joinerDevice = pairing.joinerDeviceId!!
        if (joinerUser != pairing.creatorUserId) {
            trust[pairing.creatorUserId to joinerDevice] = Trust(pairing.creatorUserId, joinerDevice, pairing.creatorDeviceId, PAIRED_PERMISSIONS.toMutableMap())
            trust[joinerUser to pairing.creatorDeviceId] = Trust(joinerUser, pairing.creatorDeviceId, joinerDevice, PAIRED_PERMISSIONS.toMutableMap())
        }
        return obj("pairing" to pairingJson(pairing, callerDevice(access)))
    }

    private fun visiblePairing(access: Access, id: String): Pairing {
        val pairing = pairings[id]?.takeIf { access.session.userId == it.creatorUserId || access.session.userId == it.joinerUserId }
            ?: throw ApiError(404, "not_found", "No such pairing.")
        active(pairing)
        return pairing
    }

    /** True while the pairing can still be joined or confirmed; marks it expired once its time is up. */
    private fun active(pairing: Pairing): Boolean {
        if ((pairing.state == "created" || pairing.state == "joined") && pairing.expiresAt < now()) pairing.state = "expired"
        return pairing.state == "created"
    }

    private fun pairingJson(p: Pairing, viewer: Device): JsonObject {
        val counterpart = devices[if (viewer.id == p.creatorDeviceId) p.joinerDeviceId.orEmpty() else p.creatorDeviceId]
        return obj(
            "pairing_id" to p.id, "method" to p.method, "state" to p.state,
            "expires_at" to Instant.ofEpochMilli(p.expiresAt), "expires_in" to maxOf(0, (p.expiresAt - now()) / 1000),
            "device_name" to counterpart?.name,
            "counterpart_device" to counterpart?.let {
                obj("device_id" to it.id, "user_id" to it.userId, "name" to it.name, "platform" to it.platform,
                    "model" to it.model, "key_fingerprint" to it.fingerprint)
            },
        )
    }

    // ---- relay tickets ----

    /** Takes a one-time relay ticket; null when unknown, used or expired. */
    @Synchronized
    internal fun takeTicket(value: String?): Ticket? = tickets.remove(value.orEmpty())?.takeIf { it.expiresAt >= now() }

    // ---- helpers ----

    private fun email(body: JsonObject): String {
        val email = body.s("email")?.trim()?.lowercase().orEmpty()
        if (!email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) throw ApiError(422, "invalid_email", "Enter a valid e-mail address.")
        return email
    }

    private fun password(body: JsonObject, key: String): String {
        val password = body.s(key).orEmpty()
        if (password.length < 8) throw ApiError(422, "weak_password", "The password needs at least 8 characters.")
        return password
    }

    private fun required(body: JsonObject, key: String): String =
        body.s(key)?.takeIf { it.isNotBlank() } ?: throw ApiError(422, "invalid_request", "$key is required")

    private fun invalidCode() = ApiError(400, "invalid_code", "The code is wrong or expired.")

    private class Route(val method: String, val segments: List<String>) {
        private var args = emptyList<String>()
        operator fun get(i: Int) = args[i]

        /** Matches a "METHOD path" pattern; each star segment captures one path segment. */
        fun on(pattern: String): Boolean {
            val (m, p) = pattern.split(" ")
            val parts = p.split("/")
            if (m != method || parts.size != segments.size) return false
            if (parts.indices.any { parts[it] != "*" && parts[it] != segments[it] }) return false
            args = parts.indices.filter { parts[it] == "*" }.map { segments[it] }
            return true
        }
    }

    companion object {
        val PERMISSIONS = listOf("can_auto_receive", "can_browse", "can_upload", "can_stream", "can_remote_manage")
        /** An account's own devices may do everything with each other. */
        val OWN_PERMISSIONS = PERMISSIONS.associateWith { true }
        /** A newly paired device may browse and stream; receiving without asking, uploads and management wait for the owner. */
        val PAIRED_PERMISSIONS = PERMISSIONS.associateWith { it == "can_browse" || it == "can_stream" }
        const val PAIRING_TTL_SECONDS = 600L
        private val USERNAME = Regex("^[a-z][a-z0-9_]{4,31}$")
        private const val ITERATIONS = 20_000

        private fun now() = System.currentTimeMillis()

        private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        private fun same(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

        private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded

        /** "pbkdf2$iterations$salt$hash", salt and hash in base64. */
        fun hash(password: String): String {
            val salt = ByteArray(16).also(random::nextBytes)
            val b64 = Base64.getEncoder()
            return "pbkdf2\$$ITERATIONS\$${b64.encodeToString(salt)}\$${b64.encodeToString(pbkdf2(password, salt, ITERATIONS))}"
        }

        fun matches(password: String, stored: String): Boolean {
            val (_, iterations, salt, hash) = stored.split("$")
            val b64 = Base64.getDecoder()
            return MessageDigest.isEqual(pbkdf2(password, b64.decode(salt), iterations.toInt()), b64.decode(hash))
        }
    }
}
