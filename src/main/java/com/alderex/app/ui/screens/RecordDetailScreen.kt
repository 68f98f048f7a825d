/*
 * Shows one health record read-only and lets the user edit it. RecordDetailScreen lays out a
 * summary card, an attachment card whose thumbnail is loaded off the main thread, and one card per
 * metric; its top bar action calls onEdit. RecordEditScreen copies the record and its metrics into
 * local state keyed by record.id and lets the user add, change and remove metric rows as text. On
 * save it parses the ranges, recomputes each flag through Repository.computeFlag and hands
 * everything to onSave. Deleting goes through ConfirmDialog before onDelete runs.
 */
package com.alderex.app.ui.screens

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.HealthRecord
import com.alderex.app.data.MetricItem
import com.alderex.app.data.Repository
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.CategorySelector
import com.alderex.app.ui.components.DateTimeField
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.FlagTag
import com.alderex.app.ui.components.LabeledField
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.SourceSelector
import com.alderex.app.ui.components.SourceTag
import com.alderex.app.ui.components.TagPill
import com.alderex.app.ui.components.flagColor
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---------- 记录详情 ----------
@Composable
fun RecordDetailScreen(
    record: HealthRecord,
    metrics: List<MetricItem>,
    onBack: () -> Unit,
    onOpenAttachment: (String) -> Unit,
    onEdit: () -> Unit = {},
) {
    // The check ignores case, so "scan.PDF" and "scan.pdf" both count as a PDF.
    val isPdf = record.attachment.lowercase().endsWith(".pdf")
    // Images get a small decoded thumbnail; a PDF shows its first page.
    val thumb by produceState<ImageBitmap?>(null, record.attachment) {
        // With no attachment the state stays null. The attachment card is not drawn in that case
        // anyway.
        if (record.attachment.isBlank()) return@produceState
        loadRecordThumbnail(isPdf, record)
        // For a PDF, page 0 is rendered on Dispatchers.IO and thumb takes first from the result. A
        // null result leaves thumb null, so the placeholder stays visible.
        if (isPdf) value = withContext(Dispatchers.IO) { renderPdfPageWithSize(record.attachment, 0)?.first }
    }

    // The top bar's save slot is reused as the edit action, so tapping "编辑" calls onEdit and
    // nothing is saved here.
    Scaffold(
        topBar = { DetailTopBar("记录详情", onBack, onSave = onEdit, saveText = L10n.t("编辑")) },
        containerColor = bg,
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SoftCard {
                Text(L10n.t(record.title), color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(record.recordedAt, color = ink2, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // When a subcategory exists the pill reads "category/subCategory", each part
                    // looked up separately. Otherwise it shows the category alone.
                    val tag = if (record.subCategory.isNotBlank()) "${L10n.t(record.category)}/${L10n.t(record.subCategory)}" else L10n.t(record.category)
                    TagPill(tag, primary, softBlue)
                    SourceTag(record.source)
                }
                // The hospital and note lines are drawn only when they have text, each with its
                // own spacer, so an empty field leaves no gap.
                if (record.hospital.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    DetailLine(L10n.t("医院"), record.hospital)
                }
                if (record.note.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    DetailLine(L10n.t("备注"), record.note)
                }
            }
            if (record.attachment.isNotBlank()) {
                SoftCard {
                    Text(L10n.t("📎 源文件"), color = ink2, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    val bm = thumb
                    // The file check runs on every composition. A path that is stored but missing
                    // on disk shows an error line and no clickable preview.
                    if (!File(record.attachment).exists()) {
                        Text(L10n.t("附件不存在"), color = bad, fontSize = 12.sp)
                    } else {
                        // The whole 160 dp box is the tap target and passes the stored path to
                        // onOpenAttachment. It shows a placeholder until thumb is loaded.
                        Box(
                            Modifier.fillMaxWidth().height(160.dp).background(bg, RoundedCornerShape(10.dp))
                                .clickable { onOpenAttachment(record.attachment) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The decoded bitmap is scaled with Fit, so it is never cropped.
                            // Without a bitmap, a PDF or image emoji stands in.
                            if (bm != null) Image(bm, L10n.t("原始图片附件"), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                            else Text(if (isPdf) "📄 PDF" else "🖼", fontSize = 24.sp)
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(L10n.t("点击打开"), color = primary, fontSize = 11.sp)
                    }
                }
            }
            // The header shows the metric count, so "指标（0 项）" appears above the empty-state text.
            SectionHeader("指标（${metrics.size} 项）")
            if (metrics.isEmpty()) {
                Text(L10n.t("本条记录没有结构化指标"), color = ink2, fontSize = 13.sp)
            } else {
                // Metrics are composed eagerly inside the scrolling Column rather than lazily, so
                // every card is built at once.
                metrics.forEach { m ->
                    SoftCard(padding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(L10n.t(m.name), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Text(refText(m), color = ink2, fontSize = 11.sp)
                            }
                            // The value and unit are drawn in the color that flagColor picks for
                            // the metric's flag, and FlagTag repeats the flag beside them.
                            Text("${m.value} ${m.unit}", color = flagColor(m.flag), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                            FlagTag(m.flag)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a label in a fixed 44 dp column with its value beside it, top-aligned so a multi-line note
 * stays level with its label. The value also goes through L10n.t.
 */
@Composable
private fun DetailLine(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(label, color = ink2, fontSize = 12.sp, modifier = Modifier.width(44.dp))
        Text(L10n.t(value), color = ink, fontSize = 13.sp)
    }
}

/**
 * Formats the reference range, using a dash for a missing bound. For example, refLow 3.5 and
 * refHigh null give "参考 3.5–—". Only when both bounds are null does it return the no-range text.
 */
private fun refText(m: MetricItem): String {
    val lo = m.refLow; val hi = m.refHigh
    if (lo == null && hi == null) return L10n.t("无参考区间")
    return L10n.t("参考 ${lo?.let(::fmtRef) ?: "—"}–${hi?.let(::fmtRef) ?: "—"}")
}

private fun fmtRef(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

// ---------- 编辑记录 ----------

/** One editable metric row; the range stays text while typing. */
private data class EditMetric(val name: String, val value: String, val unit: String, val low: String, val high: String)

/**
 * Edits a record and its metrics on local copies. Nothing reaches storage until the save button
 * calls onSave, or the confirmed dialog calls onDelete.
 */
@Composable
fun RecordEditScreen(
    record: HealthRecord,
    metrics: List<MetricItem>,
    onBack: () -> Unit,
    onSave: (title: String, category: String, subCategory: String, whenText: String, hospital: String, note: String, metrics: List<MetricItem>, source: String) -> Unit,
    onDelete: () -> Unit,
) {
    // Keying on record.id resets every field when a different record is passed in, but keeps the
    // user's edits across recompositions of the same record.
    var title by remember(record.id) { mutableStateOf(record.title) }
    var category by remember(record.id) { mutableStateOf(record.category) }
    var subCategory by remember(record.id) { mutableStateOf(record.subCategory) }
    var whenText by remember(record.id) { mutableStateOf(record.recordedAt) }
    var source by remember(record.id) { mutableStateOf(record.source) }
    var hospital by remember(record.id) { mutableStateOf(record.hospital) }
    var note by remember(record.id) { mutableStateOf(record.note) }
    // The rows are built once per record.id from metrics, turning the Double bounds into text
    // through fmtRef and missing bounds into "". A later change to metrics for the same id does
    // not reload them.
    val rows = remember(record.id) {
        mutableStateListOf<EditMetric>().apply {
            metrics.forEach { add(EditMetric(it.name, it.value, it.unit, it.refLow?.let(::fmtRef) ?: "", it.refHigh?.let(::fmtRef) ?: "")) }
        }
    }
    var confirmDelete by remember { mutableStateOf(false) }

    Scaffold(topBar = { DetailTopBar("编辑记录", onBack) }, containerColor = bg) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            LabeledField("记录标题", title, { title = it })
            CategorySelector(category, subCategory, { category = it }, { subCategory = it })
            DateTimeField("记录时间", whenText, { whenText = it })
            SourceSelector(source, { source = it })
            LabeledField("医院名称", hospital, { hospital = it })
            LabeledField("备注", note, { note = it }, singleLine = false)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                SectionHeader("指标（可增删改）")
                // Adds an all-blank row. If it is left blank, the save filter drops it.
                TextButton(onClick = { rows.add(EditMetric("", "", "", "", "")) }, content = addMetricContent)
            }
            if (rows.isEmpty()) Text(L10n.t("暂无指标，可点右上「添加」补录"), color = ink2, fontSize = 12.sp)
            rows.forEachIndexed { i, m ->
                SoftCard(padding = PaddingValues(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each edit replaces the whole element with a copy, which is what makes
                        // the snapshot list notice the change and recompose that row.
                        LabeledField("名称", m.name, { rows[i] = m.copy(name = it) }, Modifier.weight(1f))
                        // Removing by index shifts the later rows down, and their next edits use
                        // the new indexes because the list is re-iterated on recomposition.
                        IconButton(onClick = { rows.removeAt(i) }, content = deleteMetricIcon)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        LabeledField("数值", m.value, { rows[i] = m.copy(value = it) }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
                        LabeledField("单位", m.unit, { rows[i] = m.copy(unit = it) }, Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        LabeledField("参考下限", m.low, { rows[i] = m.copy(low = it) }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
                        LabeledField("参考上限", m.high, { rows[i] = m.copy(high = it) }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
                    }
                }
            }
            Text(L10n.t("留空的指标不会保存。"), color = ink2, fontSize = 11.sp)
            Button(
                onClick = {
                    // Flags are computed from the edited value and range, as for new records.
                    val items = rows.filter { it.name.isNotBlank() && it.value.isNotBlank() }.map {
                        // A bound that does not parse, such as "" or "abc", becomes null, so that
                        // side of the range is treated as open.
                        val lo = it.low.toDoubleOrNull(); val hi = it.high.toDoubleOrNull()
                        // A non-numeric value such as "阴性" gets the flag "正常" without any range
                        // check. A numeric value is flagged by Repository.computeFlag against the
                        // parsed bounds.
                        val flag = it.value.toDoubleOrNull()?.let { v -> Repository.computeFlag(v, lo, hi) } ?: "正常"
                        // Name, value and unit are trimmed. The value stays a String, while the
                        // bounds are stored as the parsed Doubles.
                        MetricItem(name = it.name.trim(), value = it.value.trim(), unit = it.unit.trim(), refLow = lo, refHigh = hi, flag = flag)
                    }
                    onSave(title.trim(), category, subCategory, whenText, hospital.trim(), note.trim(), items, source)
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary),
                content = saveChangesContent,
            )
            // Tapping delete only opens the confirmation. The record is kept until the dialog's
            // confirm button calls onDelete.
            Button(
                onClick = { confirmDelete = true },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = bad),
                content = deleteRecordContent,
            )
        }
    }

    // confirmDelete is not keyed on record.id, unlike the fields. Confirming clears the flag and
    // then calls onDelete.
    if (confirmDelete) {
        ConfirmDialog(
            title = L10n.t("删除这条记录？"),
            message = L10n.t("「${record.title}」及其指标会一并删除，附件副本同时清理，不可恢复。"),
            onDismiss = { confirmDelete = false },
            onConfirm = { confirmDelete = false; onDelete() },
        )
    }
}

/**
 * Each entry is built once and reused, so callers get the same lambda instance on every
 * recomposition and can skip when comparing it.
 */
private val addMetricContent: @Composable RowScope.() -> Unit = {
    // No description here because the Text beside the icon already labels it.
    Icon(Icons.Filled.Add, null, Modifier.size(16.dp), primary)
    Text(L10n.t("添加"), color = primary, fontSize = 12.sp)
}

/**
 * Used as the content of each metric row's IconButton. One instance serves every row, because the
 * row index is captured in onClick and not in the icon.
 */
private val deleteMetricIcon: @Composable () -> Unit = {
    // This icon stands alone, so unlike the Add icon it carries a description for
    // accessibility services.
    Icon(Icons.Filled.Delete, L10n.t("删除指标"), Modifier.size(17.dp), bad)
}

private val saveChangesContent: @Composable RowScope.() -> Unit = {
    Text(L10n.t("保存修改"), fontWeight = FontWeight.Bold)
}

private val deleteRecordContent: @Composable RowScope.() -> Unit = {
    Text(L10n.t("删除此记录"), fontWeight = FontWeight.Bold)
}
