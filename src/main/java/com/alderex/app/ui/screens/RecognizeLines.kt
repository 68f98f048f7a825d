package com.alderex.app.ui.screens

import android.graphics.Bitmap

import com.alderex.app.text.OcrEngine

/** 用 OcrEngine.recognizeBest 识别文字行,识别完成后回收位图。 */
internal suspend fun recognizeLines(bmp: Bitmap): List<String> =
    OcrEngine.recognizeBest(bmp).also { bmp.recycle() }
