/*
 * Orders OCR boxes top to bottom by ascending centerY.
 */
package com.alderex.app.text

class OcrRowCenterYComparator : Comparator<OcrEngine.OcrBox> {
    override fun compare(
        a: OcrEngine.OcrBox,
        b: OcrEngine.OcrBox,
    ): Int = compareValues(a.centerY, b.centerY)
}
