/*
 * Hashes a list of files in parallel on the IO dispatcher, with one semaphore shared by all jobs
 * to limit how many run at once and one counter that adds up bytes read.
 */
package com.mitetro.peer

import android.net.Uri
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.hashFilesConcurrently(
    files: List<Pair<Uri, PeerFileMetadata>>,
    activity: MainActivity,
    bytesRead: AtomicLong,
): List<MainActivity.PreparedFile> {
    // At most three files are hashed at the same time.
    val slots = Semaphore(3)
    // Results come back in input order, and the first failing hash makes awaitAll throw.
    return files
        .map { (uri, metadata) ->
            async(Dispatchers.IO) { hashPreparedFile(slots, activity, uri, metadata, bytesRead) }
        }
        .awaitAll()
}
