package com.alderex.app.ui.screens

import android.content.Context
import android.net.Uri
import com.alderex.app.text.OcrEngine
import com.alderex.app.text.OcrEngine.pdfPageCount

/** Number of pages in the PDF at [path]. */
internal suspend fun countPdfPages(path: String): Int = pdfPageCount(path)

/** 逐页渲染 PDF 并识别，识别出的文字行追加到 allLines，返回 renderPdfEach 给出的页数。 */
internal suspend fun countPdfPages(
    context: Context,
    uri: Uri,
    allLines: ArrayList<String>
): Int = OcrEngine.renderPdfEach(context, uri, 6) { bitmap ->
    collectPageLines(bitmap, allLines)
}
