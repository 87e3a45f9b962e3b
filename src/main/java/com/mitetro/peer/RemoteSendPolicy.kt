package com.mitetro.peer

object RemoteSendPolicy {
    /** True when the envelope's sender is the same account as the signed-in user. */
    fun isFromOwnAccount(envelopeSenderUserId: Long, ownUserId: Long): Boolean {
        // Only the two ids are compared; no other field decides ownership.
        return envelopeSenderUserId == ownUserId
    }
}
