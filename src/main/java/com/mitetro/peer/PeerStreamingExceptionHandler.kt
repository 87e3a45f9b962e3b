package com.mitetro.peer

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

private const val TAG = "PeerStreaming"

/**
 * Registered under the given key. Uncaught coroutine failures are only logged, never rethrown or
 * retried.
 */
internal class PeerStreamingExceptionHandler(
    key: CoroutineExceptionHandler.Key
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e(TAG, "Uncaught coroutine failure", exception)
    }
}
