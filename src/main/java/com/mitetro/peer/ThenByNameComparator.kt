/*
 * Wraps a comparator and breaks its ties by entry name, compared case-insensitively by lowercasing
 * with Locale.ROOT.
 */
package com.mitetro.peer

import java.util.Comparator
import java.util.Locale

private class ThenByNameComparator(private val thenBy: Comparator<CloudEntryWire>) :
    Comparator<CloudEntryWire> {
    override fun compare(a: CloudEntryWire, b: CloudEntryWire): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        // For example, "b" versus "A" compares "b" with "a", so "A" sorts first.
        return compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
    }
}
