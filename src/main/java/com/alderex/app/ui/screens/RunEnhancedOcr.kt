/*
 * Re-runs OCR on a saved original image and writes the parsed report into the screen's Compose
 * state. Decoding and recognition run on the IO dispatcher, then parsing and applyParsed; busy
 * stays true throughout and message reports the outcome.
 */
package com.alderex.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.alderex.app.i18n.L10n
import com.alderex.app.text.OcrEngine
import com.alderex.app.text.ParsedMetric

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 增强识别：解码已保存的原图并识别，重新解析后填回识别行与检查所见/结论。 */
internal suspend fun runEnhancedOcr(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    attachmentPath: String,
    rows: SnapshotStateList<ParsedMetric>,
    imagingKinds: Set<String>,
    category: MutableState<String>,
    subCategory: MutableState<String>,
    testName: MutableState<String>,
    hospital: MutableState<String>,
    testDate: MutableState<String>,
    examFindings: MutableState<String>,
    examConclusion: MutableState<String>,
    rawText: MutableState<String>,
    enhanceTick: MutableIntState
) {
    // Marks the screen busy and clears the old message before any slow work starts.
    busy.value = true; message.value = ""
    val bitmap = withContext(Dispatchers.IO) { decodeBitmap(attachmentPath) }
    // On an unreadable file, busy is reset so the screen does not stay locked.
    if (bitmap == null) {
        busy.value = false
        message.value = L10n.t("无法读取原图，请重新选择。")
        return
    }
    // The bitmap is recycled inside this call, so it is not touched afterwards.
    val lines = withContext(Dispatchers.IO) { recognizeAndRecycle(bitmap) }
    val report = OcrEngine.parseLines(lines)
    applyParsed(rows, imagingKinds, category, subCategory, testName, hospital, testDate, examFindings, examConclusion, rawText, report)
    busy.value = false
    enhanceTick.intValue += 1
    message.value = when {
        // A report with no metrics but non-blank findings still counts as success; with three
        // metrics, the last branch reports a count of 3.
        report.metrics.isEmpty() && report.findings.isNotBlank() ->
            L10n.t("增强识别完成，已提取检查所见/结论文字，请核对。")
        report.metrics.isEmpty() ->
            L10n.t("增强后仍未匹配到指标，请对照原图手动录入。")
        else -> L10n.t("增强识别完成，共 " + report.metrics.size + " 项，请核对。")
    }
}
