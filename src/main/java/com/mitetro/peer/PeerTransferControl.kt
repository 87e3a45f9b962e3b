/*
 * Keeps pause and cancel flags per transfer id in two concurrent sets that transfer coroutines
 * poll; cancel drops the pause flag, while resume and clear drop both.
 */
package com.mitetro.peer

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

object PeerTransferControl {
    private val paused = ConcurrentHashMap.newKeySet<String>()
    private val cancelled = ConcurrentHashMap.newKeySet<String>()

    fun pause(id: String) {
        paused += id
    }

    fun resume(id: String) {
        paused -= id
        cancelled -= id
    }

    fun cancel(id: String) {
        cancelled += id
        paused -= id
    }

    fun clear(id: String) {
        paused -= id
        cancelled -= id
    }

    fun isPaused(id: String): Boolean = id in paused

    fun isCancelled(id: String): Boolean = id in cancelled

    /** Waits while the transfer is paused; returns false if the transfer was cancelled. */
    suspend fun awaitReady(id: String): Boolean {
        // Polls every 200 ms; a cancel during a pause ends the wait with false.
        while (id in paused && id !in cancelled) {
            delay(200)
        }
        return id !in cancelled
    }
}
