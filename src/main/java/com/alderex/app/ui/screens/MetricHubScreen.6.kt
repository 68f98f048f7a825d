package com.alderex.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.ChartWindowControls
import com.alderex.app.ui.components.chartWindowGestures
import com.alderex.app.ui.components.rememberChartWindow
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ink2

@Composable
private fun LineChart(list: List<Sample>, indicator: CoreIndicator) {
    // Draws a chart with a zoomable and pannable time window and computes a Y range
    // covering both the data and the reference bounds.
    val measurer = rememberTextMeasurer()
    // first() and last() throw on an empty list, so the list must be non-empty. They are taken as
    // the earliest and latest dates, which assumes the list is sorted by date.
    val minX = list.first().date.toEpochDay().toDouble()
    val fullMax = list.last().date.toEpochDay().toDouble()
    // The third argument is the full day range divided by 60, never below 1. For example, a
    // 120-day range gives 2.0, and a 30-day range gives 1.0.
    val chartWindow = rememberChartWindow(minX, fullMax, ((fullMax - minX).coerceAtLeast(1.0) / 60.0).coerceAtLeast(1.0))
    val values = list.flatMap { it.values.values }
    // Expand the Y range to include the reference bounds
    var min = values.minOrNull() ?: 0.0
    var max = values.maxOrNull() ?: 1.0
    for (spec in indicator.series) {
        spec.refLow?.let { min = minOf(min, it) }
        spec.refHigh?.let { max = maxOf(max, it) }
    }
    // The padding is 12% of the range, at least 0.5. For example, min 60 and max 100 give pad 4.8,
    // yMin 55.2 and ySpan 49.6.
    val pad = ((max - min) * 0.12).coerceAtLeast(0.5)
    val yMin = min - pad
    // The floor keeps ySpan above zero.
    val ySpan = ((max + pad) - yMin).coerceAtLeast(1e-6)

    val windowStart = chartWindow.start.value.toDouble()
    val windowSpan = chartWindow.span.value.toDouble()
    val inWindow = list.count {
        val d = it.date.toEpochDay().toDouble()
        // Both window edges are inclusive.
        d >= windowStart && d <= windowStart + windowSpan
    }
    val hint = L10n.t("显示 ${dayLabel(windowStart)} ~ ${dayLabel(windowStart + windowSpan)} · 窗口内 $inWindow 次测量")

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Canvas(modifier = Modifier.fillMaxWidth().height(200.dp).chartWindowGestures(chartWindow, 10.dp, 10.dp)) {
            drawLineChartCanvas(chartWindow, indicator, measurer, yMin, ySpan, list, this)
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
            if (indicator.series.size == 1) {
                Text(L10n.t("区间外为异常"), color = bad, fontSize = 11.sp)
            }
        }
    }
}
