package com.alderex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** 把药品图片取出为 ImageBitmap(loadMedImage 取不到时返回 null)。 */
internal fun loadImageBitmap(imagePath: MutableState<String>): ImageBitmap? =
    loadMedImage(imagePath.value)?.asImageBitmap()
