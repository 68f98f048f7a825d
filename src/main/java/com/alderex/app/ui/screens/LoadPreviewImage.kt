package com.alderex.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Yields null whenever loadPreview does, so callers need only one null check.
 */
internal fun loadPreviewImage(attachmentPath: String?): ImageBitmap? =
    loadPreview(attachmentPath)?.asImageBitmap()
