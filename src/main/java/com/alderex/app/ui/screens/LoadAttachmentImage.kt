package com.alderex.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decode an image attachment for on-screen display, bounded to 2400 px; null on failure. */
internal suspend fun loadAttachmentImage(path: String): ImageBitmap? = try {
    decodeBounded(path, 2400)?.asImageBitmap()
} catch (t: Throwable) {
    null
}

/** Decode [path] with a power-of-two sample so that its longer side stays near [maxPx]; null on failure. */
internal fun decodeBounded(path: String, maxPx: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
    return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
}
