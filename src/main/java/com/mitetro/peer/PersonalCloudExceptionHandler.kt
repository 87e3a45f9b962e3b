/*
 * Coroutine exception handler that writes any uncaught coroutine failure to the Android error log
 * under the PersonalCloudRemote tag, passing the throwable along so its stack trace is logged too.
 */
package com.mitetro.peer

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * [kotlinx.coroutines.CoroutineExceptionHandler] that logs uncaught coroutine failures.
 */
class PersonalCloudExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("PersonalCloudRemote", "Uncaught coroutine failure", exception)
    }
}
