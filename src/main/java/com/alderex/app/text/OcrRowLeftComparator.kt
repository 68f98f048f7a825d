/*
 * Orders OCR boxes left to right by ascending left coordinate.
 */
package com.alderex.app.text

class OcrRowLeftComparator : Comparator<OcrEngine.OcrBox> {
    override fun compare(
        a: OcrEngine.OcrBox,
        b: OcrEngine.OcrBox,
    ): Int = compareValues(a.left, b.left)
}
