/*
 * Tries to keep read access to a picked URI, then pairs the URI with its metadata.
 */
package com.mitetro.peer

import android.content.Intent
import android.net.Uri

internal suspend fun MainActivity.preparePickedUri(uri: Uri): Pair<Uri, PeerFileMetadata> {
    // runCatching ignores any failure here, so the metadata is still read.
    runCatching {
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return uri to transferEngine.metadata(uri)
}
