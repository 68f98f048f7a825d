/*
 * Recognizes a bitmap's text lines with OcrEngine.recognizeBest, then recycles it, so callers must
 * not reuse the bitmap.
 */
package com.alderex.app.ui.screens

import android.graphics.Bitmap

import com.alderex.app.text.OcrEngine

internal suspend fun recognizeAndRecycle(bitmap: Bitmap): List<String> {
    val lines = OcrEngine.recognizeBest(bitmap, true)
    bitmap.recycle()
    return lines
}
