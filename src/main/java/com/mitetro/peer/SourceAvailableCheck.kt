/*
 * Reports, via the activity, whether a stored transfer's source files are still readable.
 */
package com.mitetro.peer

class SourceAvailableCheck(
    private val activity: MainActivity, private val transfer: StoredTransfer
) {
    suspend operator fun invoke(): Boolean =
        activity.hasReadableSourceFiles(transfer)
}
