package com.alderex.app.ui.screens

/** Number of pages in the PDF at [path]. */
internal suspend fun countPdfPages(path: String): Int = pdfPageCount(path)
