package com.alderex.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decode an image attachment for on-screen display, bounded to 2400 px; null on failure. */
internal suspend fun loadAttachmentImage(path: String): ImageBitmap? = try {
    decodeBounded(path, 2400)?.asImageBitmap()
} catch (t: Throwable) {
    null
}
