/*
 * Appends a page bitmap's recognized lines to allLines, ignoring recognition failures, then
 * recycles the bitmap.
 */
package com.alderex.app.ui.screens

import android.graphics.Bitmap

import com.alderex.app.text.OcrEngine

internal suspend fun collectPageLines(
    bitmap: Bitmap,
    allLines: ArrayList<String>
) {
    runCatching { allLines.addAll(OcrEngine.recognizeBest(bitmap)) }
    bitmap.recycle()
}
