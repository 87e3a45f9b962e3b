/*
 * Passes picked files, with the shared progress counter, straight to hashFiles and adds no step of
 * its own.
 */
package com.mitetro.peer

import android.net.Uri
import java.util.concurrent.atomic.AtomicLong

internal suspend fun MainActivity.preparePickedFilesHashing(
    prepared: List<Pair<Uri, PeerFileMetadata>>,
    bytesRead: AtomicLong,
): List<MainActivity.PreparedFile> {
    return hashFiles(prepared, bytesRead)
}
