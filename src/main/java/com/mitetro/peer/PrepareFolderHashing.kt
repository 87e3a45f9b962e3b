/*
 * Passes files prepared from a folder, with the shared progress counter, straight to hashFiles and
 * adds no step of its own.
 */
package com.mitetro.peer

import android.net.Uri
import java.util.concurrent.atomic.AtomicLong

internal suspend fun MainActivity.prepareFolderHashing(
    prepared: List<Pair<Uri, PeerFileMetadata>>,
    bytesRead: AtomicLong,
): List<MainActivity.PreparedFile> {
    return hashFiles(prepared, bytesRead)
}
