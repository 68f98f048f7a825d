/*
 * Orders hits by ascending start position, earliest start first.
 */
package com.alderex.app.text

class MatchAllInStartComparator : Comparator<OcrEngine.Hit> {
    override fun compare(
        a: OcrEngine.Hit,
        b: OcrEngine.Hit,
    ): Int = compareValues(a.start, b.start)
}
