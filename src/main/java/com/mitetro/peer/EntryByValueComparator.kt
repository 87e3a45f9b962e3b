/*
 * Orders map entries by value, ascending; keys are ignored, so equal values tie.
 */
package com.mitetro.peer

import java.util.Comparator

private class EntryByValueComparator : Comparator<Map.Entry<String, String>> {
    override fun compare(a: Map.Entry<String, String>, b: Map.Entry<String, String>): Int =
        compareValues(a.value, b.value)
}
