/*
 * Sorts pairs by Int second value descending, so 5 precedes 2.
 */
package com.alderex.app.text

class CandidateGapComparator : Comparator<Pair<*, Int>> {
    override fun compare(
        a: Pair<*, Int>,
        b: Pair<*, Int>,
    ): Int = compareValues(b.second, a.second)
}
