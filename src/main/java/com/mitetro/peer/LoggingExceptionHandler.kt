package com.mitetro.peer

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Routes otherwise-uncaught exceptions from the manager's coroutines to logcat instead
 * of crashing the process.
 */
internal class LoggingExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * This handler is consulted only for exceptions from launch-style coroutines. Failures from
     * async stay in the Deferred.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("PeerTransferManager", "Uncaught coroutine failure", exception)
    }
}
