/*
 * Returns true while PeerTransferControl doesn't report currentId as cancelled.
 */
package com.mitetro.peer

internal class OutgoingNotCancelledCheck(private val currentId: String) {
    suspend operator fun invoke(): Boolean = !PeerTransferControl.isCancelled(currentId)
}
