package com.alderex.app.ui.screens

import com.alderex.app.text.ParsedReport

/** OCR outcome: status flags, message, raw text, attachment and parsed report. */
internal class OcrResult(
    val ok: Boolean,
    val busy: Boolean,
    val message: String,
    val raw: String,
    val attachment: String,
    val parsed: ParsedReport?,
)
