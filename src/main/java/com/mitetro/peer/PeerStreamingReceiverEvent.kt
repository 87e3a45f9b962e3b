package com.mitetro.peer

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Handles a received event on [scope] instead of the receiver's thread. */
internal fun PeerStreamingConnection.launchHandleEvent(
    scope: CoroutineScope,
    event: String,
    payload: JsonObject
): Job = scope.launch {
    // Each event gets its own coroutine, so ordering between events depends on the scope's
    // dispatcher.
    handleEvent(event, payload)
}
