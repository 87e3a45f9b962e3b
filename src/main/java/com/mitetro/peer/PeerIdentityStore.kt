/*
 * Keeps one installation id and one signing key pair per app install in private shared
 * preferences, with the private key stored AES-GCM encrypted under an AES key held in the Android
 * keystore. Every public getter goes through the synchronized identity(), which loads the stored
 * identity once and caches it. If stored data is missing, unreadable or fails to decrypt, a new
 * P-256 key pair (or Ed25519 if P-256 generation throws) is generated and committed before it is
 * returned. A plaintext private key found in storage is encrypted in place when loaded. The device
 * name is stored separately and never touches the identity.
 */
package com.mitetro.peer

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyFactory
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class PeerIdentityStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Set by identity() once the identity is loaded or created; later calls return it without
     * reading preferences or the keystore.
     */
    @Volatile
    private var cachedIdentity: StoredIdentity? = null

    fun getInstallationId(): String = identity().installationId

    fun keyPair(): KeyPair = identity().keyPair

    fun keyAlgorithm(): String = identity().algorithm

    /**
     * Gives the X.509 encoding in base64 without line breaks, the same form stored under
     * public_key.
     */
    fun publicKeyBase64(): String {
        return Base64.encodeToString(identity().keyPair.public.encoded, Base64.NO_WRAP)
    }

    /**
     * A stored name that is blank after trimming reads as null.
     */
    fun savedDeviceName(): String? = prefs.getString("device_name", null)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    fun saveDeviceName(name: String) {
        val normalized = name.trim()
        // Length is checked after trimming, so "  phone  " is saved as "phone" and counts 5
        // characters.
        require(normalized.isNotEmpty() && normalized.length <= 128) {
            "Device name must contain 1 to 128 characters"
        }
        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs.edit().putString("device_name", normalized).commit()) {
            "Device name could not be saved"
        }
    }

    @Synchronized
    private fun identity(): StoredIdentity {
        cachedIdentity?.let { return it }
        val installationId = prefs.getString("installation_id", null) ?: UUID.randomUUID().toString()
        val publicKey = prefs.getString("public_key", null)
        val encryptedPrivate = prefs.getString("private_key_encrypted", null)
        val legacyPrivate = prefs.getString("private_key", null)
        // A usable identity needs the public key plus either the encrypted or the plaintext
        // private key; without them a new key pair is made under the stored or newly drawn
        // installation id.
        if (publicKey != null && (encryptedPrivate != null || legacyPrivate != null)) {
            // Identities stored without an algorithm tag are read as Ed25519.
            val algorithm = prefs.getString("key_algorithm", null) ?: ALGORITHM_ED25519
            try {
                // The encrypted value wins when both exist; legacyPrivate is non-null here because
                // the condition above required one of the two.
                val privateBase64 = encryptedPrivate?.let(::decryptPrivateKey) ?: legacyPrivate!!
                return StoredIdentity(installationId, algorithm, decodeKeyPair(algorithm, publicKey, privateBase64))
                    .also {
                        // A plaintext private key from older storage is re-saved encrypted.
                        if (encryptedPrivate == null) {
                            persistEncryptedPrivateKey(privateBase64)
                        }
                        cachedIdentity = it
                    }
            } catch (_: Exception) {
                // Unreadable stored identity: start over with a fresh installation id and key pair.
                return createAndPersist(UUID.randomUUID().toString()).also { cachedIdentity = it }
            }
        }
        return createAndPersist(installationId).also { cachedIdentity = it }
    }

    /**
     * Maps the stored tag to a KeyFactory name; an unknown tag throws, which identity() catches
     * and answers with a new identity.
     */
    private fun decodeKeyPair(algorithm: String, publicBase64: String, privateBase64: String): KeyPair {
        val keyAlgorithm = when (algorithm) {
            ALGORITHM_P256 -> "EC"
            ALGORITHM_ED25519 -> "Ed25519"
            else -> throw GeneralSecurityException("Unsupported stored key algorithm: $algorithm")
        }
        val factory = KeyFactory.getInstance(keyAlgorithm)
        return KeyPair(
            factory.generatePublic(X509EncodedKeySpec(Base64.decode(publicBase64, Base64.NO_WRAP))),
            factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(privateBase64, Base64.NO_WRAP))),
        )
    }

    private fun createAndPersist(installationId: String): StoredIdentity {
        val generated = generateKeyPair()
        val privateKeyBase64 = Base64.encodeToString(generated.keyPair.private.encoded, Base64.NO_WRAP)
        // All fields go into one commit and the plaintext key is removed, so a failed commit
        // throws before anything is cached.
        val saved = prefs.edit()
            .putString("installation_id", installationId)
            .putString("key_algorithm", generated.algorithm)
            .putString("public_key", Base64.encodeToString(generated.keyPair.public.encoded, Base64.NO_WRAP))
            .putString("private_key_encrypted", encryptPrivateKey(privateKeyBase64))
            .remove("private_key")
            .commit()
        check(saved) { "Peer device identity could not be saved" }
        return StoredIdentity(installationId, generated.algorithm, generated.keyPair)
    }

    private fun persistEncryptedPrivateKey(privateKeyBase64: String) {
        val saved = prefs.edit()
            .putString("private_key_encrypted", encryptPrivateKey(privateKeyBase64))
            .remove("private_key")
            .commit()
        check(saved) { "Peer device private key could not be protected" }
    }

    /**
     * P-256 is tried first. If both generators throw, the Ed25519 error is raised with the P-256
     * error attached as suppressed.
     */
    private fun generateKeyPair(): GeneratedKeyPair {
        return try {
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(ECGenParameterSpec("secp256r1"))
            GeneratedKeyPair(ALGORITHM_P256, generator.generateKeyPair())
        } catch (primary: Exception) {
            try {
                val generator = KeyPairGenerator.getInstance("Ed25519")
                GeneratedKeyPair(ALGORITHM_ED25519, generator.generateKeyPair())
            } catch (fallback: Exception) {
                fallback.addSuppressed(primary)
                throw GeneralSecurityException("Neither P-256 nor Ed25519 is available", fallback)
            }
        }
    }

    private fun encryptPrivateKey(privateKeyBase64: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        val ciphertext = cipher.doFinal(privateKeyBase64.toByteArray(Charsets.UTF_8))
        // The cipher draws its own IV in encrypt mode. With a 12-byte IV and a 16-byte tag, a
        // 60-byte plaintext yields 1 + 12 + 76 = 89 bytes before base64.
        val iv = cipher.iv
        // Layout: one byte IV length, the IV, then the ciphertext.
        return Base64.encodeToString(
            ByteBuffer.allocate(1 + iv.size + ciphertext.size)
                .put(iv.size.toByte())
                .put(iv)
                .put(ciphertext)
                .array(),
            Base64.NO_WRAP,
        )
    }

    private fun decryptPrivateKey(encoded: String): String {
        val combined = ByteBuffer.wrap(Base64.decode(encoded, Base64.NO_WRAP))
        // The mask reads the length byte as unsigned, so 0xFF gives 255, not -1.
        val ivSize = combined.get().toInt() and 0xFF
        // Rejects IV lengths outside 12 to 16 and input with no bytes after the IV; this exception
        // is caught in identity().
        require(ivSize in 12..16 && combined.remaining() > ivSize) {
            "Invalid encrypted Peer device identity"
        }
        val iv = ByteArray(ivSize).also(combined::get)
        val ciphertext = ByteArray(combined.remaining()).also(combined::get)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // A wrong key or altered ciphertext makes doFinal throw on the tag check, which sends
        // identity() down its regenerate path.
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey(), GCMParameterSpec(128, iv))
        return cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
    }

    private fun encryptionKey(): SecretKey {
        // Loads the keystore on each call and creates the AES key under KEY_ALIAS only when none
        // exists yet.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // GCM with no padding and a 256-bit size matches TRANSFORMATION used by both cipher
        // methods.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private data class StoredIdentity(
        val installationId: String,
        val algorithm: String,
        val keyPair: KeyPair,
    )

    private data class GeneratedKeyPair(
        val algorithm: String,
        val keyPair: KeyPair,
    )

    /**
     * Changing KEY_ALIAS or the preference name makes existing encrypted keys unreadable or
     * unseen, so the next load creates a new installation id and key pair.
     */
    private companion object {
        const val PREFS_NAME = "peer_identity"
        const val ALGORITHM_P256 = "p256"
        const val ALGORITHM_ED25519 = "ed25519"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "mitetro_peer_identity_encryption_key_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
