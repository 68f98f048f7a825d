package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.text.MetricItem
import com.alderex.app.text.ParsedMetric
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun onImportClick(
    scope: CoroutineScope,
    pasteText: MutableState<String>, document: MutableState<String>, sourceFileName: MutableState<String>,
    parsed: SnapshotStateList<ParsedMetric>, picked: Set<String>,
    note: MutableState<String>, aiBaseUrl: MutableState<String>, aiKey: MutableState<String>, aiModel: MutableState<String>,
    importing: MutableState<Boolean>, useAi: MutableState<Boolean>, ocrOffset: MutableState<Int>, statusText: MutableState<String>,
    ocrProgress: MutableIntState,
) {
    // The text is captured before the coroutine starts.
    val src = pasteText.value
    // The other inputs are passed as state holders, so importFromText reads their values when it
    // runs, not at click time.
    scope.launch {
        importFromText(document, sourceFileName, src, parsed, picked, note, aiBaseUrl, aiKey, aiModel, importing, useAi, ocrOffset, statusText, ocrProgress)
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
        // Whitespace-only text counts as empty and shows the placeholder.
        val displayText = if (text.isBlank()) L10n.t("（无文本）") else text
        Text(
            text = displayText,
            modifier = Modifier.fillMaxWidth(),
            color = ink2,
            fontSize = 11.sp,
        )
    }
}

fun confirmImport(
    parsed: SnapshotStateList<ParsedMetric>,
    onImport: (String, String, String, List<MetricItem>, String, String, String, String, String) -> Unit,
    summary: MutableState<String>, conclusion: MutableState<String>,
    title: MutableState<String>, category: MutableState<String>,
    org: MutableState<String>, pasteText: MutableState<String>,
    date: MutableState<String>, doctor: MutableState<String>,
    note: MutableState<String>,
) {
    // Rows with a blank name or value are dropped. If none survive, an empty metric list is still
    // imported.
    val valid = parsed.filter { it.name.isNotBlank() && it.value.isNotBlank() }
    val metrics = valid.map { it.toMetricItem() }
    val parts = mutableListOf<String>()
    // Summary and conclusion are added only when non-blank, joined by a newline. If both are
    // blank, the text passed on is empty.
    if (summary.value.isNotBlank()) parts.add(L10n.t("所见：" + summary.value.trim()))
    if (conclusion.value.isNotBlank()) parts.add(L10n.t("结论：" + conclusion.value.trim()))
    // The callback's parameters are positional: title, category, organisation, metrics, raw pasted
    // text, date, doctor, findings/conclusion text, note. Reordering the arguments silently swaps
    // fields.
    onImport(
        title.value.ifBlank { L10n.t("检查报告") },
        category.value,
        // Self-test entries carry no organisation.
        if (category.value == "自测") "" else org.value,
        metrics,
        pasteText.value,
        date.value,
        doctor.value,
        parts.joinToString("\n"),
        note.value.trim(),
    )
}

fun dismissImportPreview(importPreviewThumb: MutableState<Boolean>) { importPreviewThumb.value = false }

@Composable
fun ImportPreviewOverlay(selectedImageBitmap: State<ImageBitmap?>, importPreviewThumb: MutableState<Boolean>) {
    // The preview takes at most 85% of the available height.
    Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f).background(Color.Black, RoundedCornerShape(12.dp)).padding(6.dp)) {
        // The overlay must only be shown while a bitmap is selected; a null value throws here.
        val bm = selectedImageBitmap.value!!
        ZoomableImage(bm, Modifier.fillMaxSize())
        Box(modifier = Modifier.align(Alignment.TopEnd).clickable { closeZoomPreview(importPreviewThumb) }
            .background(Color(0x99000000), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 4.dp)) {
            Text("✕", color = Color.White, fontSize = 16.sp)
        }
        Text(L10n.t("双指缩放 · 双击放大"), color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp,
            modifier = Modifier.align(Alignment.BottomCenter).background(Color(0x99000000), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 3.dp))
    }
}

fun closeZoomPreview(importPreviewThumb: MutableState<Boolean>) { importPreviewThumb.value = false }
