package com.alderex.app.ui.screens

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.alderex.app.data.HealthRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the attachment thumbnail off the main thread; PDFs get no thumbnail. */
internal suspend fun ProduceStateScope<ImageBitmap?>.loadRecordThumbnail(
    isPdf: Boolean,
    record: HealthRecord,
) {
    // PDFs publish null at once and never switch to the IO dispatcher.
    value = if (isPdf) null else withContext(Dispatchers.IO) {
        // Any decode exception, or a null decode result, leaves the state null instead of
        // throwing.
        runCatching { decodeThumbnail(record.attachment, 240)?.asImageBitmap() }.getOrNull()
    }
}

/** Small preview decode of an image attachment. */
internal fun decodeThumbnail(path: String, maxPx: Int) = decodeBounded(path, maxPx)
