package com.alderex.app.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.ChartWindowState
import com.alderex.app.ui.components.TableCell
import com.alderex.app.ui.components.TableRow
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.softBlue
import java.time.LocalDate
import java.time.format.DateTimeFormatter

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
    val start = cw.start.value
    val span = cw.span.value
    val xOf = { day: Long -> lineChartXOf(padLeft, w, start, span, day) }
    val yOf = { value: Double -> lineChartYOf(padTop, h, yMin, yRange, value) }

    // ── 参考范围底色带:仅单系列且上下限都有时绘制
    if (ind.series.size == 1) {
        val spec = ind.series.first()
        val lo = spec.refLow
        val hi = spec.refHigh
        if (lo != null && hi != null) {
            // A higher value gives a smaller y, so hi gives the band's top. The 1px minimum keeps
            // the band visible when lo equals hi.
            val bandTop = yOf(hi)
            val bandBot = yOf(lo)
            drawRect(
                color = softBlue,
                topLeft = Offset(padLeft, bandTop),
                size = Size(w, (bandBot - bandTop).coerceAtLeast(1f)),
            )
        }
    }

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
        // i / 2f puts the three lines at the top, middle and bottom of the plot.
        val yPx = padTop + h * i / 2f
        drawLine(color = line, start = Offset(padLeft, yPx), end = Offset(padLeft + w, yPx), strokeWidth = 1.dp.toPx())
    }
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
        // Ticks are span / 5 days apart, starting at the window start.
        val label = dayTickLabel(start + ratio * span, span)
        val layout = measurer.measure(label, TextStyle(fontSize = 9.sp, color = ink2))
        // The upper bound is raised to at least padLeft because coerceIn throws when min exceeds
        // max, which happens when the label is wider than the plot.
        val labelX = (xPx - layout.size.width / 2).coerceIn(padLeft, (padLeft + w - layout.size.width).coerceAtLeast(padLeft))
        drawText(layout, topLeft = Offset(x = labelX, y = padTop + h + 6.dp.toPx()))
    }

    // 系列数据层裁剪到绘图区左右边界之内
    val canvasSize = size
    // Only the horizontal extent is clipped; dots and value labels can still reach into the top
    // and bottom padding.
    withTransform({ clipRect(padLeft, 0f, padLeft + w, canvasSize.height) }) {
        ind.series.forEach { spec ->
            val pts = samples.mapNotNull { s ->
                s.values[spec.label]?.let { s.date.toEpochDay() to it }
            }
            // A line needs at least two points. A lone sample still gets its dot in the loop
            // below.
            if (pts.size > 1) {
                val path = Path()
                pts.forEachIndexed { idx, (day, value) ->
                    val xPx = xOf(day)
                    val yPx = yOf(value)
                    if (idx == 0) path.moveTo(xPx, yPx) else path.lineTo(xPx, yPx)
                }
                drawPath(path, spec.color, style = Stroke(2.2.dp.toPx()))
            }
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
 * Maps yMin to the bottom edge and yMin + yRange to the top. For example, with top 18, height 100,
 * yMin 0 and yRange 200, the value 50 lands at 18 + 100 * 0.75 = 93.
 */
private fun lineChartYOf(top: Float, height: Float, yMin: Double, yRange: Double, value: Double): Float =
    top + height * (1f - ((value - yMin) / yRange).toFloat())

/** 表格数值列的标签;bp 指标按 series 倒序。 */
private fun tableLabels(ind: CoreIndicator): List<String> {
    // For bp, columns follow the reverse of the series order.
    val reversed = ind.key == "bp"
    return if (reversed) ind.series.map { it.label }.reversed() else ind.series.map { it.label }
}

private fun recentSampleRows(occurrences: List<Sample>, ind: CoreIndicator): List<TableRow> {
    val labels = tableLabels(ind)
    // Keeps the last 50 samples in the given order and lists them last-first.
    return occurrences.takeLast(50).asReversed().map { sample ->
        val hasOutside = ind.series.any { spec ->
            sample.values[spec.label]?.let { value -> !inRef(spec, value) } ?: false
        }
        TableRow(
            cells = buildList {
                // If the stamp has no space, substringBefore and substringAfter both return the
                // whole stamp, so both cells show it.
                add(TableCell(sample.stamp.substringBefore(" ").ifBlank { "—" }))
                add(TableCell(sample.stamp.substringAfter(" ").ifBlank { "—" }))
                labels.forEach { label ->
                    val value = sample.values[label]
                    val spec = ind.series.find { it.label == label }
                    // A label with no matching series never marks its cell red.
                    val isRedCell = value != null && spec?.let { !inRef(it, value) } == true
                    add(TableCell(value?.let(::fmtNum) ?: "—", isRed = isRedCell))
                }
            },
            isRed = hasOutside,
        )
    }
}

private fun dayLabel(day: Double): String =
    LocalDate.ofEpochDay(day.toLong()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

/**
 * X 轴刻度文字:窗口跨度超过 365 天时显示 yyyy-MM,否则显示 MM-dd。
 */
private fun dayTickLabel(day: Double, spanDays: Double): String {
    // Any fractional part of the day is dropped.
    val d = LocalDate.ofEpochDay(day.toLong())
    return if (spanDays > 365) d.format(DateTimeFormatter.ofPattern("yyyy-MM")) else d.format(DateTimeFormatter.ofPattern("MM-dd"))
}
