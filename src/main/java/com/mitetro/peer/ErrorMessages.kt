/*
 * Turns a Throwable into a user-facing message, mapping common network failures to fixed strings.
 */
package com.mitetro.peer

import android.content.Context

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun Throwable.friendlyMessage(
    context: Context,
    fallbackRes: Int = R.string.error_network_generic,
): String {
    // Order matters: the three specific exceptions are IOException subclasses and must match
    // before the generic IOException branch. fallbackRes is used only for non-IO errors with a
    // null or blank message.
    return when (this) {
        is SocketTimeoutException -> context.getString(R.string.error_network_timeout)
        is UnknownHostException -> context.getString(R.string.error_network_unreachable)
        is ConnectException -> context.getString(R.string.error_network_unreachable)
        is IOException -> context.getString(R.string.error_network_generic)
        else -> message?.takeIf { it.isNotBlank() } ?: context.getString(fallbackRes)
    }
}
