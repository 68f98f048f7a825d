/*
 * Orders hits by start ascending; equal starts compare as zero.
 */
package com.alderex.app.text

class MatchAllStartComparator : Comparator<OcrEngine.Hit> {
    override fun compare(
        a: OcrEngine.Hit,
        b: OcrEngine.Hit,
    ): Int = compareValues(a.start, b.start)
}
