/*
 * Puts directories first: swapping the arguments makes true sort before false.
 */
package com.mitetro.peer

import java.util.Comparator

private class DirectoryFirstComparator : Comparator<CloudEntryWire> {
    override fun compare(a: CloudEntryWire, b: CloudEntryWire): Int = compareValues(b.is_directory, a.is_directory)
}
