/*
 * Orders hits by len descending, so longer hits come first.
 */
package com.alderex.app.text

class MatchAllLengthComparator : Comparator<OcrEngine.Hit> {
    override fun compare(
        a: OcrEngine.Hit,
        b: OcrEngine.Hit,
    ): Int = compareValues(b.len, a.len)
}
