/*
 * Removes a trusted device link, then reloads the list on success or shows a readable error.
 */
package com.mitetro.peer

suspend fun DevicesActivity.removeLinkRequest(deviceId: String) {
    runCatching {
        api.removeTrustedDevice(api.validAccessToken(PeerSessionStore(this)), deviceId)
    }.onSuccess { load() }.onFailure { status.text = getString(R.string.devices_remove_error, it.friendlyMessage(this)) }
}
