/*
 * Shows the health records of one main category, newest first, with an optional sub-category chip
 * filter and a free-text search, and renders each record as a swipeable card. CategoryDetailScreen
 * filters records from AppState in stages: first by main category with a sort, then by the chip,
 * then by the search text over the record's text fields and its metrics. The search text and chip
 * choice are kept with rememberSaveable. DetailRecordCard gets each record's metrics plus a count
 * of metric names across all metrics. Every open, trend, edit, delete and attachment action goes
 * back to the caller through a callback.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AppState
import com.alderex.app.data.Categories
import com.alderex.app.data.Clock
import com.alderex.app.data.HealthRecord
import com.alderex.app.data.MetricItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.compactDate
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.primaryDark
import com.alderex.app.ui.theme.softBlue

// ---------- 分类详情（无彩色点，仅显示该分类记录，最新在前，可搜索）----------
@Composable
fun CategoryDetailScreen(
    category: String, state: AppState,
    onBack: () -> Unit, onOpenRecord: (Long) -> Unit, onOpenTrend: (String) -> Unit,
    onOpenAttachment: (String) -> Unit,
    onEdit: (Long) -> Unit = {}, onDelete: (Long) -> Unit = {}
) {
    // Raw user text. It is trimmed and lowercased only when filtering, so the text field keeps
    // exactly what was typed.
    var query by rememberSaveable { mutableStateOf("") }
    var selectedSub by rememberSaveable { mutableStateOf("") }  // 二级分类筛选（""=全部）

    // 预先按 recordId 分组指标
    val metricsByRecord = remember(state.metrics) {
        // Map from recordId to that record's metrics, rebuilt only when state.metrics changes.
        // Both the search and each card read it, so each lookup is one map access instead of a
        // scan of all metrics.
        state.metrics.groupBy { it.recordId }
    }

    // 按锁定主分类筛选 + 最新在前
    val records = remember(state.records, category) {
        // Each stored category goes through normalizeMain before the comparison, so any stored
        // form that normalizes to this screen's category is included. Sorting descending by
        // Clock.sortKey puts the newest record first.
        state.records.filter { Categories.normalizeMain(it.category) == category }
            .sortedByDescending { Clock.sortKey(it.recordedAt) }
    }
    // Sub-categories in order of first appearance in the newest-first list. Blank ones are
    // dropped, so records without a sub-category can only be reached through the "all" chip.
    val subs = records.map { it.subCategory }.filter { it.isNotBlank() }.distinct()
    // The chip filter applies only while the chip row shows (more than one sub-category).
    val afterChip = if (selectedSub.isBlank() || subs.size <= 1) records else records.filter { it.subCategory == selectedSub }
    // Matching is a case-insensitive substring test. A query of only spaces counts as empty, so
    // the list is not filtered. For example, " HbA " becomes "hba" and matches a metric named
    // "HbA1c".
    val q = query.trim().lowercase()
    val filtered = if (q.isEmpty()) afterChip else afterChip.filter {
        // A record matches if its title, note or hospital contains the query, or if any of its
        // metrics has a name or value that does. The sub-category is not searched.
        it.title.lowercase().contains(q) || it.note.lowercase().contains(q) ||
            it.hospital.lowercase().contains(q) ||
            (metricsByRecord[it.id] ?: emptyList()).any { m ->
                m.name.lowercase().contains(q) || m.value.lowercase().contains(q)
            }
    }
    // 同名指标计数：出现多于一次的指标才显示趋势入口
    val nameCount = remember(state) {
        // Counts every metric in state, not only this category's. A name recorded once here and
        // once under another category still counts 2 and gets a trend entry. Recomputed whenever
        // the state object changes.
        state.metrics.groupingBy { it.name }.eachCount()
    }
    val recordMetricsMap = metricsByRecord

    Scaffold(topBar = { DetailTopBar(category, onBack) }, containerColor = bg) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(16.dp).padding(bottom = 0.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The total is the category's records before the chip and search filters.
                Text(L10n.t("共 ${records.size} 条"), fontSize = 12.sp, color = ink2)
            }
            // 二级分类筛选（仅当该分类下存在多个二级分类时显示）
            if (subs.size > 1) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    // The "all" chip is selected whenever selectedSub is blank, and tapping it
                    // clears the choice.
                    FilterChip(selected = selectedSub.isBlank(), onClick = { selectedSub = "" },
                        label = { Text(L10n.t("全部"), fontSize = 12.sp) })
                    // Tapping the chip that is already selected switches back to "all", so each
                    // chip toggles.
                    subs.forEach { sub ->
                        FilterChip(selected = selectedSub == sub,
                            onClick = { selectedSub = if (selectedSub == sub) "" else sub },
                            label = { Text(sub, fontSize = 12.sp) })
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            TextField(value = query, onValueChange = { query = it }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = { Text(L10n.t("搜索本分类记录"), fontSize = 13.sp) },
                leadingIcon = { Text("🔍") },
                shape = RoundedCornerShape(12.dp),
                colors = TextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                    disabledContainerColor = Color.White, focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent, cursorColor = primary))
            Spacer(Modifier.height(10.dp))
            // The message tells an empty category apart from filters that match nothing, and shows
            // the query as typed.
            if (filtered.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(top = 50.dp), contentAlignment = Alignment.Center) {
                    Text(
                        L10n.t(if (records.isEmpty()) "该分类暂无记录" else "没有匹配「$query」的记录"),
                        fontSize = 13.sp, color = ink2)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                    // 以记录 id 作为 key
                    items(filtered.size, key = { filtered[it].id }) { i ->
                        val r = filtered[i]
                        // A record with no metrics gets an empty list, so the card shows no metric
                        // info and no trend button.
                        val items = recordMetricsMap[r.id] ?: emptyList()
                        // Each lambda captures r.id or r.attachment for this item, so the card
                        // needs no knowledge of ids.
                        DetailRecordCard(r, items, nameCount,
                            { onOpenRecord(r.id) }, { name -> onOpenTrend(name) },
                            { onEdit(r.id) },
                            { onDelete(r.id) },
                            { onOpenAttachment(r.attachment) })
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
        }
    }
}

// 分类详情的记录行：SwipeableRow（编辑/删除 + 删除确认）包裹 SoftCard，点击进入详情
@Composable
private fun DetailRecordCard(
    r: HealthRecord, items: List<MetricItem>, nameCount: Map<String, Int>,
    onOpen: () -> Unit, onTrend: (String) -> Unit,
    onEdit: () -> Unit, onDelete: () -> Unit,
    onOpenAttachment: (String) -> Unit = {}
) {
    // Picks the first metric of this record whose name occurs more than once overall. For example,
    // with counts {血糖=3, 血压=1} and items [血压, 血糖], it picks 血糖. Only that one name gets a trend
    // button.
    val trendItem = items.firstOrNull { (nameCount[it.name] ?: 0) > 1 }
    com.alderex.app.ui.components.SwipeableRow(
        onClick = onOpen,
        onEdit = onEdit,
        onDelete = onDelete,
        title = L10n.t("删除这条记录？"),
        message = L10n.t("「${r.title}」及其指标会一并删除，附件副本同时清理，不可恢复。"),
    ) {
        SoftCard(padding = PaddingValues(horizontal = 14.dp, vertical = 11.dp)) {
            Column {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill=false lets a long title shrink to an ellipsis without
                    // pushing the date and source tag off the row.
                    Text(L10n.t(r.title), color = ink, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                    if (r.attachment.isNotBlank()) {
                        Spacer(Modifier.width(5.dp))
                        // This label has its own click handler, separate from the card's onOpen,
                        // so a tap on it opens the attachment rather than the record.
                        Text(L10n.t("📎 源文件"), color = primary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable { onOpenAttachment(r.attachment) })
                    }
                    Spacer(Modifier.width(6.dp))
                    Text(compactDate(r.recordedAt), color = primaryDark, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold)
                    // compactTime may return blank; then both the time and its spacer are left
                    // out.
                    val t = com.alderex.app.ui.components.compactTime(r.recordedAt)
                    if (t.isNotBlank()) {
                        Spacer(Modifier.width(4.dp))
                        Text(L10n.t(t), color = primaryDark, fontSize = 11.sp)
                    }
                    Spacer(Modifier.width(6.dp))
                    com.alderex.app.ui.components.SourceTag(r.source)
                }
                Spacer(Modifier.height(3.dp))
                // 备注 + 该指标趋势入口
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    val info = recordInfoLine(r.note, r.hospital, items, r.subCategory)
                    // When the info line is blank, the weighted spacer takes its place, which
                    // keeps the trend button at the right edge.
                    if (info.isNotBlank()) Text(info, color = ink2, fontSize = 11.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    else Spacer(Modifier.weight(1f))
                    if (trendItem != null) {
                        Spacer(Modifier.width(6.dp))
                        // The background is applied before clickable and the padding after it, so
                        // the whole tinted pill is the touch target. It passes the metric name to
                        // onTrend.
                        Box(Modifier.background(softBlue, RoundedCornerShape(8.dp))
                            .clickable { onTrend(trendItem.name) }.padding(horizontal = 6.dp, vertical = 2.dp)) {
                            Text("📈", fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
