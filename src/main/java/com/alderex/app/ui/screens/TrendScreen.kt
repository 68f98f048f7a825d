/*
 * Shows the history of one health metric, or of systolic and diastolic pressure together, as a
 * summary card, a pannable time-window line chart and a table of recent values. TrendScreen joins
 * each metric entry to its record by recordId and turns the recorded time into epoch milliseconds.
 * It then builds one time-sorted TrendLine per series with its reference bounds, and TrendChart
 * and buildRecentRows both read those lines. The chart positions points through the window state
 * from rememberChartWindow, whose start and span drive both the canvas and ChartWindowControls.
 * Every out-of-range check goes through isOutOfRef, so dots, table cells and row flags agree on
 * what counts as abnormal.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.data.AppState
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.ChartWindowControls
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.RecentDataTable
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.TableCell
import com.alderex.app.ui.components.TableRow
import com.alderex.app.ui.components.chartWindowGestures
import com.alderex.app.ui.components.rememberChartWindow
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.primary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/**
 * This single formatter is shared by every parseDate call, and its pattern matches the recordedAt
 * strings that buildRecentRows splits at the first space into date and time.
 */
private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

@Composable
fun TrendScreen(metricName: String, state: AppState, onBack: () -> Unit) {
    // Any metric name containing the blood pressure, systolic or diastolic word switches to the
    // two-series view, so opening either half shows both.
    val isBp = listOf("血压", "收缩压", "舒张压").any { metricName.contains(it) }
    val title = if (isBp) L10n.t("血压趋势")
    else if (L10n.isEnglish()) "${L10n.t(metricName)} trend" else "$metricName 趋势"

    // The two blood-pressure series carry fixed bounds of 90–139 and 60–89, while a single metric
    // starts with null bounds and takes them from its stored entries below.
    val series = remember(metricName, isBp) {
        if (isBp) listOf(
            SeriesView("收缩压", bad, 90.0, 139.0),
            SeriesView("舒张压", primary, 60.0, 89.0))
        else listOf(SeriesView(metricName, primary, null, null))
    }
    // Entries with no matching record, or whose value does not parse as a number, are dropped, so
    // non-numeric values never reach the chart or the table.
    val lines = remember(metricName, state) {
        val recById = state.records.associateBy { it.id }
        series.map { sv ->
            val items = state.metrics.filter { it.name == sv.name }
            val pts = items.mapNotNull { m ->
                val r = recById[m.recordId]
                val v = m.value.toDoubleOrNull()
                // Each point is (epoch ms, value, raw recordedAt). The milliseconds order and
                // position points, while the raw string is shown and used for grouping, and an
                // unparsable date becomes 0 and sorts first.
                if (r != null && v != null) Triple(parseDate(r.recordedAt), v, r.recordedAt) else null
            }.sortedBy { it.first }
            // 序列未指定参考值时,取该指标自身存储的参考值,便于画参考线
            val curLow = sv.refLow ?: items.mapNotNull { it.refLow }.firstOrNull()
            val curHigh = sv.refHigh ?: items.mapNotNull { it.refHigh }.firstOrNull()
            TrendLine(sv.name, sv.color, curLow, curHigh, pts)
        }
    }
    // When both pressure series exist, the table columns are diastolic then systolic whatever the
    // series order, and otherwise column order follows the lines.
    val labels = if (lines.any { it.label == "舒张压" } && lines.any { it.label == "收缩压" })
        listOf("舒张压", "收缩压") else lines.map { it.label }
    // 最近明细:按日期倒序
    val rows = remember(lines, labels) { buildRecentRows(lines, labels) }

    Scaffold(topBar = { DetailTopBar(title, onBack) }, containerColor = bg) { padding ->
        LazyColumn(modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The empty message shows when no series has a plottable point, even if raw entries
            // exist.
            if (lines.none { it.points.isNotEmpty() }) {
                item {
                    Box(Modifier.fillMaxWidth().padding(top = 50.dp), contentAlignment = Alignment.Center) {
                        Text(L10n.t(if (isBp) "暂无「血压」的可绘图数值" else "暂无「$metricName」的可绘图数值"),
                            color = ink2, fontSize = 13.sp)
                    }
                }
            } else {
                item {
                    // 测量次数 + 每项最新值与参考区间
                    SoftCard {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(L10n.t("测量次数"), color = ink2, fontSize = 12.sp)
                            Spacer(Modifier.height(2.dp))
                            lines.forEach { tl ->
                                if (tl.points.isNotEmpty()) {
                                    // Points are sorted ascending by time, so the last one is the
                                    // latest reading, and its raw recordedAt string is printed
                                    // beside the value.
                                    val last = tl.points.last()
                                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top) {
                                        Text(L10n.t(tl.label), color = ink2, fontSize = 12.sp)
                                        Text("${fmt(last.second)} ${last.third}", color = tl.color,
                                            fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    }
                                    // The interval row appears only when both bounds are known,
                                    // whereas a one-sided bound is still drawn on the chart and
                                    // checked.
                                    if (tl.refLow != null && tl.refHigh != null)
                                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.Top) {
                                            Text(L10n.t("参考区间"), color = ink2, fontSize = 11.sp)
                                            Text("${fmt(tl.refLow)} – ${fmt(tl.refHigh)}", color = tl.color, fontSize = 11.sp)
                                        }
                                }
                            }
                        }
                    }
                }
                item { SoftCard(Modifier.fillMaxWidth()) { Spacer(Modifier.height(4.dp)); TrendChart(lines); Spacer(Modifier.height(4.dp)) } }
                item(content = trendListHeader)
                // 最近明细:日期、时间列 + 各序列数值列
                item { RecentDataTable(listOf("日期", "时间") + labels, rows) }
            }
        }
    }
}


/**
 * Draws all series on one canvas against a shared time window and one shared value axis, so the
 * two pressure lines are directly comparable.
 */
@Composable
private fun TrendChart(lines: List<TrendLine>) {
    val tm = rememberTextMeasurer()
    val all = lines.flatMap { it.points }
    // minOf and maxOf below throw on an empty list, so this return is needed before them.
    if (all.isEmpty()) return

    val dataMin = all.minOf { it.first }.toDouble()
    val dataMax = all.maxOf { it.first }.toDouble()
    // The smallest zoom span is one sixtieth of the data range but never below one minute. A
    // one-day range (86,400,000 ms) gives 1,440,000 ms, while a single point (range 0, raised to
    // 1) falls to the 60,000 ms floor.
    val minSpan = ((dataMax - dataMin).coerceAtLeast(1.0) / 60.0).coerceAtLeast(60_000.0)
    val win = rememberChartWindow(dataMin, dataMax, minSpan)

    // Y 轴范围:全部数值 + 参考上下限,再上下各留 12% 边距
    val allV = all.map { it.second }
    // The non-null assertions hold because all is non-empty here. The value range is widened to
    // take in the reference bounds so the dashed lines stay on the canvas.
    var vMin = allV.minOrNull()!!; var vMax = allV.maxOrNull()!!
    lines.forEach { tl ->
        tl.refLow?.let { vMin = min(vMin, it) }
        tl.refHigh?.let { vMax = max(vMax, it) }
    }
    // For example, values 100–150 with bounds 90–139 span 90–150, giving a pad of 60 × 0.12 = 7.2
    // and an axis of 82.8–157.2. The 1.0 floor keeps a flat series from getting zero padding.
    val pad = maxOf(vMax - vMin, 1.0) * 0.12
    vMin -= pad; vMax += pad
    val range = max(vMax - vMin, 1e-6)

    val winStart = win.start.value
    val winEnd = winStart + win.span.value
    // Points are counted across all series inside the current window, so a paired blood-pressure
    // reading counts twice.
    val visible = all.count { it.first.toDouble() in winStart..winEnd }
    val caption = L10n.t("显示 ${fullDate(winStart)} ~ ${fullDate(winEnd)} · 窗口内 ${visible} 个采样点")

    Column {
        // The gesture modifier gets the same 14 dp side insets as padL and padR below.
        Canvas(Modifier.fillMaxWidth().height(220.dp).chartWindowGestures(win, 14.dp, 14.dp)) {
            val w = size.width; val h = size.height
            val padL = 14.dp.toPx(); val padR = 14.dp.toPx()
            val padT = 16.dp.toPx(); val padB = 26.dp.toPx()
            val gw = w - padL - padR; val gh = h - padT - padB; val gb = padT + gh
            val start = win.start.value; val span = win.span.value
            // Canvas y grows downward, so the fraction is inverted, putting vMin on the bottom
            // axis gb and vMax at padT.
            fun yOf(v: Double) = padT + gh * (1f - ((v - vMin) / range).toFloat())
            // Time maps linearly across the window: start sits at padL and start + span at padL +
            // gw, while times outside fall off the plot and are clipped below.
            fun xOf(t: Double) = padL + gw * ((t - start) / span).toFloat()
            val refEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f))

            // 参考上下限虚线(使用每条线自己的颜色)
            for (tl in lines) {
                // Each line draws its own upper and lower dashed bounds in its colour, with a tag
                // right-aligned just above the dash, and maxOf keeps that tag inside the left and
                // top padding.
                listOf(tl.refHigh to L10n.t("上限"), tl.refLow to L10n.t("下限")).forEach { (v, tag) ->
                    if (v != null) {
                        val yy = yOf(v)
                        drawLine(tl.color, Offset(padL, yy), Offset(padL + gw, yy),
                            strokeWidth = 1.2.dp.toPx(), pathEffect = refEffect, alpha = 0.75f)
                        val lr = tm.measure("$tag ${fmt(v)}",
                            TextStyle(color = tl.color, fontSize = 9.sp))
                        drawText(lr, topLeft = Offset(
                            maxOf(padL + gw - lr.size.width, padL),
                            maxOf(yy - lr.size.height - 2.dp.toPx(), padT)))
                    }
                }
            }
            // 坐标轴 + 时间刻度
            drawLine(line, Offset(padL, padT), Offset(padL, gb), strokeWidth = 1.dp.toPx())
            drawLine(line, Offset(padL, gb), Offset(padL + gw, gb), strokeWidth = 1.dp.toPx())
            val xTicks = 5
            // There are six ticks, at window fractions 0, 0.2 … 1, and each label is centred on
            // its gridline but clamped so the first and last stay within the plot width.
            for (i in 0..xTicks) {
                val frac = i / xTicks.toFloat()
                val tx = padL + gw * frac
                drawLine(line, Offset(tx, padT), Offset(tx, gb), strokeWidth = 1.dp.toPx(), alpha = 0.55f)
                // tickLabel gets the span as well as the time so it can switch to year-month once
                // the window is wider than a year.
                val lbl = tickLabel(start + span * frac, span)
                val tr = tm.measure(lbl, TextStyle(color = ink2, fontSize = 9.sp))
                drawText(tr, topLeft = Offset(
                    (tx - tr.size.width / 2).coerceIn(padL, maxOf(padL + gw - tr.size.width, padL)),
                    (gb + 6.dp.toPx())))
            }
            // 数据线 + 数值标签(仅可见窗口内)
            clipRect(left = padL, top = 0f, right = padL + gw, bottom = h) {
                // Each path runs through every point, even those outside the window, and the
                // clipRect limits what shows horizontally. A single-point series gets only its
                // dot.
                lines.forEach { tl ->
                    if (tl.points.size > 1) {
                        val path = Path()
                        tl.points.forEachIndexed { idx, p ->
                            val px = xOf(p.first.toDouble()); val py = yOf(p.second)
                            if (idx == 0) path.moveTo(px, py) else path.lineTo(px, py)
                        }
                        drawPath(path, tl.color, style = Stroke(width = 2.2.dp.toPx()))
                    }
                }
                lines.forEach { tl ->
                    tl.points.forEach { p ->
                        val px = xOf(p.first.toDouble())
                        // Dots and labels more than 2 px outside the plot are skipped outright
                        // rather than clipped, so no text is measured for hidden points.
                        if (px < padL - 2f || px > padL + gw + 2f) return@forEach
                        val py = yOf(p.second)
                        // A point outside its own line's reference range is drawn and labelled in
                        // the bad colour.
                        val off = isOutOfRef(tl.refLow, tl.refHigh, p.second)
                        drawCircle(if (off) bad else tl.color, 4.dp.toPx(), Offset(px, py))
                        val vr = tm.measure(fmt(p.second), TextStyle(color = if (off) bad else ink2, fontSize = 10.sp))
                        drawText(vr, topLeft = Offset(
                            (px - vr.size.width / 2).coerceIn(padL, maxOf(padL + gw - vr.size.width, padL)),
                            maxOf(py - 16.dp.toPx(), padT)))
                    }
                }
            }
        }
        // The controls receive the same window state as the canvas gestures, so buttons and drags
        // move one shared window.
        ChartWindowControls(win, caption)
        Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.Center) {
            // Legend swatches follow line order and are followed by a fixed note about the dashed
            // lines.
            lines.forEach { tl ->
                Box(Modifier.size(8.dp).background(tl.color, RoundedCornerShape(4.dp)))
                Spacer(Modifier.size(4.dp))
                Text(L10n.t(tl.label), color = ink2, fontSize = 11.sp)
                Spacer(Modifier.size(12.dp))
            }
            Text(L10n.t("虚线=参考上下限"), color = bad, fontSize = 11.sp)
        }
    }
}

/** 最近明细行:按记录时间合并各序列到同一行,按时间倒序取前 50 行,逐列与整行标记是否超出参考区间 */
private fun buildRecentRows(lines: List<TrendLine>, labels: List<String>): List<TableRow> {
    // recordedAt -> { label -> value },同一时刻测量的血压合并成一行
    val byDate = LinkedHashMap<String, MutableMap<String, Double>>()
    // Systolic and diastolic readings with identical recordedAt strings merge into one row. If one
    // series has two points with the same string, the later one in sorted order overwrites the
    // earlier.
    lines.forEach { tl -> tl.points.forEach { (_, v, d) -> byDate.getOrPut(d) { mutableMapOf() }[tl.label] = v } }
    // Rows are sorted newest first by parsed time and capped at 50, and the row flag is set when
    // any series value in the row is out of its range.
    return byDate.entries.sortedByDescending { parseDate(it.key) }.take(50).map { (d, vals) ->
        // 整行越界判定:任一有值列超出其参考区间
        val rowOff = lines.any { tl -> vals[tl.label]?.let { isOutOfRef(tl.refLow, tl.refHigh, it) } ?: false }
        val cells = buildList {
            // recordedAt is split at the first space. With no space, substringAfter returns the
            // whole string, so both cells show it.
            val datePart = d.substringBefore(" ")
            add(TableCell(datePart.ifBlank { "—" }))
            val time = d.substringAfter(" ")
            add(TableCell(time.ifBlank { "—" }))
            labels.forEach { lb ->
                val v = vals[lb]; val tl = lines.firstOrNull { it.label == lb }
                // A missing value shows a dash and is never flagged, and a present value is
                // checked only against the bounds of the line with the same label.
                add(TableCell(v?.let { fmt(it) } ?: "—", v != null && tl != null && isOutOfRef(tl.refLow, tl.refHigh, v)))
            }
        }
        TableRow(cells, rowOff)
    }
}

/**
 * A null bound is ignored, and a value equal to a bound counts as in range.
 */
private fun isOutOfRef(low: Double?, high: Double?, v: Double): Boolean =
    (low != null && v < low) || (high != null && v > high)

/**
 * Parse failures and null results both become 0, which sorts such dates before all real ones.
 */
private fun parseDate(s: String): Long = runCatching { sdf.parse(s)?.time ?: 0L }.getOrDefault(0L)
/**
 * Whole numbers print without decimals, so 120.0 gives "120" while 5.678 gives two decimals,
 * "5.68".
 */
private fun fmt(v: Double) = if (v == v.toLong().toDouble()) v.toLong().toString() else "%.2f".format(v)
/**
 * Window edges are fractional milliseconds and are truncated to whole ms before formatting.
 */
private fun fullDate(ms: Double) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ms.toLong()))
private fun tickLabel(ms: Double, spanMs: Double): String {
    // 3.1536E10 ms is 365 days, so a window longer than that shows yyyy-MM labels instead of
    // MM-dd.
    val d = Date(ms.toLong())
    // 跨度超过一年(毫秒)时按年月显示
    val pat = if (spanMs > 3.1536E10) "yyyy-MM" else "MM-dd"
    return SimpleDateFormat(pat, Locale.CHINA).format(d)
}
