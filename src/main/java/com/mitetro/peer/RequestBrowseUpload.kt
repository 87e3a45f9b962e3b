/*
 * Asks the remote side to upload the given URI into the chosen root and shows the outcome in the
 * status text.
 */
package com.mitetro.peer

import android.net.Uri

internal suspend fun PersonalCloudActivity.requestBrowseUpload(
    userId: Long,
    deviceId: String,
    rootId: String,
    uri: Uri
) {
    // Targets the activity's current browsePath; exceptions become status text instead of
    // propagating.
    runCatching { remote.requestUpload(userId, deviceId, rootId, browsePath, uri) }
        .onSuccess { status.text = getString(R.string.personal_cloud_upload_requested) }
        .onFailure { status.text = getString(R.string.personal_cloud_error, it.friendlyMessage(this)) }
}
