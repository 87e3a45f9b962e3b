/*
 * Revokes the device with this id, reloading the list on success or showing the error in status.
 */
package com.mitetro.peer

suspend fun DevicesActivity.revokeOwnDeviceRequest(deviceId: String) {
    runCatching {
        api.revokeDevice(api.validAccessToken(PeerSessionStore(this)), deviceId)
    }.onSuccess { load() }.onFailure { status.text = getString(R.string.devices_revoke_error, it.friendlyMessage(this)) }
}
