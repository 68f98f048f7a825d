/*
 * Wraps another hit comparator and breaks its ties by ascending start position.
 */
package com.alderex.app.text

class MatchAllThenStartComparator(
    private val c: Comparator<OcrEngine.Hit>,
) : Comparator<OcrEngine.Hit> {
    override fun compare(
        a: OcrEngine.Hit,
        b: OcrEngine.Hit,
    ): Int {
        val c0 = c.compare(a, b)
        // Only ties from c fall through to start.
        if (c0 != 0) return c0
        return compareValues(a.start, b.start)
    }
}
