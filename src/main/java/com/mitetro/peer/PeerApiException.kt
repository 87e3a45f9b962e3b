/*
 * Thrown for server errors, carrying the JSON error code when one is present.
 */
package com.mitetro.peer

class PeerApiException(val code: String?, message: String) : RuntimeException(message)
