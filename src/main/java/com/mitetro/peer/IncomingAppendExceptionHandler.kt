/*
 * Logs uncaught failures from incoming append coroutines to Android's error log under the
 * PeerTransferManager tag, acting as a coroutine exception handler.
 */
package com.mitetro.peer

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

private class IncomingAppendExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The handler only logs and does not rethrow, so the failure stops here.
        Log.e("PeerTransferManager", "Incoming append failed", exception)
    }
}
