/*
 * Registers this installation as a new peer device, posting its identity, public key and
 * capability flags, and returns the device object the server sends back.
 */
package com.mitetro.peer

import com.google.gson.JsonObject

class RegisterDeviceRequest(
    private val identity: PeerIdentityStore, private val client: PeerApiClient,
    private val accessToken: String, private val name: String, private val model: String
) {
    suspend fun run(): JsonObject {
        val keyAlgorithm = identity.keyAlgorithm()
        // Versions are literals here, not read from the build; each capability is advertised as
        // supported with the value 1.
        val body = mapOf(
            "installation_id" to identity.getInstallationId(),
            "name" to name,
            "platform" to "android",
            "model" to model,
            "app_version" to "1.0.0",
            "protocol_version" to 1,
            "key_algorithm" to keyAlgorithm,
            "public_key" to identity.publicKeyBase64(),
            "capabilities" to mapOf(
                "transfer" to 1,
                "resume" to 1,
                "chunks" to 1,
                "lan" to 1,
                "webrtc" to 1,
                "turn" to 1
            )
        )
        // The reply must hold data.device; if either object is missing the call throws rather than
        // returning null.
        return client.post("/peer/devices/register", accessToken, body)
            .getAsJsonObject("data")
            .getAsJsonObject("device")
    }
}
