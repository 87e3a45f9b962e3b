/*
 * Holds one transfer's files and mutable progress, with a fresh random "tr_" id by default.
 */
package com.mitetro.peer

import java.util.UUID

data class TransferJob(
    val transferId: String = "tr_${UUID.randomUUID()}",
    val files: List<PeerFileMetadata>,
    var state: TransferState = TransferState.CREATED,
    var completedBytes: Long = 0,
    var error: String? = null
)
