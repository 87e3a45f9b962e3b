/*
 * Orders triples by their boolean third value in descending order, so true entries sort before
 * false ones.
 */
package com.mitetro.peer

object NearbyByThirdDescending : Comparator<Triple<*, *, Boolean>> {
    override fun compare(
        lhs: Triple<*, *, Boolean>,
        rhs: Triple<*, *, Boolean>,
    ): Int {
        return compareValues(rhs.third, lhs.third)
    }
}
