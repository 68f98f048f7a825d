package com.alderex.app.ui.screens

import com.alderex.app.text.OcrEngine.pdfPageCount

/** Number of pages in the PDF at [path]. */
internal suspend fun countPdfPages(path: String): Int = pdfPageCount(path)
