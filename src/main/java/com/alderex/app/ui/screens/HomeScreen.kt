/*
 * Renders the home screen as one lazy list: a header that opens a member-switch sheet, three
 * tappable counts with a trend entry, and a newest-first timeline of records whose main category
 * normalizes to "检验" or "影像检查". HomeScreen derives the timeline, the per-record metrics map and
 * the counts from AppState inside remember blocks keyed on the records or metrics list, so they
 * are rebuilt only when a new list instance arrives. Each card gets its metrics from that map, and
 * recordInfoLine with metricsSummary builds its one-line summary. The only local state is whether
 * the member sheet is open, and every user action is passed up through callbacks.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.alderex.app.data.Member
import com.alderex.app.data.MetricItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.MemberSwitchSheet
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.SourceTag
import com.alderex.app.ui.components.SwipeableRow
import com.alderex.app.ui.components.compactDate
import com.alderex.app.ui.components.compactTime
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.primaryDark
import com.alderex.app.ui.theme.softBlue

/**
 * Every callback except onOpenDoctor defaults to a no-op, so a caller must supply only that one.
 * Record and member actions pass Long ids, while category and metric actions pass plain string
 * keys.
 */
@Composable
fun HomeScreen(
    state: AppState,
    members: List<Member> = emptyList(),
    onOpenDoctor: () -> Unit,
    onRecordOpen: (Long) -> Unit = {},
    onSearch: () -> Unit = {},
    onSwitchMember: (Long) -> Unit = {},
    onAddMember: (String, String, Int, Int, Double, String, String) -> Unit = { _, _, _, _, _, _, _ -> },
    allowAdd: Boolean = true,
    onEditRecord: (Long) -> Unit = {},
    onDeleteRecord: (Long) -> Unit = {},
    onCategoryClick: (String) -> Unit = {},
    onMetricClick: (String) -> Unit = {},
    onOpenAttachment: (String) -> Unit = {},
) {
    // Set only by tapping the header and cleared only by the sheet's onDismiss. It is kept across
    // recompositions, and the sheet is drawn after the LazyColumn, outside it.
    var showMemberSheet by remember { mutableStateOf(false) }
    val records = state.records
    val metrics = state.metrics
    // Categories are normalized before comparing, so any stored variant that maps to one of the
    // two main categories is included. Sorting by Clock.sortKey of recordedAt in descending order
    // puts the newest record at index 0, which matches the "按时间倒序" label in the section title.
    val recordItems = remember(records) {
        records
            .filter {
                val category = Categories.normalizeMain(it.category)
                category == "检验" || category == "影像检查"
            }
            .sortedByDescending { Clock.sortKey(it.recordedAt) }
    }
    // A record with no metrics has no key here, so a lookup for it returns null rather than an
    // empty list.
    val metricMap = remember(metrics) { metrics.groupBy { it.recordId } }
    // Both counts scan all records with the same normalization as recordItems, so reportCount plus
    // imagingCount always equals recordItems.size; for example, 3 reports and 2 imaging records
    // give a 5-card timeline.
    val reportCount = remember(records) { records.count { Categories.normalizeMain(it.category) == "检验" } }
    val imagingCount = remember(records) { records.count { Categories.normalizeMain(it.category) == "影像检查" } }
    // A metric counts as abnormal only when its flag is non-blank and not "正常". For example, flags
    // "正常", "" and "偏高" give a count of 1, because a blank flag counts as unflagged.
    val abnormalCount = remember(metrics) { metrics.count { it.flag.isNotBlank() && it.flag != "正常" } }

    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg),
        contentPadding = PaddingValues(16.dp),
    ) {
        // ===== 头部：头像与问候（点击切换成员），右侧搜索与就医视图按钮 =====
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the avatar and greeting whatever width the two fixed buttons
                // leave. The whole area, avatar included, is the tap target that opens the member
                // sheet.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { showMemberSheet = true },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .background(softBlue, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // firstOrNull returns null for an empty name, so the avatar falls back to
                        // a full-width "？" instead of crashing.
                        Text(
                            L10n.t(state.member.name.firstOrNull()?.toString() ?: "？"),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = primary,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(L10n.t("👋 你好，${state.member.name}"), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = ink)
                        Text(L10n.t(Clock.today() + " · 点击切换成员"), fontSize = 12.sp, color = ink2)
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // ===== 搜索与就医视图按钮 =====
                    Box(
                        modifier = Modifier
                            .background(Color.White, RoundedCornerShape(20.dp))
                            .border(1.dp, line, RoundedCornerShape(20.dp))
                            .clickable { onSearch() }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(L10n.t("🔍 搜索"), color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Box(
                        modifier = Modifier
                            .background(primary, RoundedCornerShape(20.dp))
                            .clickable { onOpenDoctor() }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text(L10n.t("🩺 就医视图"), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        // ===== 三组统计数字与指标趋势入口 =====
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The three equal weights split the row width evenly. Each tap passes a category
                // key to onCategoryClick, and the abnormal count passes "检验" as well.
                MiniStat("🧪 $reportCount", L10n.t("检验报告"), Modifier.weight(1f), onClick = { onCategoryClick("检验") })
                MiniStat("🩻 $imagingCount", L10n.t("影像检查"), Modifier.weight(1f), onClick = { onCategoryClick("影像检查") })
                MiniStat("⚠️ $abnormalCount", L10n.t("异常指标"), Modifier.weight(1f), onClick = { onCategoryClick("检验") })
            }
            Spacer(Modifier.height(10.dp))
            // The whole row is clickable and passes the fixed key "weight" to onMetricClick. The
            // label is forced onto one line with an ellipsis so the "查看 →" text on the right keeps
            // its space.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .border(1.dp, line, RoundedCornerShape(12.dp))
                    .clickable { onMetricClick("weight") }
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    L10n.t("📈 指标趋势 · 血压 / 血糖 / 体重曲线"),
                    modifier = Modifier.weight(1f),
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                Spacer(Modifier.width(8.dp))
                Text(L10n.t("查看 →"), color = primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
        }

        // ===== 仅检验+影像 =====
        item(content = homeSectionTitle)
        // An empty result shows the hint as the only item after the title. Otherwise items are
        // keyed by record id, so ids must be unique within recordItems, since a lazy list rejects
        // duplicate keys. HomeRecordItem receives the whole list plus the index rather than a
        // single record.
        if (recordItems.isEmpty()) {
            item(content = emptyRecordsHint)
        } else {
            // key 用稳定 id
            items(recordItems.size, key = { recordItems[it].id }) { index ->
                HomeRecordItem(index, recordItems, metricMap, onRecordOpen, onEditRecord, onDeleteRecord, onOpenAttachment)
            }
        }
    }
    if (showMemberSheet) {
        MemberSwitchSheet(
            members = members,
            currentId = state.member.id,
            onDismiss = { showMemberSheet = false },
            onSwitch = onSwitchMember,
            onAddMember = onAddMember,
            allowAdd = allowAdd,
        )
    }
}

// ── HomeScreen：依赖 L10n 的区块头 / 空态文案 ──
/**
 * Item content for a lazy list; the L10n.t lookups run each time this item composes, not once
 * when the value is created.
 */
private val homeSectionTitle: @Composable LazyItemScope.() -> Unit = {
    Row(
      Modifier
        .fillMaxWidth()
        .padding(bottom = 10.dp),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      SectionHeader(L10n.t("检验 · 影像时间轴"))
      Text(L10n.t("按时间倒序"), fontSize = 12.sp, color = ink2)
    }
}

/**
 * Built the same way as homeSectionTitle, so its L10n.t lookup also runs at composition time.
 */
private val emptyRecordsHint: @Composable LazyItemScope.() -> Unit = {
    Text(
      L10n.t("还没有检验或影像检查记录，点右下角 ＋ 添加"),
      modifier = Modifier.padding(vertical = 40.dp),
      fontSize = 13.sp,
      color = ink2,
    )
}

/**
 * value already carries the emoji and the number, for example "🧪 3", and is still passed through
 * L10n.t like the label. The caller's modifier is applied first, so its weight takes effect before
 * the background, click and padding are added.
 */
@Composable
private fun MiniStat(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    Box(
        modifier = modifier
            .background(softBlue, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(L10n.t(value), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = ink)
            Text(L10n.t(label), fontSize = 10.sp, color = ink2)
        }
    }
}


/**
 * SwipeableRow takes the open, edit and delete callbacks plus the confirmation title and message,
 * and wraps the card. The card body is a header row (title, optional attachment link, date,
 * optional time, source tag) and an optional info line.
 */
@Composable
internal fun RecordCard(
    record: HealthRecord,
    list: List<MetricItem>,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onAttachment: (String) -> Unit = {},
) {
    SwipeableRow(
        onClick = onOpen,
        onDelete = onDelete,
        onEdit = onEdit,
        title = L10n.t("删除这条记录？"),
        message = L10n.t("「${record.title}」及其指标会一并删除，附件副本同时清理，不可恢复。"),
    ) {
    SoftCard(padding = PaddingValues(horizontal = 14.dp, vertical = 11.dp)) {
        Column {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // 左侧标题无比例权重，给右侧日期时间留出完整空间；超长用省略号
                Text(
                    L10n.t(record.title),
                    modifier = Modifier.weight(1f, fill = false),
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                // The attachment link appears only for a non-blank attachment, and a tap hands
                // that same string to onAttachment.
                if (record.attachment.isNotBlank()) {
                    Spacer(Modifier.width(5.dp))
                    Text(
                        L10n.t("📎 源文件"),
                        color = primary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { onAttachment(record.attachment) },
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text(compactDate(record.recordedAt), color = primaryDark, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // compactTime can return blank, and the spacer is added only together with a time,
                // so a date-only record has no stray gap.
                val t = compactTime(record.recordedAt)
                if (t.isNotBlank()) {
                    Spacer(Modifier.width(4.dp))
                    Text(L10n.t(t), color = primaryDark, fontSize = 11.sp)
                }
                Spacer(Modifier.width(6.dp))
                SourceTag(record.source)
            }
            Spacer(Modifier.height(3.dp))
            // list is this record's metrics; when the line comes out blank it is skipped, and the
            // card is just the header row.
            val info = recordInfoLine(record.note, record.hospital, list, record.subCategory)
            if (info.isNotBlank()) Text(info, color = ink2, fontSize = 11.sp, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        }
    }
    }
}

/**
 * Each of the first three metrics becomes its name up to the first space, then its value, then "!"
 * for any flag other than "正常", blank included. For example, a metric named "ALT 肝功" with value 45
 * and a blank flag gives "ALT 45!" before translation. With more than three metrics, " …" is
 * appended; an empty list returns "".
 */
fun metricsSummary(metrics: List<MetricItem>): String {
    if (metrics.isEmpty()) return ""
    val base = metrics.take(3).joinToString(" · ") {
        L10n.t(L10n.t(it.name.substringBefore(" ")) + " ${it.value}${if (it.flag == "正常") "" else "!"}")
    }
    return if (metrics.size > 3) "$base …" else base
}

/**
 * Parts are joined in a fixed order: bracketed sub-category, metrics summary, note, then hospital.
 * A null or blank part is dropped, so no separator is left dangling. For example, subCategory "
 * 血常规 ", no metrics, an empty note and hospital "H" give "[血常规] · H".
 */
fun recordInfoLine(note: String, hospital: String, metrics: List<MetricItem>, subCategory: String = ""): String {
    val sub = subCategory.trim().ifBlank { null }
    return listOf(sub?.let { "[$it]" }, metricsSummary(metrics), note.trim(), hospital.trim()).filter { it?.isNotBlank() == true }.joinToString(" · ")
}
