package com.alderex.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.alderex.app.text.OcrEngine

/** 从 Uri 解码图片,使用 OcrEngine 的默认尺寸参数。 */
internal fun loadBitmap(context: Context, uri: Uri): Bitmap? =
    OcrEngine.loadBitmap(context, uri)
