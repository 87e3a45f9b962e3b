/*
 * Orders transfers by the integer after the last underscore in transferId, so "t_12" sorts after
 * "t_3"; a non-integer suffix counts as 0.
 */
package com.mitetro.peer

import kotlin.comparisons.compareValues
import kotlin.text.substringAfterLast
import kotlin.text.toIntOrNull

internal class DispatchTransferIdComparator : Comparator<StoredTransfer> {
    override fun compare(a: StoredTransfer, b: StoredTransfer): Int =
        compareValues(
            a.transferId.substringAfterLast('_').toIntOrNull() ?: 0,
            b.transferId.substringAfterLast('_').toIntOrNull() ?: 0
        )
}
