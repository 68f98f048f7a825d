package com.alderex.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alderex.app.i18n.L10n
import com.alderex.app.security.AppLock
import com.alderex.app.text.OcrEngine
import com.alderex.app.text.ParsedMetric
import com.alderex.app.text.ParsedReport
import com.alderex.app.ui.components.DetailTopBar
import kotlinx.coroutines.CoroutineScope

private fun readFlag(state: MutableState<Boolean>) = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readNote(state: MutableState<String>) = state.value
private fun readOk(state: MutableState<Boolean>) = state.value
private fun setOk(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAttachment(state: MutableState<String>) = state.value
private fun readRawText(state: MutableState<String>) = state.value
private fun readDone(state: MutableState<Boolean>) = state.value
private fun setDone(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readTitle(state: MutableState<String>) = state.value
private fun readHospital(state: MutableState<String>) = state.value
private fun readDoctor(state: MutableState<String>) = state.value
private fun readKindLabel(state: MutableState<String>) = state.value
private fun readSubCategory(state: MutableState<String>) = state.value
private fun readFindings(state: MutableState<String>) = state.value
private fun readConclusion(state: MutableState<String>) = state.value
private fun readTestTime(state: MutableState<String>) = state.value
private fun readCount(state: MutableIntState) = state.intValue
private fun readPending(state: MutableState<Boolean>) = state.value
private fun setPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Fills the form from a parsed report: lab reports keep their metrics, imaging kinds set category and title.
internal fun applyParsed(
    metrics: SnapshotStateList<ParsedMetric>,
    kinds: Set<String>,
    kindLabel: MutableState<String>,
    subCategory: MutableState<String>,
    title: MutableState<String>,
    hospital: MutableState<String>,
    testTime: MutableState<String>,
    findings: MutableState<String>,
    conclusion: MutableState<String>,
    rawText: MutableState<String>,
    parsed: ParsedReport,
) {
    // Cleared first so metrics from an earlier parse never mix with this one; imaging kinds end
    // with an empty list.
    metrics.clear()
    if (parsed.kind == "检验") {
        metrics.addAll(parsed.metrics)
        setKindLabel(kindLabel, "检验")
        setSubCategory(subCategory, OcrEngine.suggestSubCategory(L10n.t("检验"), parsed.rawText))
    } else if (parsed.kind in kinds) {
        setKindLabel(kindLabel, "影像检查")
        // The generic "影像" kind has no subcategory, so it maps to an empty string rather than
        // itself.
        setSubCategory(subCategory, if (parsed.kind != "影像") parsed.kind else "")
        // The title is replaced only while it is blank or still one of the default titles, in raw
        // or localized form; a user-typed title survives.
        if (readTitle(title).isBlank() ||
            readTitle(title) == "体检报告" || readTitle(title) == L10n.t("体检报告") ||
            readTitle(title) == "报告识别" || readTitle(title) == L10n.t("报告识别")
        ) {
            setTitle(title, L10n.t(if (parsed.kind == "影像") "影像检查报告" else "${parsed.kind}检查报告"))
        }
    } else {
        metrics.addAll(parsed.metrics)
        // No metrics but some findings or conclusion text means the report is treated as imaging,
        // with no subcategory.
        if (parsed.metrics.isEmpty() && (parsed.findings.isNotBlank() || parsed.conclusion.isNotBlank())) {
            setKindLabel(kindLabel, "影像检查")
            setSubCategory(subCategory, "")
        }
    }
    // Hospital and test time are filled only when empty, so values the user already entered are
    // kept.
    if (parsed.hospital.isNotBlank() && readHospital(hospital).isBlank()) {
        setHospital(hospital, parsed.hospital)
    }
    if (parsed.testTime.isNotBlank() && readTestTime(testTime).isBlank()) {
        setTestTime(testTime, parsed.testTime)
    }
    // Findings, conclusion and raw text are always overwritten, even with blanks from the new
    // parse.
    setFindings(findings, parsed.findings)
    setConclusion(conclusion, parsed.conclusion)
    setRawText(rawText, parsed.rawText)
}
private fun handleOcrResult(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    metrics: SnapshotStateList<ParsedMetric>,
    kinds: Set<String>,
    kindLabel: MutableState<String>,
    subCategory: MutableState<String>,
    title: MutableState<String>,
    hospital: MutableState<String>,
    testTime: MutableState<String>,
    findings: MutableState<String>,
    conclusion: MutableState<String>,
    rawText: MutableState<String>,
    ok: MutableState<Boolean>,
    attachment: MutableState<String>,
    result: OcrResult,
) {
    setBusy(busy, result.busy)
    setMessage(message, result.message)
    // The form is touched only on a successful parse; on failure the previous field values stay as
    // they were.
    if (result.ok && result.parsed != null) {
        applyParsed(metrics, kinds, kindLabel, subCategory, title, hospital, testTime, findings, conclusion, rawText, result.parsed)
    }
    // Set after applyParsed, so the form already holds the parsed values once ok becomes true.
    setOk(ok, result.ok)
    // A blank attachment from the result leaves the earlier attachment in place.
    if (result.attachment.isNotBlank()) {
        setAttachment(attachment, result.attachment)
    }
}
private fun readUri(state: MutableState<Uri?>) = state.value
private fun onCameraResult(
    context: Context,
    scope: CoroutineScope,
    imageUri: MutableState<Uri?>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    metrics: SnapshotStateList<ParsedMetric>,
    kinds: Set<String>,
    kindLabel: MutableState<String>,
    subCategory: MutableState<String>,
    title: MutableState<String>,
    hospital: MutableState<String>,
    testTime: MutableState<String>,
    findings: MutableState<String>,
    conclusion: MutableState<String>,
    rawText: MutableState<String>,
    ok: MutableState<Boolean>,
    attachment: MutableState<String>,
    saved: Boolean,
) {
    // Called first in both branches, so a cancelled capture also closes the flow opened in
    // openPicker.
    AppLock.endExternalFlow()
    // The camera contract only reports success as a Boolean, so the target URI is read back from
    // the state stored before launch.
    val uri = readUri(imageUri)
    if (saved && uri != null) {
        runOcr(context, scope, listOf(uri), false) { result ->
            handleOcrResult(busy, message, metrics, kinds, kindLabel, subCategory, title, hospital, testTime, findings, conclusion, rawText, ok, attachment, result)
        }
    } else {
        setBusy(busy, false)
        setMessage(message, L10n.t("已取消拍照，可点下方按钮重试。"))
    }
}
private fun onImagePicked(
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    metrics: SnapshotStateList<ParsedMetric>,
    kinds: Set<String>,
    kindLabel: MutableState<String>,
    subCategory: MutableState<String>,
    title: MutableState<String>,
    hospital: MutableState<String>,
    testTime: MutableState<String>,
    findings: MutableState<String>,
    conclusion: MutableState<String>,
    rawText: MutableState<String>,
    ok: MutableState<Boolean>,
    attachment: MutableState<String>,
    uri: Uri?,
) {
    AppLock.endExternalFlow()
    if (uri != null) {
        runOcr(context, scope, listOf(uri), false) { result ->
            handleOcrResult(busy, message, metrics, kinds, kindLabel, subCategory, title, hospital, testTime, findings, conclusion, rawText, ok, attachment, result)
        }
    } else {
        setBusy(busy, false)
        setMessage(message, L10n.t("未选择图片。"))
    }
}
private fun onPdfPicked(
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    metrics: SnapshotStateList<ParsedMetric>,
    kinds: Set<String>,
    kindLabel: MutableState<String>,
    subCategory: MutableState<String>,
    title: MutableState<String>,
    hospital: MutableState<String>,
    testTime: MutableState<String>,
    findings: MutableState<String>,
    conclusion: MutableState<String>,
    rawText: MutableState<String>,
    ok: MutableState<Boolean>,
    attachment: MutableState<String>,
    uri: Uri?,
) {
    AppLock.endExternalFlow()
    if (uri != null) {
        // The PDF path passes true where the image paths pass false.
        runOcr(context, scope, listOf(uri), true) { result ->
            handleOcrResult(busy, message, metrics, kinds, kindLabel, subCategory, title, hospital, testTime, findings, conclusion, rawText, ok, attachment, result)
        }
    } else {
        setBusy(busy, false)
        setMessage(message, L10n.t("未选择 PDF。"))
    }
}
private fun openPicker(
    source: String,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    message: MutableState<String>,
    imageUri: MutableState<Uri?>,
    busy: MutableState<Boolean>,
) {
    setMessage(message, "")
    // Pairs with the endExternalFlow call at the start of each result handler, so every path that
    // starts a launch must reach one of those handlers.
    AppLock.beginExternalFlow()
    when (source) {
        "拍照" -> {
            val uri = newImageUri(context)
            if (uri == null) {
                // No launcher runs when the temporary URI can't be created, so the external flow
                // is closed here instead.
                AppLock.endExternalFlow()
                setMessage(message, L10n.t("无法创建临时图片文件"))
            } else {
                setUri(imageUri, uri)
                // Busy is set before launch; each result handler clears it, either directly on
                // cancel or through the OCR result.
                setBusy(busy, true)
                cameraLauncher.launch(uri)
            }
        }
        "相册" -> {
            setBusy(busy, true)
            galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        else -> {
            setBusy(busy, true)
            pdfLauncher.launch(arrayOf("application/pdf"))
        }
    }
}
@Composable
private fun ResultTopBar(source: String, onBack: () -> Unit) = DetailTopBar(
    L10n.t(iconOf(source) + " " + source + " · 识别结果"),
    onBack,
)
