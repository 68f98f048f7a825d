package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.RecentDataTable
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.primary2
import java.time.LocalDate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MetricHubScreen(
    onLogOpen: () -> Unit,
    onPdf: () -> Unit,
) {
    val state = LocalAppState.current
    val vm: LogVM = viewModel()
    var indicator by remember { mutableStateOf("EO") }
    var mode by remember { mutableStateOf(true) } // true=曲线, false=日历

    // Keyed on both the indicator and state.version, so the list is read again when another chip
    // is picked or when the shared version changes. Without the version key, new entries would not
    // show until the indicator changed.
    val samples by remember(indicator, state.version) { derivedStateOf { vm.samplesOf(indicator, 180) } }
    val ind = find(indicator)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L10n.t("📈 指标概览"), fontSize = 16.sp, fontWeight = FontWeight.Bold) },
                actions = {
                    TextButton(onClick = onLogOpen) { Text(L10n.t("📚 日志")) }
                    TextButton(onClick = onPdf) { Text(L10n.t("📥 PDF")) }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.Top) {
            // 指标按钮：每行 3 列
            val rows = ALL_INDICATORS.chunked(3)
            for (row in rows) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // This ind shadows the selected indicator's ind, so inside the loop it is the
                    // chip's own indicator.
                    for (ind in row) {
                        IndicatorChip("${ind.emoji} ${ind.label}", ind.key == indicator, Modifier.weight(1f)) {
                            indicator = ind.key
                        }
                    }
                    // 末行不足 3 列：补空位保持按钮宽度一致
                    repeat(3 - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            Spacer(Modifier.height(6.dp))

            // 模式切换 Tab
            Row(
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).border(1.dp, line, RoundedCornerShape(12.dp)).padding(4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                ModeTab(L10n.t("📈 曲线"), mode, Modifier.weight(1f)) { mode = true }
                ModeTab(L10n.t("📅 日历"), !mode, Modifier.weight(1f)) { mode = false }
            }
            Spacer(Modifier.height(14.dp))

            if (samples.isEmpty()) {
                SoftCard { EmptyState("暂无数据", note = "💡 在首页点 📷 识别或手动录入") }
            } else {
                SummaryCard(samples, ind)
                Spacer(Modifier.height(12.dp))

                if (mode) {
                    // 曲线模式：趋势图 + 最近数据表
                    SoftCard { TrendChart(samples, ind) }
                    Spacer(Modifier.height(14.dp))
                    Text(L10n.t("最近 50 条数据"), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = ink)
                    Text(L10n.t("浅红底 = 该次测量有指标超出参考区间"), fontSize = 11.sp, color = ink2)
                    Spacer(Modifier.height(6.dp))
                    // The header count must match each row: two fixed columns, then three cells
                    // for "bp" or one otherwise. tableLabels and recentSampleRows have to change
                    // together.
                    RecentDataTable(
                        headers = listOf("日期", "时间") + tableLabels(ind),
                        rows = recentSampleRows(samples, ind),
                    )
                } else {
                    SoftCard { HeatmapCalendar(samples, ind) }
                }
            }
        }
    }
}

@Composable
private fun IndicatorChip(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // A 999dp corner radius is more than half of any button height, so the ends are fully round.
    Button(
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) primary else Color.White,
            contentColor = if (selected) Color.White else primary2,
        ),
        shape = RoundedCornerShape(999.dp),
        onClick = onClick,
    ) { Text(text, fontSize = 13.sp) }
}

@Composable
private fun ModeTab(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Only vertical padding is set, so the label gets the full half-width tab.
    Button(
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) primary else Color.Transparent,
            contentColor = if (selected) Color.White else primary2,
        ),
        shape = RoundedCornerShape(8.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 8.dp),
        onClick = onClick,
    ) { Text(text, fontSize = 13.sp) }
}

@Composable
private fun SummaryCard(samples: List<Sample>, ind: CoreIndicator) {
    // SummaryCard is only reached with a non-empty list. min() and max() throw on an empty list,
    // so the isEmpty check in MetricHubScreen must stay in front of this call.
    val vals = samples.map { ind.pull(it) }
    // The first entry is shown as the latest, so samples are expected newest first. take(50) in
    // recentSampleRows relies on the same order to mean "recent".
    val latest = vals.firstOrNull()
    val avg = vals.average()
    val mn = vals.min()
    val mx = vals.max()
    val s = ind.status(latest)
    SoftCard {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(2f)) {
                Text("${ind.emoji} ${ind.label}", fontSize = 12.sp, color = ink2)
                Spacer(Modifier.height(4.dp))
                Text(
                    if (latest == null) "-" else formatValue(latest),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = primary2,
                )
                // The unit is shown only when there is a latest value, so it never follows a bare
                // dash.
                if (latest != null) Text(ind.unit, fontSize = 12.sp, color = ink2)
                if (s != Status.NONE) {
                    Spacer(Modifier.height(2.dp))
                    StatusPill(s)
                }
            }
            Column(Modifier.weight(3f)) {
                // Non-finite results show as a dash instead of a number.
                SummaryRow("平均", if (avg.isNaN()) "-" else formatValue(avg), ink)
                SummaryRow("最低", if (mn.isInfinite()) "-" else formatValue(mn), Color(0xFF1976D2))
                SummaryRow("最高", if (mx.isInfinite()) "-" else formatValue(mx), Color(0xFFC62828))
                if (ind.refLow != null && ind.refHigh != null) {
                    SummaryRow("参考区间", "${formatValue(ind.refLow!!)} - ${formatValue(ind.refHigh!!)}", ink)
                }
            }
        }
    }
}

// 数据表中日期、时间之后的指标列标题
private fun tableLabels(ind: CoreIndicator): List<String> = when (ind.key) {
    "bp" -> listOf("收缩压", "舒张压", "脉率")
    "hrv" -> listOf("数值")
    else -> listOf(ind.label)
}

// 最近 50 条数据行（浅红底标志超出参考区间）
private fun recentSampleRows(samples: List<Sample>, ind: CoreIndicator): List<TableRow> =
    samples.take(50).map { s ->
        val raw = ind.pull(s)
        // A non-finite value is never flagged. Either bound alone can flag a row, unlike the
        // summary, which shows the range only when both bounds are set.
        val abnormal = raw.isFinite() && (
            (ind.refLow != null && raw < ind.refLow!!) || (ind.refHigh != null && raw > ind.refHigh!!)
        )
        val values = when (ind.key) {
            "bp" -> {
                // Blood pressure cells come from the display text, not the pulled number. "120/80"
                // gives "120", "80", "-", and segments past the third are dropped.
                val segs = s.displayText.split("/")
                listOf(
                    segs.getOrElse(0) { "-" },
                    segs.getOrElse(1) { "-" },
                    segs.getOrElse(2) { "-" },
                )
            }
            else -> listOf(formatValue(raw))
        }
        // s.date is an epoch day, printed in ISO yyyy-MM-dd form.
        TableRow(
            cells = listOf(LocalDate.ofEpochDay(s.date).toString(), s.time) + values,
            abnormal = abnormal,
        )
    }
