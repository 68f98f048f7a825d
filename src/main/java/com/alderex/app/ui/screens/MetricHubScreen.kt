/*
 * Lets the user pick one of six fixed health indicators and view its readings either as a zoomable
 * line chart with a recent-data table or as a month calendar. MetricHubScreen holds the selected
 * indicator key and the chart/calendar flag as remembered state. It rebuilds that indicator's
 * samples from the AppState records and metrics and hands everything to metricHubBody for layout.
 * Each Sample maps series labels to numbers, so every view looks values up by SeriesSpec.label and
 * uses the bad colour wherever inRef rejects a value. The chart maps epoch days through a shared
 * pan/zoom window, while the calendar groups samples by parsed date.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AppState
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.ChartWindowControls
import com.alderex.app.ui.components.ChartWindowState
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.RecentDataTable
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.TableCell
import com.alderex.app.ui.components.TableRow
import com.alderex.app.ui.components.chartWindowGestures
import com.alderex.app.ui.components.rememberChartWindow
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.ok
import com.alderex.app.ui.theme.okSoft
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue
import com.alderex.app.ui.theme.teal
import com.alderex.app.ui.theme.warn
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Lists the six indicators in display order. For each SeriesSpec, the label is the key into
 * Sample.values, the lambda is matched against metric names, and the optional trailing numbers are
 * the low and high reference bounds. Weight has no bounds, so every weight value counts as in
 * range. Blood pressure is the only indicator with two series, which changes the chart band, the
 * legend note and the table column order.
 */
private fun indicators() = listOf(
    CoreIndicator(
        "weight", "体重", "kg", "⚖️",
        listOf(SeriesSpec("体重", { it.contains("体重") }, primary)),
    ),
    CoreIndicator(
        "bp", "血压", "mmHg", "🩸",
        listOf(
            SeriesSpec("收缩压", { it.contains("收缩压") }, bad, 90.0, 139.0),
            SeriesSpec("舒张压", { it.contains("舒张压") }, primary, 60.0, 89.0),
        ),
    ),
    CoreIndicator(
        "hr", L10n.t("心率"), L10n.t("次/分"), "❤️",
        listOf(SeriesSpec("心率", { it.contains("心率") || it.contains("脉搏") }, teal, 60.0, 100.0)),
    ),
    CoreIndicator(
        "spo2", L10n.t("血氧"), "%", "🫁",
        listOf(SeriesSpec("血氧饱和度", { it.contains("血氧") || it.contains("SpO2", true) || it.contains("SPO2", true) }, primary, 95.0, 100.0)),
    ),
    CoreIndicator(
        "temp", L10n.t("体温"), "℃", "🌡️",
        listOf(SeriesSpec("体温", { it.contains("体温") || it.contains("腋温") || it.contains("口温") || it.contains("温度") }, warn, 36.0, 37.2)),
    ),
    CoreIndicator(
        "glucose", L10n.t("血糖"), "mmol/L", "🍬",
        listOf(SeriesSpec("血糖", { it.contains("血糖") }, bad, 3.9, 6.1)),
    ),
)

/**
 * Keeps only the text before the first space and turns slash or dot separators into dashes. It
 * then tries ISO parsing, and after that the unpadded year-month-day pattern for stamps whose
 * month or day has one digit. If both fail, the sample is dated today, so a malformed stamp shows
 * up on the current day in the chart and calendar.
 */
private fun parseDay(s: String): LocalDate {
    val d = s.trim().substringBefore(" ").replace('/', '-').replace('.', '-')
    return runCatching { LocalDate.parse(d) }
        .getOrElse {
            runCatching { LocalDate.parse(d, DateTimeFormatter.ofPattern("yyyy-M-d")) }
                .getOrElse { LocalDate.now() }
        }
}

/** 某指标的多日样本（升序）。 */
private fun buildSamples(state: AppState, ind: CoreIndicator): List<Sample> {
    // Walks records in recordedAt string order and, for each series, takes the first metric of
    // that record whose name matches. The value is kept only if it parses as a double. A record
    // with no numeric match adds no sample, so every Sample has at least one value.
    val out = mutableListOf<Sample>()
    for (r in state.records.sortedBy { it.recordedAt }) {
        val vm = mutableMapOf<String, Double>()
        for (s in ind.series) {
            // firstOrNull ignores a second matching metric on the same record. The metrics list is
            // scanned once per record per series.
            state.metrics.firstOrNull { it.recordId == r.id && s.match(it.name) }
                ?.value?.toDoubleOrNull()?.let { vm[s.label] = it }
        }
        // The date comes from parseDay, but stamp keeps the raw string; the table and calendar
        // later split it at the first space into date and time.
        if (vm.isNotEmpty()) out += Sample(parseDay(r.recordedAt), r.recordedAt, vm)
    }
    // Sorting by the stamp string is lexicographic, so it follows time order only when every stamp
    // uses the same zero-padded format.
    return out.sortedBy { it.stamp }
}

/**
 * Whole values print without decimals and others with one decimal, with Locale.CHINA supplying a
 * dot separator: 72.0 gives "72" and 36.57 gives "36.6".
 */
private fun fmtNum(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else "%.1f".format(Locale.CHINA, v)

/** 值是否落在该序列的正常范围内（无参照则视为正常）。 */
private fun SeriesSpec.inRef(v: Double): Boolean =
    (refLow == null || v >= refLow) && (refHigh == null || v <= refHigh)

/**
 * Wraps the extension so call sites can pass the spec as an argument. The JvmName is required
 * because the extension compiles to the same (SeriesSpec, Double) JVM signature. Bounds are
 * inclusive and a null bound is open: 139.0 systolic counts as normal, and weight is always
 * normal.
 */
@JvmName("inRefOf")
private fun inRef(spec: SeriesSpec, v: Double): Boolean = spec.inRef(v)

// ── 页面 ─────────────────────────────────────────────────────────────────────

@Composable
fun MetricHubScreen(state: AppState, initialKey: String = "weight", onBack: () -> Unit) {
    // Remembered once without keys, so the strings L10n.t returned while building the list stay
    // fixed for as long as this screen stays composed.
    val all = remember { indicators() }
    // An unknown initialKey falls back to weight. The key is read only on first composition, so a
    // later change to initialKey does not move the selection.
    val currentKey = remember {
        mutableStateOf(all.firstOrNull { it.key == initialKey }?.key ?: "weight")
    }
    val showTrend = remember { mutableStateOf(true) }

    // first() cannot throw because currentKey only ever holds keys taken from all, through the
    // initial fallback or a chip click.
    val ind = all.first { it.key == currentKey.value }
    // Samples are rebuilt when the key or the state argument changes, as compared by remember's
    // equality check on its keys.
    val samples = remember(currentKey.value, state) { buildSamples(state, ind) }

    Scaffold(topBar = { DetailTopBar(L10n.t("核心指标"), onBack) }, containerColor = bg) { p ->
        metricHubBody(all, samples, ind, currentKey, showTrend, p)
    }
}

/** 指标按钮（每行 3 个）+ 曲线/日历切换 + 汇总 + 当前模式的内容。 */
@Composable
private fun metricHubBody(
    all: List<CoreIndicator>,
    samples: List<Sample>,
    ind: CoreIndicator,
    currentKey: MutableState<String>,
    showTrend: MutableState<Boolean>,
    p: PaddingValues,
) {
    LazyColumn(
        Modifier.padding(p).fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Chunks the indicators into rows of three, which gives two full rows for six indicators.
        // Every chip has weight 1f, so chips in a row share its width equally.
        items(all.chunked(3)) { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip click only replaces currentKey; the recomposition that follows picks the
                // new indicator and rebuilds the samples.
                row.forEach { c ->
                    IndicatorChip("${c.emoji} ${L10n.t(c.label)}", c.key == ind.key, Modifier.weight(1f)) { currentKey.value = c.key }
                }
            }
        }
        item {
            Row(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).border(1.dp, line, RoundedCornerShape(12.dp)).padding(4.dp)) {
                // The tabs set the flag rather than toggle it, so tapping the tab that is already
                // active changes nothing.
                ModeTab("📈 曲线", showTrend.value, Modifier.weight(1f)) { showFlag(showTrend) }
                ModeTab("📅 日历", !showTrend.value, Modifier.weight(1f)) { hideFlag(showTrend) }
            }
        }
        // This empty branch must come first, because SummaryCardContent, LineChart and
        // CalendarView all call first() or last() on the list and would throw on an empty one.
        if (samples.isEmpty()) {
            item { SoftCard { EmptyState(ind) } }
        } else {
            item { SoftCard { SummaryCardContent(samples, ind) } }
            if (showTrend.value) {
                item { SoftCard { TrendSection(samples, ind) } }
                item(content = trendListHeader)
                // The header is fixed date and time columns followed by tableLabels.
                // recentSampleRows emits its value cells in that same label order, so the two must
                // stay aligned.
                item { RecentDataTable(listOf("日期", "时间") + tableLabels(ind), recentSampleRows(samples, ind)) }
            } else {
                item { SoftCard { CalendarSection(samples, ind) } }
            }
        }
    }
}

/**
 * Shown when buildSamples found no numeric value for any series of the indicator.
 */
@Composable
private fun EmptyState(indicator: CoreIndicator) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(L10n.t("暂无「${indicator.label}」数据"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(L10n.t("用 ＋ 录入一次${indicator.label}，这里就会出现趋势和日历"), color = ink2, fontSize = 12.sp)
    }
}

@Composable
private fun TrendSection(list: List<Sample>, indicator: CoreIndicator) {
    Column(horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // In English the title is built from the translated label. Otherwise the raw label is
            // used, with full-width parentheses around the unit.
            SectionHeader(if (L10n.isEnglish()) "${L10n.t(indicator.label)} trend (${indicator.unit})" else "${indicator.label}趋势（${indicator.unit}）")
            // Counts every sample of the indicator, unlike the chart hint, which counts only the
            // samples inside the visible window.
            Text(L10n.t("共 ${list.size} 次"), color = ink2, fontSize = 11.sp)
        }
        Spacer(Modifier.height(6.dp))
        LineChart(list, indicator)
    }
}

@Composable
private fun CalendarSection(list: List<Sample>, indicator: CoreIndicator) {
    CalendarView(list, indicator)
}

// Button callbacks that switch the screen's boolean state on and off.
private fun showFlag(state: MutableState<Boolean>) {
    state.value = true
}

private fun hideFlag(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * The active chip is filled with primary and shows bold white text. maxLines = 1 keeps every chip
 * one line tall.
 */
@Composable
private fun IndicatorChip(label: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier.background(if (active) primary else Color.White, RoundedCornerShape(12.dp))
        .border(1.dp, if (active) primary else line, RoundedCornerShape(12.dp))
        .clickable { onClick() }.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        Text(L10n.t(label), fontSize = 13.sp, color = if (active) Color.White else ink,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
    }
}

/**
 * Unlike IndicatorChip it draws no border of its own. The enclosing row draws the frame, and the
 * active tab is a softBlue pill inside it.
 */
@Composable
private fun ModeTab(label: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier.background(if (active) softBlue else Color.Transparent, RoundedCornerShape(9.dp))
        .clickable { onClick() }.padding(vertical = 9.dp), contentAlignment = Alignment.Center) {
        Text(L10n.t(label), fontSize = 13.sp, color = if (active) primary else ink2,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
    }
}

// Summary card body: the latest sample, then per series its average, maximum,
// minimum and, when one is set, its reference range.
@Composable
private fun SummaryCardContent(list: List<Sample>, indicator: CoreIndicator) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The list is sorted ascending, so last() is the newest sample. A series missing from it
        // shows an em dash, for example a record that has only systolic pressure.
        val latest = list.last()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(L10n.t("最近一次"), fontSize = 12.sp, color = ink2)
            Text(
                L10n.t(indicator.series.joinToString("  ") { s -> "${s.label} ${latest.values[s.label]?.let(::fmtNum) ?: "—"}" } + "  ${latest.stamp}"),
                fontSize = 12.sp, fontWeight = FontWeight.Bold, color = ink,
            )
        }
        // Statistics are computed per series over only the samples that carry that series, so the
        // two blood-pressure averages can rest on different counts.
        indicator.series.forEach { spec ->
            val vals = list.mapNotNull { it.values[spec.label] }
            // This guard is needed because max() and min() throw on an empty list.
            if (vals.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(L10n.t(spec.label), fontSize = 12.sp, color = ink2)
                    Text(
                        L10n.t("均值 ${fmtNum(vals.average())} · 最高 ${fmtNum(vals.max())} · 最低 ${fmtNum(vals.min())}"),
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = ink,
                    )
                }
                // The range row appears when at least one bound exists, and a missing bound prints
                // as an em dash.
                if (spec.refLow != null || spec.refHigh != null) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(L10n.t("参考区间"), fontSize = 11.sp, color = ink2)
                        val lo = spec.refLow?.let(::fmtNum) ?: "—"
                        val hi = spec.refHigh?.let(::fmtNum) ?: "—"
                        Text("$lo – $hi", fontSize = 11.sp, color = primary)
                    }
                }
            }
        }
    }
}

@Composable
private fun LineChart(list: List<Sample>, indicator: CoreIndicator) {
    // Draws a chart with a zoomable and pannable time window and computes a Y range
    // covering both the data and the reference bounds.
    val measurer = rememberTextMeasurer()
    // These are the epoch days of the oldest and newest sample; they are equal when all samples
    // fall on one day.
    val minX = list.first().date.toEpochDay().toDouble()
    val fullMax = list.last().date.toEpochDay().toDouble()
    // The third argument is the full day range divided by 60, floored at 1: a 300-day history
    // gives 5, and a 30-day history gives 1.
    val chartWindow = rememberChartWindow(minX, fullMax, ((fullMax - minX).coerceAtLeast(1.0) / 60.0).coerceAtLeast(1.0))
    val values = list.flatMap { it.values.values }
    // Expand the Y range to include the reference bounds
    var min = values.minOrNull() ?: 0.0
    var max = values.maxOrNull() ?: 1.0
    // Widening the range to the reference bounds keeps the dashed lines on screen: heart rates of
    // 70–80 give a 60–100 range.
    for (spec in indicator.series) {
        spec.refLow?.let { min = minOf(min, it) }
        spec.refHigh?.let { max = maxOf(max, it) }
    }
    // Pads 12% of the range on each side, with a floor of 0.5. A 60–100 range gets a pad of 4.8,
    // so yMin is 55.2 and ySpan is 49.6.
    val pad = ((max - min) * 0.12).coerceAtLeast(0.5)
    val yMin = min - pad
    // The floor guards the division in lineChartYOf. With the pad at least 0.5, the span is
    // already at least 1.
    val ySpan = ((max + pad) - yMin).coerceAtLeast(1e-6)

    val windowStart = chartWindow.start.value.toDouble()
    val windowSpan = chartWindow.span.value.toDouble()
    // The window test is inclusive at both ends: a start of 100 with a span of 10 counts samples
    // on days 100 through 110.
    val inWindow = list.count {
        val d = it.date.toEpochDay().toDouble()
        d >= windowStart && d <= windowStart + windowSpan
    }
    val hint = L10n.t("显示 ${dayLabel(windowStart)} ~ ${dayLabel(windowStart + windowSpan)} · 窗口内 $inWindow 次测量")

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The two 10.dp arguments equal the left and right padding that drawLineChart uses around
        // the plot.
        Canvas(modifier = Modifier.fillMaxWidth().height(200.dp).chartWindowGestures(chartWindow, 10.dp, 10.dp)) {
            drawLineChart(indicator, chartWindow, yMin, ySpan, list, measurer)
        }
        ChartWindowControls(chartWindow, hint)
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            indicator.series.forEach { s ->
                Box(Modifier.size(7.dp).background(s.color, RoundedCornerShape(4.dp)))
                Spacer(Modifier.size(4.dp))
                Text(L10n.t(s.label), color = ink2, fontSize = 11.sp)
                Spacer(Modifier.size(12.dp))
            }
            // The note is shown for single-series indicators, the same condition drawLineChart
            // checks before shading the band, although the band also needs both bounds.
            if (indicator.series.size == 1) {
                Text(L10n.t("区间外为异常"), color = bad, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Paints in layers that cover earlier ones: the reference band, dashed reference lines with
 * labels, the grid with date ticks, then series paths, dots and value labels clipped to the plot
 * width. X maps epoch days through the window start and span, and Y maps values through yMin and
 * yRange.
 */
private fun DrawScope.drawLineChart(
    ind: CoreIndicator,
    cw: ChartWindowState,
    yMin: Double,
    yRange: Double,
    samples: List<Sample>,
    measurer: TextMeasurer,
) {
    // 绘图区内边距:左右各 dp(10)、顶 dp(18)、底 dp(26)(底部留给日期刻度)
    val padLeft = 10.dp.toPx()
    val padRight = 10.dp.toPx()
    val padTop = 18.dp.toPx()
    val padBottom = 26.dp.toPx()
    val w = size.width - padLeft - padRight
    val h = size.height - padTop - padBottom
    // The window is read once per draw, so every layer uses the same start and span.
    val start = cw.start.value
    val span = cw.span.value
    // With a start of 100, a span of 10 and a plot width of 300px, day 105 lands at padLeft + 150.
    // Days outside the window map beyond the plot edges.
    val xOf = { day: Long -> lineChartXOf(padLeft, w, start, span, day) }
    val yOf = { value: Double -> lineChartYOf(padTop, h, yMin, yRange, value) }

    // ── 参考范围底色带:仅单系列且上下限都有时绘制
    if (ind.series.size == 1) {
        val spec = ind.series.first()
        val lo = spec.refLow
        val hi = spec.refHigh
        if (lo != null && hi != null) {
            // A higher value gives a smaller y, so the high bound sets the band's top. The 1px
            // floor keeps the band visible when both bounds map to the same row.
            val bandTop = yOf(hi)
            val bandBot = yOf(lo)
            drawRect(
                color = softBlue,
                topLeft = Offset(padLeft, bandTop),
                size = Size(w, (bandBot - bandTop).coerceAtLeast(1f)),
            )
        }
    }

    // One dash effect, 6px on and 5px off, is shared by every reference line.
    val refLineEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f))

    // ── 参考线:上限+下限,虚线 0.6 alpha,右侧画标签
    ind.series.forEach { spec ->
        listOf(spec.refHigh to L10n.t("上限"), spec.refLow to L10n.t("下限")).forEach { t ->
            val value = t.first ?: return@forEach
            val yPx = yOf(value)
            drawLine(
                color = spec.color,
                start = Offset(padLeft, yPx),
                end = Offset(padLeft + w, yPx),
                strokeWidth = 1.2.dp.toPx(),
                pathEffect = refLineEffect,
                alpha = 0.6f,
            )
            val labelText = "${t.second} ${fmtNum(value)}"
            val labelLayout = measurer.measure(
                labelText,
                TextStyle(fontSize = 9.sp, color = spec.color),
            )
            // The label sits right-aligned at the plot edge, 2dp above its line, and is clamped so
            // it never rises above padTop or starts left of padLeft.
            drawText(
                labelLayout,
                topLeft = Offset(
                    x = (padLeft + w - labelLayout.size.width).coerceAtLeast(padLeft),
                    y = (yPx - labelLayout.size.height - 2.dp.toPx()).coerceAtLeast(padTop),
                ),
            )
        }
    }

    // ── 网格:水平 3 条 + 竖直 6 条(带日期刻度)
    for (i in 0..2) {
        // Draws three lines at the top, middle and bottom of the plot; they mark fractions of its
        // height, not round values.
        val yPx = padTop + h * i / 2f
        drawLine(color = line, start = Offset(padLeft, yPx), end = Offset(padLeft + w, yPx), strokeWidth = 1.dp.toPx())
    }
    // Six vertical lines split the window into five equal parts, and each label shows the day at
    // its fraction: a span of 50 starting at day 100 labels days 100, 110 and so on up to 150.
    for (i in 0..5) {
        val ratio = i / 5f
        val xPx = padLeft + w * ratio
        drawLine(
            color = line,
            start = Offset(xPx, padTop),
            end = Offset(xPx, padTop + h),
            strokeWidth = 1.dp.toPx(),
            alpha = 0.55f,
        )
        val label = dayTickLabel(start + ratio * span, span)
        val layout = measurer.measure(label, TextStyle(fontSize = 9.sp, color = ink2))
        // The label is centred on its line but clamped inside the plot. The inner coerceAtLeast
        // keeps coerceIn from throwing when a label is wider than the plot, which would make its
        // maximum fall below its minimum.
        val labelX = (xPx - layout.size.width / 2).coerceIn(padLeft, (padLeft + w - layout.size.width).coerceAtLeast(padLeft))
        drawText(layout, topLeft = Offset(x = labelX, y = padTop + h + 6.dp.toPx()))
    }

    // 系列数据层裁剪到绘图区左右边界之内
    val canvasSize = size
    // The clip is horizontal only, so off-window points and paths stay out of the side margins,
    // while the clip spans the full canvas height.
    withTransform({ clipRect(padLeft, 0f, padLeft + w, canvasSize.height) }) {
        ind.series.forEach { spec ->
            val pts = samples.mapNotNull { s ->
                s.values[spec.label]?.let { s.date.toEpochDay() to it }
            }
            // A path needs at least two points, so a series with a single sample gets only its
            // dot.
            if (pts.size > 1) {
                val path = Path()
                // The path runs through every point, including off-window ones, so a line entering
                // from beyond the window is drawn up to the clipped edge.
                pts.forEachIndexed { idx, (day, value) ->
                    val xPx = xOf(day)
                    val yPx = yOf(value)
                    if (idx == 0) path.moveTo(xPx, yPx) else path.lineTo(xPx, yPx)
                }
                drawPath(path, spec.color, style = Stroke(2.2.dp.toPx()))
            }
            // Each dot gets the series colour when in range and bad otherwise, with its formatted
            // value drawn 14dp above it.
            pts.forEach { (day, value) ->
                val xPx = xOf(day)
                // 窗口外的点不画,两侧留 2px 余量
                if (xPx < padLeft - 2f || xPx > padLeft + w + 2f) return@forEach
                val yPx = yOf(value)
                val isInRef = inRef(spec, value)
                // 超出参考范围的点用 bad 色
                drawCircle(if (isInRef) spec.color else bad, 3.6.dp.toPx(), Offset(xPx, yPx))
                // ── 点上叠值:范围内用 ink2,超出范围用 bad
                val txt = fmtNum(value)
                val style = TextStyle(fontSize = 9.sp, color = if (isInRef) ink2 else bad)
                val valueLayout = measurer.measure(txt, style)
                // 标签水平夹在 [padLeft, 右界] 内,竖直不高于绘图区顶部
                drawText(
                    valueLayout,
                    topLeft = Offset(
                        x = (xPx - valueLayout.size.width / 2)
                            .coerceIn(padLeft, (padLeft + w - valueLayout.size.width).coerceAtLeast(padLeft)),
                        y = (yPx - 14.dp.toPx()).coerceAtLeast(padTop),
                    ),
                )
            }
        }
    }
}

/**
 * Flips the axis: yMin maps to top + height and yMin + yRange maps to top. With a top of 18, a
 * height of 156, yMin 55.2 and yRange 49.6, a value of 80 has a fraction of 0.5 and lands at y 96.
 */
private fun lineChartYOf(top: Float, height: Float, yMin: Double, yRange: Double, value: Double): Float =
    top + height * (1f - ((value - yMin) / yRange).toFloat())

/** 表格数值列的标签;bp 指标按 series 倒序。 */
private fun tableLabels(ind: CoreIndicator): List<String> {
    // Only blood pressure is reversed, so its second series becomes the first value column.
    val reversed = ind.key == "bp"
    return if (reversed) ind.series.map { it.label }.reversed() else ind.series.map { it.label }
}

private fun recentSampleRows(occurrences: List<Sample>, ind: CoreIndicator): List<TableRow> {
    val labels = tableLabels(ind)
    // Takes up to the 50 newest samples and lists them newest first.
    return occurrences.takeLast(50).asReversed().map { sample ->
        val hasOutside = ind.series.any { spec ->
            sample.values[spec.label]?.let { value -> !inRef(spec, value) } ?: false
        }
        TableRow(
            cells = buildList {
                // A stamp without a space returns the whole string from both substringBefore and
                // substringAfter, so the date and time cells then repeat it.
                add(TableCell(sample.stamp.substringBefore(" ").ifBlank { "—" }))
                add(TableCell(sample.stamp.substringAfter(" ").ifBlank { "—" }))
                labels.forEach { label ->
                    val value = sample.values[label]
                    val spec = ind.series.find { it.label == label }
                    // A label with no matching spec is never coloured red.
                    val isRedCell = value != null && spec?.let { !inRef(it, value) } == true
                    add(TableCell(value?.let(::fmtNum) ?: "—", bad = isRedCell))
                }
            },
            highlighted = hasOutside,
        )
    }
}

/**
 * toLong truncates, so a fractional window start of 100.7 is labelled as day 100.
 */
private fun dayLabel(day: Double): String =
    LocalDate.ofEpochDay(day.toLong()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

/**
 * X 轴刻度文字:窗口跨度超过 365 天时显示 yyyy-MM,否则显示 MM-dd。
 */
private fun dayTickLabel(day: Double, spanDays: Double): String {
    val d = LocalDate.ofEpochDay(day.toLong())
    return if (spanDays > 365) d.format(DateTimeFormatter.ofPattern("yyyy-MM")) else d.format(DateTimeFormatter.ofPattern("MM-dd"))
}

// Calendar view for the metric hub: a month grid of recorded days with previous and
// next month arrows, and the list of samples for the selected day.
@androidx.compose.runtime.Composable
private fun CalendarView(list: List<Sample>, indicator: CoreIndicator) {
    // Groups samples by their parsed date. Several samples on one day stay in list order, which is
    // ascending by stamp.
    val byDate = remember(list) {
        val out = mutableMapOf<LocalDate, MutableList<Sample>>()
        list.forEach { out.getOrPut(it.date) { mutableListOf() }.add(it) }
        out
    }
    // month has no remember key, so it keeps the user's navigation when the list changes. selected
    // is keyed on list and resets to the newest sample's date.
    var month by remember { mutableStateOf(YearMonth.from(list.last().date)) }
    var selected by remember(list) { mutableStateOf(list.last().date) }

    // Weeks start on Monday, so the first day's offset is its ISO day-of-week minus one.
    val firstDow = month.atDay(1).dayOfWeek.value - 1
    val daysIn = month.lengthOfMonth()
    // This is the ceiling of (offset + days) / 7. A 31-day month starting on Sunday, offset 6,
    // needs 6 rows, while a 28-day month starting on Monday needs 4.
    val weeks = (firstDow + daysIn + 6) / 7
    // Counts distinct recorded dates that fall in the displayed month.
    val recordedDays = byDate.keys.count { YearMonth.from(it) == month }

    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrows have no limit, so the user can browse into months with no samples.
            NavArrow("‹") { month = month.minusMonths(1) }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    month.format(DateTimeFormatter.ofPattern(L10n.t("yyyy 年 M 月"))),
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(L10n.t("本月记录 $recordedDays 天"), color = ink2, fontSize = 11.sp)
            }
            NavArrow("›") { month = month.plusMonths(1) }
        }

        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            listOf("一", "二", "三", "四", "五", "六", "日").forEach { day ->
                Text(
                    L10n.t(day),
                    modifier = Modifier.weight(1f),
                    color = ink2,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(4.dp))

        repeat(weeks) { week ->
            Row(modifier = Modifier.fillMaxWidth()) {
                repeat(7) { column ->
                    val day = week * 7 + column - firstDow + 1
                    // The day number comes from the row, the column and the offset. Cells before
                    // day 1 or after the month's end are empty boxes of the same height, so the
                    // grid stays aligned: with offset 2, row 0 column 2 is day 1.
                    if (day !in 1..daysIn) {
                        Box(Modifier.weight(1f).height(46.dp))
                    } else {
                        // The today border compares against LocalDate.now() on each composition.
                        val date = month.atDay(day)
                        DayCell(
                            day,
                            byDate[date].orEmpty(),
                            indicator,
                            date == selected,
                            date == LocalDate.now(),
                            Modifier.weight(1f),
                            { selected = date },
                        )
                    }
                }
            }
        }

        // The selected date may lie outside the displayed month; its samples are listed
        // regardless.
        val records = byDate[selected].orEmpty()
        Spacer(Modifier.height(10.dp))
        Box(
            Modifier.fillMaxWidth().height(1.dp).background(line),
        )
        Spacer(Modifier.height(10.dp))
        // With no samples, the message names the date and the indicator label.
        if (records.isEmpty()) {
            Text(
                L10n.t(selected.format(DateTimeFormatter.ofPattern("M 月 d 日")) + " 没有" + indicator.label + "记录"),
                color = ink2,
                fontSize = 12.sp,
            )
        } else {
            Text(
                selected.format(DateTimeFormatter.ofPattern(L10n.t("M 月 d 日"))),
                color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            // Each row shows the time part of the stamp, then every series present in that sample,
            // in bad when out of range.
            records.forEach { sample ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        sample.stamp.substringAfter(" ").ifBlank { "—" },
                        color = ink2, fontSize = 12.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        indicator.series.forEach { spec ->
                            sample.values[spec.label]?.let { v ->
                                val isInRef = inRef(spec, v)
                                Text(
                                    "${spec.label} ${fmtNum(v)}",
                                    color = if (isInRef) ink else bad,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A 30dp rounded button used for the month arrows.
 */
@Composable
private fun NavArrow(s: String, onClick: () -> Unit) {
    Box(
        Modifier.size(30.dp).background(softBlue, RoundedCornerShape(9.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(L10n.t(s), color = primary, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

/**
 * The selected background takes priority over the background for days with data, and today adds a
 * primary border on top. The dot is shown only for days with samples and turns bad when any value
 * of the day is out of range.
 */
@Composable
private fun DayCell(day: Int, daySamples: List<Sample>, ind: CoreIndicator, selected: Boolean, today: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // True when any sample of the day has a value outside its reference range
    val out = daySamples.any { smp -> ind.series.any { spec -> smp.values[spec.label]?.let { !inRef(spec, it) } == true } }
    Column(
        modifier
            .height(46.dp)
            .padding(2.dp)
            .background(when { selected -> softBlue; daySamples.isNotEmpty() -> okSoft; else -> Color.Transparent }, RoundedCornerShape(9.dp))
            .then(if (today) Modifier.border(1.dp, primary, RoundedCornerShape(9.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("$day", color = if (daySamples.isEmpty()) ink2 else ink, fontSize = 12.sp, fontWeight = if (selected || today) FontWeight.Bold else FontWeight.Normal)
        Spacer(Modifier.height(3.dp))
        if (daySamples.isNotEmpty()) Box(Modifier.size(5.dp).background(if (out) bad else ok, RoundedCornerShape(3.dp)))
        else Spacer(Modifier.height(5.dp))
    }
}

/**
 * A linear map with no clamping: day min gives x0, day min + span gives x0 + w, and days outside
 * the window give x outside the plot.
 */
private fun lineChartXOf(x0: Float, w: Float, min: Double, span: Double, v: Long): Float = x0 + w * ((v - min) / span).toFloat()
