package com.mitetro.peer

// Orders stored transfers by the number after the last '_' in their id; ids without one sort as 0.
internal class IncomingTransferComparator : Comparator<StoredTransfer> {
    override fun compare(o1: StoredTransfer, o2: StoredTransfer): Int {
        // An id such as "a_12" yields 12. A non-numeric suffix or one beyond Int range also sorts
        // as 0.
        val left = (o1.transferId.substringAfterLast("_").toIntOrNull() ?: 0)
        val right = (o2.transferId.substringAfterLast("_").toIntOrNull() ?: 0)
        return left.compareTo(right)
    }
}
