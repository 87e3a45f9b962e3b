/*
 * Sorts transfers numerically by the integer after the last underscore, e.g. "x_2" before "x_10";
 * IDs whose suffix isn't an integer sort as 0.
 */
package com.mitetro.peer

import kotlin.comparisons.compareValues
import kotlin.text.substringAfterLast
import kotlin.text.toIntOrNull

internal class IncomingResumeComparator : Comparator<StoredTransfer> {
    override fun compare(a: StoredTransfer, b: StoredTransfer): Int =
        compareValues(
            a.transferId.substringAfterLast("_").toIntOrNull() ?: 0,
            b.transferId.substringAfterLast("_").toIntOrNull() ?: 0
        )
}
