/*
 * Sends the changed permission flags for a trusted device, then reloads the list on success or
 * shows the error in status.
 */
package com.mitetro.peer

suspend fun DevicesActivity.permissionsUpdateRequest(deviceId: String, changed: Map<String, Boolean>) {
    runCatching {
        api.updateTrustedDevicePermissions(api.validAccessToken(PeerSessionStore(this)), deviceId, changed)
    }.onSuccess { load() }.onFailure { status.text = getString(R.string.devices_permissions_error, it.friendlyMessage(this)) }
}
