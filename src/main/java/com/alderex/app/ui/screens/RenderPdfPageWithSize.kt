package com.alderex.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Render page bitmap + its aspect (h/w) together; null on failure. */
internal suspend fun renderPdfPageWithSize(path: String, index: Int): Pair<ImageBitmap, Float>? =
    try {
        // Width floored at 1 so a zero-width bitmap gives a finite aspect instead of Infinity or
        // NaN.
        renderPdfPage(path, index, 1700)?.let { bmp ->
            bmp.asImageBitmap() to (bmp.height.toFloat() / bmp.width.coerceAtLeast(1))
        }
    } catch (t: Throwable) {
        null
    }
