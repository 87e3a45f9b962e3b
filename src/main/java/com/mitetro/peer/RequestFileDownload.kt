/*
 * Asks the source device to send one remote file and shows the outcome in the status text.
 */
package com.mitetro.peer

internal suspend fun PersonalCloudActivity.requestFileDownload(
    sourceUserId: Long,
    sourceDeviceId: String,
    rootId: String,
    path: String
) {
    // Exceptions are caught here and never rethrown.
    runCatching { remote.requestDownload(sourceUserId, sourceDeviceId, rootId, path) }
        .onSuccess { status.text = getString(R.string.personal_cloud_download_requested) }
        .onFailure { status.text = getString(R.string.personal_cloud_error, it.friendlyMessage(this)) }
}
