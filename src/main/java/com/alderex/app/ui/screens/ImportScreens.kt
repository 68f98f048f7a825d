/*
 * Imports a medical report from the camera, the gallery or a PDF. ImportScreen keeps all form
 * state in remembered holders and opens the matching system picker once on entry. Each picker
 * result goes to runOcr, which copies the file into app storage, collects recognised text lines
 * and parses them with OcrEngine.parseLines. Every OcrResult then passes through handleOcrResult
 * into applyParsed, which fills the editable form; screenContent shows that form only after a
 * successful recognition. confirmImport turns the edited rows and fields into the positional
 * arguments of onSaved, and each picker launch from openPicker is paired with
 * AppLock.endExternalFlow in its result handler.
 */
package com.alderex.app.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import com.alderex.app.data.MetricItem
import com.alderex.app.i18n.L10n
import com.alderex.app.security.AppLock
import com.alderex.app.text.OcrEngine
import com.alderex.app.text.ParsedMetric
import com.alderex.app.text.ParsedReport
import com.alderex.app.ui.components.CategorySelector
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.FlagTag
import com.alderex.app.ui.components.LabeledField
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SourceSelector
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue
import java.io.File
import java.io.FileOutputStream
import kotlin.text.take
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry composable of the flow. It owns every state holder and passes the holders down by
 * reference, so the helpers below write straight into them. onSaved receives nine positional
 * values in the order confirmImport builds them.
 */
@Composable fun ImportScreen(source: String, onBack: () -> Unit, onSaved: (String, String, String, List<MetricItem>, String, String, String, String, String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Raised by openPicker before a launch and set from each OcrResult afterwards. While it is
    // true, the re-pick button is hidden and the enhanced-recognition and save buttons are
    // disabled.
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    // Mirrors the ok flag of the latest result through handleOcrResult. The form and the save
    // button are composed only while it is true.
    val done = remember { mutableStateOf(false) }
    // Absolute path of the copy made by copyToPrivate. It stays blank until a run copies a file,
    // and a later result with a blank path leaves the previous value in place.
    val attachmentPath = remember { mutableStateOf("") }
    val rawText = remember { mutableStateOf("") }
    val rawExpanded = remember { mutableStateOf(false) }
    // Only the "PDF" source starts with the first default title; every other source gets the
    // second.
    val title = remember { mutableStateOf(if (source == "PDF") L10n.t("体检报告") else L10n.t("报告识别")) }
    val hospital = remember { mutableStateOf("") }
    val recordSource = remember { mutableStateOf("医院") }
    // Starts as the lab category. applyParsed switches it to the imaging label for imaging
    // reports, and screenContent compares it against that label to decide whether to show the
    // findings fields.
    val category = remember { mutableStateOf("检验") }
    val subCategory = remember { mutableStateOf("") }
    val findings = remember { mutableStateOf("") }
    val conclusion = remember { mutableStateOf("") }
    val testTime = remember { mutableStateOf("") }
    // Handed only to runEnhancedOcr through screenContent.
    val enhanceTick = remember { mutableIntStateOf(0) }
    val showFullPreview = remember { mutableStateOf(false) }
    // The editable metric rows. applyParsed clears and refills them on each successful parse, and
    // the card callbacks replace or remove entries by index.
    val rows = remember { mutableStateListOf<ParsedMetric>() }
    // Decode the attachment preview on the IO dispatcher, reloading whenever the path changes
    val previewKey = attachmentPath.value
    // Yields null for a blank path, a missing file, or a file BitmapFactory cannot decode, such as
    // a copied PDF. As a result, the original-image card appears only for readable images.
    val previewBitmap = produceState<ImageBitmap?>(initialValue = null, previewKey) {
        value = withContext(Dispatchers.IO) {
            val path = attachmentPath.value
            if (path.isBlank()) null
            else {
                val f = File(path)
                if (!f.exists()) null
                else loadPreview(f.absolutePath)?.asImageBitmap()
            }
        }
    }
    // Parser kinds treated as imaging. runOcr repeats the same literal set when it picks its
    // status message, so the two must change together.
    val imagingKinds: Set<String> = setOf("CT", "B超", "MR", "X光", "心电图", "影像")

    // TakePicture reports only a success flag, so the URI handed to the camera is kept here and
    // read back by onCameraResult.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    // All three launchers are registered unconditionally during composition and are launched later
    // from openPicker or the re-pick button.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        onCameraResult(ctx, scope, cameraUri, busy, msg, rows, imagingKinds, category,
            subCategory, title, hospital, testTime, findings, conclusion,
            rawText, done, attachmentPath, ok)
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        onImagePicked(ctx, scope, busy, msg, rows, imagingKinds, category, subCategory,
            title, hospital, testTime, findings, conclusion, rawText, done,
            attachmentPath, uri)
    }
    val pickPdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onPdfPicked(ctx, scope, busy, msg, rows, imagingKinds, category, subCategory,
            title, hospital, testTime, findings, conclusion, rawText, done,
            attachmentPath, uri)
    }

    // Keyed on Unit, so it runs when ImportScreen enters composition. The guard skips the
    // automatic picker once a recognition has succeeded or rows already exist.
    LaunchedEffect(Unit) {
        if (!done.value && rows.isEmpty()) {
            openPicker(source, ctx, takePicture, pickImage, pickPdf, msg, cameraUri, busy)
        }
    }

    // screenContent receives the Scaffold's inner padding as its last argument.
    Scaffold(topBar = { ResultTopBar(source, onBack) }, containerColor = bg) { p ->
        screenContent(source, ctx, takePicture, pickImage, pickPdf, rows, scope, onSaved, busy, msg,
            previewBitmap, showFullPreview, attachmentPath, done, cameraUri, title, recordSource,
            hospital, testTime, category, subCategory, findings, conclusion, rawExpanded,
            imagingKinds, rawText, enhanceTick, p)
    }

    // The Dialog is composed only while a bitmap exists. ImportPreviewOverlay relies on this when
    // it dereferences the bitmap with !!.
    if (showFullPreview.value && previewBitmap.value != null) {
        Dialog(onDismissRequest = { showFullPreview.value = false }) { ImportPreviewOverlay(previewBitmap, showFullPreview) }
    }
}

// Scrolling body of the import screen: recognition progress and status, the original image and the
// re-pick button; once a recognition succeeded, the editable form, the metric rows, the raw text,
// enhanced re-recognition and the save button.
@Composable
private fun screenContent(
    source: String,
    ctx: Context,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickPdf: ManagedActivityResultLauncher<Array<String>, Uri?>,
    rows: SnapshotStateList<ParsedMetric>,
    scope: CoroutineScope,
    onSaved: (String, String, String, List<MetricItem>, String, String, String, String, String) -> Unit,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    previewBitmap: State<ImageBitmap?>,
    showFullPreview: MutableState<Boolean>,
    attachmentPath: MutableState<String>,
    done: MutableState<Boolean>,
    cameraUri: MutableState<Uri?>,
    title: MutableState<String>,
    recordSource: MutableState<String>,
    hospital: MutableState<String>,
    testTime: MutableState<String>,
    kind: MutableState<String>,
    subCategory: MutableState<String>,
    findings: MutableState<String>,
    conclusion: MutableState<String>,
    rawExpanded: MutableState<Boolean>,
    kinds: Set<String>,
    rawText: MutableState<String>,
    enhanceTick: MutableIntState,
    padding: PaddingValues,
) {
    // The Scaffold padding is applied outside the scroll container; the 16 dp padding is applied
    // inside it, so it scrolls with the content.
    Column(
        Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The spinner is shown for as long as busy is true, from the picker launch until a result
        // clears it.
        if (readFlag(busy)) OcrProgressRow(source)
        // Any non-blank message is shown, whether it is a hint, a count of metrics or an error.
        if (readNote(msg).isNotBlank()) OcrStatusLabel(msg)
        // This null check is what allows OriginalImageCard to use !! on the bitmap.
        if (readPreviewBitmap(previewBitmap) != null) OriginalImageCard(showFullPreview, previewBitmap, ctx, attachmentPath)
        // The button is hidden while busy, so it cannot start a second launch while a picker or a
        // recognition is running.
        if (!readFlag(busy)) {
            OutlinedButton({ onRepickClick(source, ctx, takePicture, pickImage, pickPdf, msg, cameraUri, busy) }, Modifier.fillMaxWidth()) {
                RepickButtonLabel(source)
            }
        }
        // Everything below appears only after a result with ok set. A later failing result hides
        // it again, while the field values stay in their holders.
        if (readOk(done)) {
            LabeledField(L10n.t("记录标题"), readTitle(title), { onTitleChange(title, it) })
            SourceSelector(recordSource.value, { onRecordSourceChange(recordSource, it) })
            LabeledField(L10n.t("医院名称"), readHospital(hospital), { onHospitalChange(hospital, it) }, placeholder = L10n.t("如：市人民医院"))
            LabeledField(
                L10n.t("检验时间"), readTestTime(testTime), { onTestTimeChange(testTime, it) },
                placeholder = L10n.t("如 2026-11-04 10:30，留空则记为录入时间"),
            )
            CategorySelector(readKindLabel(kind), readSubCategory(subCategory), { onKindLabelChange(kind, it) }, { onSubCategoryChange(subCategory, it) })
            // The findings fields show for the imaging category, or for any category once findings
            // or conclusion hold text, so text extracted from a lab report stays editable.
            if (readKindLabel(kind) == "影像检查" || readFindings(findings).isNotBlank() || readConclusion(conclusion).isNotBlank()) {
                FindingsFields(findings, conclusion)
            }
            ImportMetricsSection(rows, findings, conclusion, rawExpanded)
            if (rawExpanded.value) ImportSourceCard(rawText)
            // The enhanced pass re-reads the copied image, so a PDF has none.
            if (source != "PDF") {
                // Launched in the screen's coroutine scope. The attachment path is read when the
                // button is clicked, so the button always uses the latest copy.
                OutlinedButton(
                    { scope.launch { runEnhancedOcr(busy, msg, readAttachment(attachmentPath), rows, kinds, kind, subCategory, title, hospital, testTime, findings, conclusion, rawText, enhanceTick) } },
                    Modifier.fillMaxWidth(), enabled = !readFlag(busy), content = ImportScreenLabels.enhancedRecognitionLabel,
                )
            }
            // Disabled while busy, so the save cannot run in the middle of a recognition.
            Button(
                { confirmImport(rows, onSaved, findings, conclusion, title, recordSource, hospital, attachmentPath, kind, subCategory, testTime) },
                Modifier.fillMaxWidth(), enabled = !readFlag(busy), content = ImportScreenLabels.confirmArchiveLabel,
            )
        }
    }
}

/**
 * These one-line readers and setters only wrap .value or .intValue and add no logic.
 */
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

// Blank, or one of the default titles in raw or localized form: a user-typed title is never one.
private fun isDefaultTitle(title: MutableState<String>) = readTitle(title).isBlank() ||
    readTitle(title) == "体检报告" || readTitle(title) == L10n.t("体检报告") ||
    readTitle(title) == "报告识别" || readTitle(title) == L10n.t("报告识别")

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
    // Clearing the list first means an imaging result leaves it empty, even if an earlier
    // recognition had filled it.
    metrics.clear()
    // Example: kind "检验" keeps all metrics, sets the lab label and asks OcrEngine for a
    // sub-category based on the raw text.
    if (parsed.kind == "检验") {
        metrics.addAll(parsed.metrics)
        setKindLabel(kindLabel, "检验")
        setSubCategory(subCategory, OcrEngine.suggestSubCategory("检验", parsed.rawText))
    } else if (parsed.kind in kinds) {
        setKindLabel(kindLabel, "影像检查")
        setSubCategory(subCategory, if (parsed.kind != "影像") parsed.kind else "")
        if (isDefaultTitle(title)) {
            setTitle(title, L10n.t(if (parsed.kind == "影像") "影像检查报告" else "${parsed.kind}检查报告"))
        }
    } else {
        // Any other kind keeps its metrics. With no metrics but some findings or conclusion text,
        // it is filed as imaging with a blank sub-category; otherwise the category keeps its
        // current value.
        metrics.addAll(parsed.metrics)
        if (parsed.metrics.isEmpty() && (parsed.findings.isNotBlank() || parsed.conclusion.isNotBlank())) {
            setKindLabel(kindLabel, "影像检查")
            setSubCategory(subCategory, "")
        }
    }
    // A recognised lab title (e.g. 血常规) likewise replaces only a blank or default title.
    if (parsed.kind !in kinds && parsed.title.isNotBlank() && isDefaultTitle(title)) {
        setTitle(title, parsed.title)
    }
    // Hospital and test time only fill blank fields, so values the user typed survive an enhanced
    // re-recognition.
    if (parsed.hospital.isNotBlank() && readHospital(hospital).isBlank()) {
        setHospital(hospital, parsed.hospital)
    }
    if (parsed.testTime.isNotBlank() && readTestTime(testTime).isBlank()) {
        setTestTime(testTime, parsed.testTime)
    }
    // Findings, conclusion and raw text are always overwritten, even by blank values from the new
    // parse.
    setFindings(findings, parsed.findings)
    setConclusion(conclusion, parsed.conclusion)
    setRawText(rawText, parsed.rawText)
}
/**
 * Copies one OcrResult into the screen state. runOcr calls it at least twice per run: once before
 * any work starts, and once with the outcome.
 */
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
    // Busy and message are taken from every result. Parsed data is applied only when the result is
    // ok and carries a report.
    setBusy(busy, result.busy)
    setMessage(message, result.message)
    if (result.ok && result.parsed != null) {
        applyParsed(metrics, kinds, kindLabel, subCategory, title, hospital, testTime, findings, conclusion, rawText, result.parsed)
    }
    // Set on every call, so a failed run after an earlier success hides the form again.
    setOk(ok, result.ok)
    // A blank attachment, such as one from a failed copy, keeps the previous path.
    if (result.attachment.isNotBlank()) {
        setAttachment(attachment, result.attachment)
    }
}
private fun readUri(state: MutableState<Uri?>) = state.value
/**
 * Handles the TakePicture result. saved is false when the capture was cancelled or did not
 * complete.
 */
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
    // Pairs with beginExternalFlow in openPicker and runs on both the success path and the cancel
    // path.
    AppLock.endExternalFlow()
    val uri = readUri(imageUri)
    // The URI is the one openPicker stored before launching, not a value supplied by the callback.
    if (saved && uri != null) {
        runOcr(context, scope, listOf(uri), false) { result ->
            handleOcrResult(busy, message, metrics, kinds, kindLabel, subCategory, title, hospital, testTime, findings, conclusion, rawText, ok, attachment, result)
        }
    } else {
        // Clears the busy flag that openPicker raised and leaves a retry hint; the form state is
        // untouched.
        setBusy(busy, false)
        setMessage(message, L10n.t("已取消拍照，可点下方按钮重试。"))
    }
}
/**
 * Handles the gallery result; a null uri means the user picked nothing.
 */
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
/**
 * Same flow as onImagePicked, except that runOcr is told to treat the file as a PDF.
 */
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
        runOcr(context, scope, listOf(uri), true) { result ->
            handleOcrResult(busy, message, metrics, kinds, kindLabel, subCategory, title, hospital, testTime, findings, conclusion, rawText, ok, attachment, result)
        }
    } else {
        setBusy(busy, false)
        setMessage(message, L10n.t("未选择 PDF。"))
    }
}
/**
 * Clears the status, starts an external flow and launches the picker that matches source. "拍照"
 * opens the camera, "相册" opens the photo picker, and every other value opens the PDF document
 * picker.
 */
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
    AppLock.beginExternalFlow()
    when (source) {
        "拍照" -> {
            // If no URI can be created, no activity starts, so the flow is ended right here and
            // busy stays as it was.
            val uri = newImageUri(context)
            if (uri == null) {
                AppLock.endExternalFlow()
                setMessage(message, L10n.t("无法创建临时图片文件"))
            } else {
                // Stored before the launch, because onCameraResult reads the URI back from this
                // holder.
                setCameraUri(imageUri, uri)
                setBusy(busy, true)
                cameraLauncher.launch(uri)
            }
        }
        "相册" -> {
            setBusy(busy, true)
            // Restricts the photo picker to images only.
            galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        else -> {
            setBusy(busy, true)
            // OpenDocument is filtered to the PDF MIME type.
            pdfLauncher.launch(arrayOf("application/pdf"))
        }
    }
}
/**
 * The icon from iconOf, the source and a fixed suffix are joined and passed through L10n.t as a
 * single string.
 */
@Composable
private fun ResultTopBar(source: String, onBack: () -> Unit) = DetailTopBar(
    L10n.t(iconOf(source) + " " + source + " · 识别结果"),
    onBack,
)

// Screen-level helpers for the import flow: the
// OCR progress row, the status label, and the original-image card with its
// open-in-viewer action.

@Composable
private fun OcrProgressRow(sourceKind: String) {
    // The wording changes for the "PDF" source to describe page-by-page rendering.
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = primary, strokeWidth = 2.dp)
        Text(
            if (sourceKind == "PDF") L10n.t("正在渲染 PDF 页面并逐页识别…") else L10n.t("正在识别图片文字…"),
            modifier = Modifier.padding(start = 12.dp),
            color = ink,
            fontSize = 13.sp
        )
    }
}

@Composable
private fun OcrStatusLabel(status: MutableState<String>) {
    // Shows the current status text in the secondary ink colour.
    Text(status.value, color = ink2, fontSize = 12.sp)
}

@Composable
private fun OriginalImageCard(
    previewOpen: MutableState<Boolean>,
    previewBitmap: State<ImageBitmap?>,
    context: Context,
    sourcePath: MutableState<String>
) {
    // Tapping the thumbnail sets the flag that makes ImportScreen open the full-screen Dialog.
    Box(
        Modifier
            .fillMaxWidth()
            .height(150.dp)
            .background(softBlue, RoundedCornerShape(10.dp))
            .clickable { previewOpen.value = true },
        contentAlignment = Alignment.TopStart
    ) {
        // The !! depends on screenContent composing this card only when the bitmap is non-null.
        Image(
            previewBitmap.value!!,
            contentDescription = L10n.t("原始图片"),
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        // Hint badge drawn over the bottom-end corner of the thumbnail.
        Text(
            L10n.t("点击看大图对照"),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(6.dp)
                .background(Color(0x99000000), RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 10.sp
        )
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, end = 4.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        // Opens the copied attachment in an external viewer through the app's FileProvider
        // authority, granting the viewer read access to the URI.
        TextButton({
            // Covers two throwing calls: getUriForFile throws when the file lies outside the
            // provider's configured paths, and startActivity throws when no activity can handle
            // the intent.
            runCatching {
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    File(sourcePath.value)
                )
                val view = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "image/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The flow begins just before the chooser starts, after the URI has been built.
                AppLock.beginExternalFlow()
                context.startActivity(Intent.createChooser(view, L10n.t("打开源图片")))
            }.onFailure {
                // On any failure, the flow is ended and a short toast explains that no app can
                // open the file.
                AppLock.endExternalFlow()
                Toast.makeText(
                    context,
                    L10n.t("没有可打开该文件的应用"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }) { Text(L10n.t("用系统查看器打开")) }
    }
}

// Click handler of the "re-pick" button: reopens the picker for the same kind of file.
private fun onRepickClick(
    kind: String,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    imageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    messageState: MutableState<String>,
    uriState: MutableState<Uri?>,
    busyState: MutableState<Boolean>,
) {
    // Passes the same kind and the same state holders through unchanged, so a new pick writes its
    // message, camera uri and busy flag into the slots the first pick used.
    openPicker(kind, context, cameraLauncher, imageLauncher, pdfLauncher, messageState, uriState, busyState)
}

@Composable
private fun RowScope.RepickButtonLabel(kind: String) {
    // The label suffix is " PDF" only for the PDF source; every other source gets the image
    // wording.
    Text(L10n.t("重新选择" + if (kind == "PDF") " PDF" else "图片"),
        fontWeight = FontWeight.Bold)
}

// Text-field change handlers.
private fun onTitleChange(state: MutableState<String>, it: String) {
    // This handler and the ones below forward field edits to the matching setter unchanged.
    setTitle(state, it)
}

private fun onRecordSourceChange(state: MutableState<String>, it: String) {
    setRecordSource(state, it)
}

private fun onHospitalChange(state: MutableState<String>, it: String) {
    setHospital(state, it)
}

private fun onTestTimeChange(state: MutableState<String>, it: String) {
    setTestTime(state, it)
}

private fun onKindLabelChange(state: MutableState<String>, it: String) {
    setKindLabel(state, it)
}

private fun onSubCategoryChange(state: MutableState<String>, it: String) {
    setSubCategory(state, it)
}

// Editable findings and conclusion of an imaging / exam report.
@Composable
private fun FindingsFields(findingsState: MutableState<String>, conclusionState: MutableState<String>) {
    // Header row first, then the two multi-line fields.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionHeader(L10n.t("检查所见 / 诊断结论"))
            Text(L10n.t("可修改"), color = ink2, fontSize = 11.sp)
        }
        // Multi-line, so a long findings text wraps instead of scrolling within one line.
        LabeledField(
            L10n.t("影像所见 / 检查所见"),
            readFindings(findingsState),
            { setFindings(findingsState, it) },
            singleLine = false,
            placeholder = L10n.t("如：胸廓对称，双肺纹理清晰…"),
        )
        LabeledField(
            L10n.t("诊断结论 / 意见"),
            readConclusion(conclusionState),
            { setConclusion(conclusionState, it) },
            singleLine = false,
            placeholder = L10n.t("如：双肺未见明显异常"),
        )
    }
}

// Metrics section of the import screen: the header row, the editable metric rows,
// the add button and the toggle for the raw recognised text.
@Composable
private fun ImportMetricsSection(
  metrics: SnapshotStateList<ParsedMetric>,
  findings: MutableState<String>,
  conclusion: MutableState<String>,
  rawExpanded: MutableState<Boolean>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The count comes from the live list, so it updates as rows are added or deleted.
      SectionHeader(L10n.t("识别到的指标（" + metrics.size + "）"))
      Text(L10n.t("可逐项修改"), color = ink2, fontSize = 11.sp)
    }
    if (metrics.isEmpty()) {
      // Both text fields blank means nothing was extracted; otherwise the report is descriptive text only.
      val emptyHint = if (findings.value.isBlank() && conclusion.value.isBlank())
        L10n.t("没有匹配到结构化指标。可以：① 点「增强重识别」，对灰暗/倾斜的照片再试一次；") +
        L10n.t("② 展开原文手动对照；③ 改用模板录入。")
      else L10n.t("本报告为文字类描述（已提取检查所见/结论），无需结构化指标。")
      Text(emptyHint, color = ink2, fontSize = 12.sp)
    }
    // Each card's change and delete lambdas are remembered per index, so they act on whatever row
    // currently sits at position i.
    metrics.forEachIndexed { i, m ->
      val change = remember(i) { { v: ParsedMetric -> metrics[i] = v } }
      val del: () -> Unit = remember(i) { { metrics.removeAt(i) } }
      MetricRow(m = m, onChange = change, onDelete = del)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      // A new row starts with a placeholder name and a blank value and unit. confirmImport drops
      // it unless a value is entered.
      val addNew: () -> Unit = remember {
        { metrics.add(ParsedMetric(L10n.t("新指标"), "", "", null, null)) }
      }
      TextButton(
        onClick = addNew,
        content = { Text("＋ 添加一条指标") },
      )
      Spacer(Modifier.weight(1f))
      // Flips rawExpanded, which screenContent reads to decide whether to show ImportSourceCard.
      val toggle = remember {
        { rawExpanded.value = !rawExpanded.value }
      }
      TextButton(onClick = toggle) {
        Text(
          L10n.t(if (rawExpanded.value) "收起原文" else "查看识别原文"),
          color = ink2,
          fontSize = 12.sp,
        )
      }
    }
  }
}

@Composable
fun ImportSourceCard(document: MutableState<String>) {
    Column(modifier = Modifier) {
        SectionHeader(L10n.t("识别原文"))
        Spacer(Modifier.height(6.dp))
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(line))
        Spacer(Modifier.height(6.dp))
        val text = document.value
        // Blank recognised text is replaced by a placeholder rather than an empty area.
        val displayText = if (text.isBlank()) L10n.t("（无文本）") else text
        Text(
            text = displayText,
            modifier = Modifier.fillMaxWidth(),
            color = ink2,
            fontSize = 11.sp,
        )
    }
}

/**
 * Builds the saved record from the form and hands it to onImport.
 */
fun confirmImport(
    parsed: SnapshotStateList<ParsedMetric>,
    onImport: (String, String, String, List<MetricItem>, String, String, String, String, String) -> Unit,
    findings: MutableState<String>, conclusion: MutableState<String>,
    title: MutableState<String>, source: MutableState<String>,
    hospital: MutableState<String>, attachment: MutableState<String>,
    category: MutableState<String>, subCategory: MutableState<String>,
    testTime: MutableState<String>,
) {
    // Keeps only rows with both a name and a value. For example, three rows where one has a blank
    // value produce two MetricItems.
    val valid = parsed.filter { it.name.isNotBlank() && it.value.isNotBlank() }
    val metrics = valid.map { it.toMetricItem() }
    val parts = mutableListOf<String>()
    // Findings and conclusion are added only when non-blank, joined by a newline. If both are
    // blank, the text passed on is empty.
    if (findings.value.isNotBlank()) parts.add(L10n.t("所见：" + findings.value.trim()))
    if (conclusion.value.isNotBlank()) parts.add(L10n.t("结论：" + conclusion.value.trim()))
    // The callback's parameters are positional: title, source, hospital, metrics, attachment path,
    // category, sub-category, findings/conclusion text, test time. Reordering the arguments silently
    // swaps fields.
    onImport(
        title.value.ifBlank { L10n.t("检查报告") },
        source.value,
        // Self-test entries carry no hospital.
        if (source.value == "自测") "" else hospital.value,
        metrics,
        attachment.value,
        category.value,
        subCategory.value,
        parts.joinToString("\n"),
        testTime.value.trim(),
    )
}

/**
 * Closes the full preview by clearing the same flag the Dialog checks.
 */
fun dismissImportPreview(showFullPreview: MutableState<Boolean>) { showFullPreview.value = false }

@Composable
fun ImportPreviewOverlay(selectedImageBitmap: State<ImageBitmap?>, showFullPreview: MutableState<Boolean>) {
    // The overlay takes 85% of the dialog height, on a black rounded background.
    Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f).background(Color.Black, RoundedCornerShape(12.dp)).padding(6.dp)) {
        // Safe to dereference because ImportScreen composes the Dialog only while the bitmap is
        // non-null.
        val bm = selectedImageBitmap.value!!
        ZoomableImage(bm, Modifier.fillMaxSize())
        // Close badge in the top-end corner; it clears the preview flag through closeZoomPreview.
        Box(modifier = Modifier.align(Alignment.TopEnd).clickable { closeZoomPreview(showFullPreview) }
            .background(Color(0x99000000), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 4.dp)) {
            Text("✕", color = Color.White, fontSize = 16.sp)
        }
        Text(L10n.t("双指缩放 · 双击放大"), color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp,
            modifier = Modifier.align(Alignment.BottomCenter).background(Color(0x99000000), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 3.dp))
    }
}

/**
 * Has the same effect as dismissImportPreview.
 */
fun closeZoomPreview(showFullPreview: MutableState<Boolean>) { showFullPreview.value = false }

// One parsed metric as an editable card: name, value, unit, reference range and source line.
@Composable private fun MetricRow(m: ParsedMetric, onChange: (ParsedMetric) -> Unit, onDelete: () -> Unit) {
    // Each card gets a light background, rounded corners and 10 dp inner padding.
    Column(
        Modifier.fillMaxWidth().background(Color(0xFFF8FAFD), RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.t(m.name), color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The flag tag appears only when at least one reference bound exists.
            if (m.low != null || m.high != null) FlagTag(m.flag)
            IconButton(onClick = onDelete, modifier = Modifier.size(26.dp)) {
                Icon(Icons.Default.Close, contentDescription = L10n.t("删除"), tint = ink2, modifier = Modifier.size(14.dp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) {
                // Each edit copies the whole row with one field changed, and onChange writes the
                // copy back into its list slot.
                LabeledField(
                    label = L10n.t("数值"), value = m.value,
                    onValueChange = { onChange(m.copy(value = it)) },
                    keyboardType = KeyboardType.Decimal,
                )
            }
            Box(Modifier.weight(1f)) {
                LabeledField(
                    label = L10n.t("单位"), value = m.unit,
                    onValueChange = { onChange(m.copy(unit = it)) },
                )
            }
        }
        // 参考范围：可在此手动输入
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) {
                LabeledField(
                    label = L10n.t("参考下限"), value = m.low?.let { fmtNum(it) } ?: "",
                    onValueChange = { s -> onChange(m.copy(low = s.replace(Regex("[^0-9.\\-]"), "").takeIf { it.isNotBlank() }?.toDoubleOrNull())) },
                    keyboardType = KeyboardType.Decimal,
                    supportingText = L10n.t("可留空"),
                )
            }
            Box(Modifier.weight(1f)) {
                LabeledField(
                    label = L10n.t("参考上限"), value = m.high?.let { fmtNum(it) } ?: "",
                    onValueChange = { s -> onChange(m.copy(high = s.replace(Regex("[^0-9.\\-]"), "").takeIf { it.isNotBlank() }?.toDoubleOrNull())) },
                    keyboardType = KeyboardType.Decimal,
                    supportingText = L10n.t("可留空"),
                )
            }
        }
        if (m.sourceLine.isNotBlank()) {
            // Only the first 60 characters of the source line are shown.
            Text(L10n.t("原文：" + m.sourceLine.take(60)), color = ink2, fontSize = 10.sp)
        }
    }
}

// Whole numbers are shown without a trailing ".0"
private fun fmtNum(v: Double): String {
    // Example: 5.0 gives "5" and 5.25 gives "5.25". A value beyond Long range saturates in toLong,
    // fails the comparison and falls back to the Double text.
    val l = v.toLong()
    return if (v == l.toDouble()) l.toString() else v.toString()
}

/**
 * Decodes a downscaled bitmap for the thumbnail and the zoom view; a blank path returns null.
 */
fun loadPreview(path: String): Bitmap? {
    if (path.isBlank()) return null
    return runCatching {
        var sample = 1
        // The first pass reads only the image dimensions without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // Doubles the sample size while halving once more would still leave at least 900 px.
        // Example: 4000 px wide gives 2 (2000 px), then 4 (1000 px), and stops because 8 would
        // leave 500 px. A width below 1800 px, or a failed bounds pass, keeps the sample at 1.
        while (bounds.outWidth / (sample * 2) >= 900) sample *= 2
        // Any exception during decoding yields null instead of propagating.
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()
}

/**
 * Copies each URI into private storage, recognises its text and reports back through onDone; every
 * exit path calls onDone once more after the initial call.
 */
private fun runOcr(ctx: Context, scope: CoroutineScope, uris: List<Uri>, isPdf: Boolean, onDone: (OcrResult) -> Unit) {
    // copyToPrivate runs on the dispatcher of the caller's scope, while page counting and bitmap
    // loading switch to IO.
    scope.launch {
        // This first report reaches handleOcrResult before any work begins.
        onDone(OcrResult(false, true, "", "", "", null))
        // Lines accumulate across all URIs, and imgPath ends up as the path of the last copy.
        val lines = ArrayList<String>()
        var imgPath = ""
        try {
            for (uri in uris) {
                if (isPdf) {
                    imgPath = copyToPrivate(ctx, uri, "pdf")
                    // Renders up to 6 pages and collects the recognized lines; 0 means the PDF could not be opened
                    val pageCount = withContext(Dispatchers.IO) { countPdfPages(ctx, uri, lines) }
                    if (pageCount == 0) { onDone(OcrResult(false, false, L10n.t("无法打开该 PDF：文件可能设置了「打开密码」（已加密）或已损坏。") + L10n.t("请先在文件管理 / 电脑端去掉密码后重新导入。"), "", imgPath, null)); return@launch }
                } else {
                    imgPath = copyToPrivate(ctx, uri, "jpg")
                    val bmp = withContext(Dispatchers.IO) {
                        loadBitmap(ctx, uri)
                    }
                    // An unreadable image stops the run with an error, but still passes the copied
                    // path so the attachment is kept.
                    if (bmp == null) { onDone(OcrResult(false, false, L10n.t("无法读取该图片"), "", imgPath, null)); return@launch }
                    lines += recognizeLines(bmp)
                }
            }
        } catch (e: Throwable) {
            // Any throwable ends the run with its message, together with whatever lines were
            // collected before it.
            onDone(OcrResult(false, false, L10n.t("识别失败：" + (e.message ?: "未知错误")), lines.joinToString("\n"), imgPath, null)); return@launch
        }
        val text = lines.joinToString("\n").trim()
        // If the trimmed text is empty, the run ends without calling the parser.
        if (text.isEmpty()) { onDone(OcrResult(false, false, L10n.t("没有识别到文字，请换一张更清晰的照片。"), "", imgPath, null)); return@launch }
        val report = OcrEngine.parseLines(lines)
        // The first matching case wins. An imaging kind with findings or conclusion text comes
        // first; then zero metrics; then one to three, where 3 gives the "only 3 matched" hint;
        // then four or more. An imaging kind without text falls through to the metric cases.
        val msg = when {
            report.kind in setOf("CT", "B超", "MR", "X光", "心电图", "影像") && (report.findings.isNotBlank() || report.conclusion.isNotBlank()) ->
                L10n.t("已识别为" + (if (report.kind == "影像") "文字类" else report.kind) + "报告，提取到所见/结论文字，请核对后保存。")
            report.metrics.isEmpty() -> L10n.t("识别到文字，但没有匹配到常见指标。可先看原文，或用「增强重识别」再试一次。")
            report.metrics.size < 4 -> L10n.t("只匹配到 ${report.metrics.size} 项，建议展开原文核对，必要时增强重识别。")
            else -> L10n.t("识别到 ${report.metrics.size} 项指标，请对照原图核对后保存。")
        }
        // This is the only path that marks the result as successful and carries the parsed report.
        onDone(OcrResult(true, false, msg, text, imgPath, report))
    }
}

/**
 * Target for TakePicture: a millisecond-stamped file under cache/capture. The file itself is not
 * created here. Returns null if any step throws, including getUriForFile.
 */
private fun newImageUri(ctx: Context): Uri? = runCatching {
    val dir = File(ctx.cacheDir, "capture").apply { mkdirs() }
    val file = File(dir, "cap_${System.currentTimeMillis()}.jpg")
    FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
}.getOrNull()

/** 复制文件到私有目录，返回绝对路径（同步）；出错时返回空串 */
private fun copyToPrivate(ctx: Context, uri: Uri, ext: String): String = runCatching {
    // Copies into files/attachments under a millisecond-stamped name; any exception yields an
    // empty string.
    val dir = File(ctx.filesDir, "attachments"); dir.mkdirs()
    val f = File(dir, "att_${System.currentTimeMillis()}.$ext")
    // If openInputStream returns null, nothing is copied, yet the path is still returned.
    ctx.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(f).use { input.copyTo(it) } }
    f.absolutePath
}.getOrDefault("")

/**
 * Any source other than "PDF" and "相册" gets the camera icon.
 */
private fun iconOf(source: String) = when (source) {
    "PDF" -> "📄"
    "相册" -> "🖼"
    else -> "📷"
}

/**
 * These one-line setters below write .value directly and add no logic.
 */
private fun setMessage(state: MutableState<String>, s: String) { state.value = s }
private fun setAttachment(state: MutableState<String>, s: String) { state.value = s }
private fun setRawText(state: MutableState<String>, s: String) { state.value = s }
private fun setTitle(state: MutableState<String>, s: String) { state.value = s }
private fun setHospital(state: MutableState<String>, s: String) { state.value = s }
private fun setRecordSource(state: MutableState<String>, s: String) { state.value = s }
private fun setKindLabel(state: MutableState<String>, s: String) { state.value = s }
private fun setSubCategory(state: MutableState<String>, s: String) { state.value = s }
private fun setFindings(state: MutableState<String>, s: String) { state.value = s }
private fun setConclusion(state: MutableState<String>, s: String) { state.value = s }
private fun setTestTime(state: MutableState<String>, s: String) { state.value = s }
/**
 * Writes the counter through intValue, the primitive int accessor of MutableIntState.
 */
private fun setEnhanceTick(state: MutableIntState, i: Int) { state.intValue = i }
/**
 * Returns the current preview bitmap, which is null until produceState has decoded a readable
 * image.
 */
private fun readPreviewBitmap(state: State<androidx.compose.ui.graphics.ImageBitmap?>): androidx.compose.ui.graphics.ImageBitmap? = state.value
/**
 * openPicker calls this before launching the camera.
 */
private fun setCameraUri(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }

