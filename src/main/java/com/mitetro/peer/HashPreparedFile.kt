/*
 * Computes one file's SHA-256 while holding a semaphore slot, adds each chunk's byte count to the
 * shared counter, and returns the metadata with its hash set.
 */
package com.mitetro.peer

import android.net.Uri
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Semaphore

internal suspend fun hashPreparedFile(
    slots: Semaphore,
    activity: MainActivity,
    uri: Uri,
    metadata: PeerFileMetadata,
    bytesRead: AtomicLong,
): MainActivity.PreparedFile {
    // The acquire sits before try, so release runs only for a slot that was taken, even if hashing
    // throws.
    slots.acquire()
    try {
        val digest = activity.transferEngine.sha256(uri) { n -> bytesRead.addAndGet(n) }
        return MainActivity.PreparedFile(uri, metadata.copy(hash = digest))
    } finally {
        slots.release()
    }
}
