package com.alderex.app.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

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

/** Render page [index] of the PDF at [path] onto a white bitmap [width] px wide. */
internal fun renderPdfPage(path: String, index: Int, width: Int): Bitmap? =
    ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            val page = renderer.openPage(index)
            val bmp = Bitmap.createBitmap(width, (width.toLong() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            bmp.eraseColor(Color.WHITE)
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            page.close()
            bmp
        }
    }
