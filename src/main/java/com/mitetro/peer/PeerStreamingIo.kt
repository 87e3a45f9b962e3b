package com.mitetro.peer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends the caller until block finishes on Dispatchers.IO, and exceptions propagate to the
 * caller.
 */
internal suspend fun withContextIo(block: suspend () -> Unit) {
    return withContext(Dispatchers.IO) {
        block()
    }
}
