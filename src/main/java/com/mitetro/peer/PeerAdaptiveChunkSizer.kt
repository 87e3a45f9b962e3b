/*
 * Sizes upcoming transfer chunks from measured speed: each finished chunk updates a smoothed
 * bytes-per-second figure, and the chunk size follows it within fixed limits.
 */
package com.mitetro.peer

class PeerAdaptiveChunkSizer(initialSizeBytes: Int = 256 * 1024) {
    private var currentSizeBytes: Int = initialSizeBytes
    private var smoothedThroughputBps: Double = 0.0

    fun currentChunkSize(): Int = currentSizeBytes

    fun onChunkCompleted(chunkBytes: Int, elapsedMs: Long): Int {
        // A zero or negative elapsed time leaves the size unchanged instead of dividing by zero.
        if (elapsedMs <= 0L) return currentSizeBytes

        val instantaneousThroughput = (chunkBytes * 1000.0) / elapsedMs.toDouble()
        smoothedThroughputBps = if (smoothedThroughputBps == 0.0) {
            instantaneousThroughput
        } else {
            (smoothedThroughputBps * 0.6) + (instantaneousThroughput * 0.4)
        }

        // Aims for two seconds of data, e.g. 1,000,000 B/s gives 2,000,000 bytes, bounded to 256
        // KiB–4 MiB.
        val target = (smoothedThroughputBps * 2.0).toLong().coerceIn(256L * 1024L, 4L * 1024L * 1024L)
        // Limits each change to half or double the current size.
        val clamped = target.coerceIn(currentSizeBytes.toLong() / 2L, currentSizeBytes.toLong() * 2L)
        currentSizeBytes = clamped.toInt().coerceIn(256 * 1024, 4 * 1024 * 1024)
        return currentSizeBytes
    }
}
