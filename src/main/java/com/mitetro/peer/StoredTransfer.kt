/*
 * Holds one transfer's persisted record: endpoints, per-file metadata, progress, retry position
 * and speed statistics. Every field has a default, so an instance can be built with no arguments.
 */
package com.mitetro.peer

data class StoredTransfer(
    val transferId: String = "",
    val sourceUri: String = "",
    val destinationUri: String = "",
    val targetUserId: Long = 0,
    val targetDeviceId: String = "",
    val files: List<PeerFileMetadata> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val state: TransferState = TransferState.CREATED,
    val completedBytes: Long = 0,
    val error: String? = null,
    val sourceUris: List<String> = emptyList(), // Source URI for each file
    // Retry support
    val completedFileIndex: Int = 0,
    val retryCount: Int = 0,
    // Statistics
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    val totalDurationMs: Long = 0,
    val minSpeedBps: Long = 0,
    val maxSpeedBps: Long = 0,
    val avgSpeedBps: Long = 0,
    val isOutgoing: Boolean = false,
    val connectionType: String = "",
    val rootId: String = "",
    val comment: String? = null,
    // Personal Cloud metadata
    val personalCloud: PersonalCloudTag? = null,
    // Device that originated the transfer
    val initiatorDeviceId: String = "",
    val viaMultiEngine: Boolean = false,
) {
    /**
     * Falls back to the single sourceUri when index is outside sourceUris, negative indexes
     * included. With sourceUris empty, sourceUriFor(0) returns sourceUri; with two entries,
     * sourceUriFor(1) returns the second and sourceUriFor(2) returns sourceUri.
     */
    fun sourceUriFor(index: Int): String =
        if (index in sourceUris.indices) sourceUris[index] else sourceUri
}
