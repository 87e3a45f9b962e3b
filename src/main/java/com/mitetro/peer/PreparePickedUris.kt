/*
 * Prepares every picked URI concurrently, and coroutineScope waits for all of them to finish.
 */
package com.mitetro.peer

import android.net.Uri
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MainActivity.preparePickedUris(uris: List<Uri>): List<Pair<Uri, PeerFileMetadata>> = coroutineScope {
    // distinct drops repeated URIs so each one is prepared once, and the results keep the order of
    // first occurrence.
    uris
        .distinct()
        .map { uri ->
            async {
                preparePickedUri(uri)
            }
        }.awaitAll()
}
