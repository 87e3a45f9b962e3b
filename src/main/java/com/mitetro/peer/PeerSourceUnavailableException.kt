package com.mitetro.peer

/** Raised when the source of a file to be sent cannot be used. */
class PeerSourceUnavailableException(message: String) : Exception(message)
