/*
 * Binds an SDP to a transfer by signing it with the device identity key, and checks that binding
 * on signals received from the peer. attach signs the canonical bytes and writes three fields into
 * the outgoing signal. verify reads those fields back, rebuilds the public key and checks the
 * signature over the same canonical bytes, so both sides must pass identical transferId and sdp
 * strings. Neither path throws: attach only logs a warning, and verify answers false. The
 * fingerprint helpers put key hashes and user-typed fingerprints into the same lowercase hex form
 * so they can be compared as plain strings.
 */
package com.mitetro.peer

import android.util.Base64
import android.util.Log
import com.google.gson.JsonObject
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import kotlin.text.Charsets

/**
 * Signs a peer's SDP with the device's identity key and verifies a remote
 * signal's proof. Wire fields:
 *   identity_algorithm = "p256" | "ed25519"
 *   identity_public_key = base64 X.509 SubjectPublicKeyInfo (DER)
 *   identity_signature  = base64 signature over "peer-sdp-v1\n{transferId}\n{sdp}"
 */
object PeerIdentityProof {
    private const val TAG = "PeerIdentity"
    private const val PREFIX = "peer-sdp-v1"
    const val FIELD_ALGORITHM = "identity_algorithm"
    const val FIELD_PUBLIC_KEY = "identity_public_key"
    const val FIELD_SIGNATURE = "identity_signature"

    private const val ALGORITHM_P256 = "p256"
    private const val ALGORITHM_ED25519 = "ed25519"

    /**
     * The prefix and newline separators fix the layout of the signed bytes; for example,
     * transferId "t1" and sdp "v=0" sign the UTF-8 bytes of "peer-sdp-v1\nt1\nv=0".
     */
    fun canonical(transferId: String, sdp: String): ByteArray =
        "$PREFIX\n$transferId\n$sdp".toByteArray(Charsets.UTF_8)

    fun attach(signal: JsonObject, identity: PeerIdentityStore, transferId: String, sdp: String) {
        runCatching {
            val algorithm = identity.keyAlgorithm()
            // Any algorithm other than "p256" maps to Ed25519 here.
            val signature = Signature.getInstance(signatureAlgorithm(algorithm))
            signature.initSign(identity.keyPair().private)
            signature.update(canonical(transferId, sdp))
            val signed = signature.sign()
            // These fields are written only after sign() returns, so a failure while signing adds
            // none of them.
            signal.addProperty(FIELD_ALGORITHM, algorithm)
            signal.addProperty(FIELD_PUBLIC_KEY, identity.publicKeyBase64())
            signal.addProperty(FIELD_SIGNATURE, Base64.encodeToString(signed, Base64.NO_WRAP))
        }.onFailure { Log.w(TAG, "Could not sign SDP: ${it.message}") }
    }

    /**
     * The algorithm field is not checked here, but verify still needs it.
     */
    fun isPresent(signal: JsonObject): Boolean =
        str(signal, FIELD_SIGNATURE) != null && str(signal, FIELD_PUBLIC_KEY) != null

    fun publicKey(signal: JsonObject): String? = str(signal, FIELD_PUBLIC_KEY)

    fun verify(signal: JsonObject, transferId: String, sdp: String): Boolean {
        val algorithm = str(signal, FIELD_ALGORITHM) ?: return false
        val publicKeyBase64 = str(signal, FIELD_PUBLIC_KEY) ?: return false
        val signatureBase64 = str(signal, FIELD_SIGNATURE) ?: return false
        // Unknown algorithms are rejected before any key decoding.
        if (algorithm != ALGORITHM_P256 && algorithm != ALGORITHM_ED25519) return false

        // Any exception, such as bad Base64, an invalid key encoding or an unavailable provider,
        // becomes false.
        return runCatching {
            val keyFactory = KeyFactory.getInstance(if (algorithm == ALGORITHM_P256) "EC" else "Ed25519")
            val publicKey = keyFactory.generatePublic(
                X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.NO_WRAP)),
            )
            val signature = Signature.getInstance(signatureAlgorithm(algorithm))
            signature.initVerify(publicKey)
            signature.update(canonical(transferId, sdp))
            signature.verify(Base64.decode(signatureBase64, Base64.NO_WRAP))
        }.getOrDefault(false)
    }

    /** Lowercase-hex SHA-256 of the decoded public key, or null if it can't be decoded. */
    fun fingerprintNormalized(publicKeyBase64: String): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(Base64.decode(publicKeyBase64, Base64.NO_WRAP))
        // "%02x" keeps leading zeros, so each byte gives two characters and a SHA-256 digest gives
        // 64.
        digest.joinToString("") { "%02x".format(it) }
    }.getOrNull()

    /**
     * For example, "AB:cd 12" becomes "abcd12", the same form that fingerprintNormalized produces.
     */
    fun normalizeFingerprint(value: String): String =
        value.replace(":", "").replace(" ", "").lowercase(Locale.ROOT)

    private fun signatureAlgorithm(algorithm: String?) =
        if (algorithm == ALGORITHM_P256) "SHA256withECDSA" else "Ed25519"

    private fun str(signal: JsonObject, key: String): String? {
        val element = signal[key] ?: return null
        // An explicit JSON null is treated the same as a missing field.
        return if (element.isJsonNull) null else element.asString
    }
}
