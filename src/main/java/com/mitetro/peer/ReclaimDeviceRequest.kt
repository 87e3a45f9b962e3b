/*
 * Re-binds an existing device record to this installation and returns the server's device object.
 */
package com.mitetro.peer

import com.google.gson.JsonObject

class ReclaimDeviceRequest(
    private val identity: PeerIdentityStore, private val client: PeerApiClient,
    private val deviceId: String, private val accessToken: String,
    private val name: String, private val model: String
) {
    suspend fun run(): JsonObject {
        val keyAlgorithm = identity.keyAlgorithm()
        // The body matches a fresh registration: installation id, fixed platform, app and protocol
        // versions, the key algorithm and public key, and every capability flag set to 1.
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
        // Only the path, which carries deviceId, differs from registration; a reply without a
        // data.device object fails with an exception instead of returning null.
        return client.post("/peer/devices/$deviceId/reclaim", accessToken, body)
            .getAsJsonObject("data")
            .getAsJsonObject("device")
    }
}
