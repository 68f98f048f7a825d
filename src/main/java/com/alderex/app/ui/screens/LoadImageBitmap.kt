package com.alderex.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** 把药品图片取出为 ImageBitmap(loadMedImage 取不到时返回 null)。 */
internal fun loadImageBitmap(imagePath: MutableState<String>): ImageBitmap? =
    loadMedImage(imagePath.value)?.asImageBitmap()

/** 解码药品图片（路径为空或解码失败时返回 null）。 */
internal fun loadMedImage(path: String): Bitmap? =
    if (path.isBlank()) null else runCatching { decodeBounded(path, 1200) }.getOrNull()
