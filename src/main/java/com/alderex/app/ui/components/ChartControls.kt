/*
 * Builds chart window controls with Compose: a remembered zoom/pan window, a gesture modifier that
 * drives it from pinch and drag, a row of buttons that drive the same state, and a compact table
 * of recent values. Callers create the state with rememberChartWindow and pass that same instance
 * to chartWindowGestures and ChartWindowControls. Both inputs therefore change one shared window.
 * RecentDataTable is independent of that state and only lays out the rows it is given.
 */
package com.alderex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.badSoft
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.primaryDark
import com.alderex.app.ui.theme.softBlue

@Composable
fun rememberChartWindow(min: Double, max: Double, minSpan: Double): ChartWindowState {
    // All three remember calls share the keys min, max and minSpan, so a change to any bound
    // discards the user's zoom and pan. The state object is then rebuilt with a fresh start and
    // span.
    val start = remember(min, max, minSpan) { mutableStateOf(min) }
    val span = remember(min, max, minSpan) {
        // The initial span covers the whole range but never drops below minSpan. For example, min
        // 0, max 10 and minSpan 20 give a span of 20.
        mutableStateOf((max - min).coerceAtLeast(minSpan))
    }
    return remember(min, max, minSpan) {
        ChartWindowState(
            min = min,
            max = max,
            minSpan = minSpan,
            start = start,
            span = span
        )
    }
}

fun Modifier.chartWindowGestures(
    state: ChartWindowState,
    padStart: Dp,
    padEnd: Dp
): Modifier = pointerInput(state.min, state.max) {
    // pointerInput is keyed on state.min and state.max, so the gesture detector restarts when the
    // bounds change. Rotation is ignored.
    detectTransformGestures { pointer, pan, zoom, _ ->
        val left = padStart.toPx()
        val right = padEnd.toPx()
        // Padding is excluded so gestures are measured against the plot area. The floor of 1 px
        // keeps the divisions below from dividing by zero on a very narrow layout.
        val usableWidth = (size.width - left - right).coerceAtLeast(1f)
        // Zoom focus as a fraction of the plot area width
        val focus = ((pointer.x - left) / usableWidth).coerceIn(0f, 1f)
        if (zoom != 1f) state.zoomAt(zoom, focus)
        // Only horizontal drag is used. It is negated and turned into a fraction of the plot
        // width, so dragging right by 100 px over 400 px passes -0.25.
        if (pan.x != 0f) state.panBy(-pan.x.toDouble() / usableWidth)
    }
}

@Composable
fun ChartWindowControls(state: ChartWindowState, rangeText: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(rangeText, color = ink2, fontSize = 11.sp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // The shift buttons use ±0.2, and the zoom buttons use 1.5 and its reciprocal. Zooming
            // in and then out therefore applies factors that multiply to 1.
            WindowButton(L10n.t("左移")) { state.shiftPage(-0.2) }
            WindowButton(L10n.t("放大")) { state.zoomCenter(1.5f) }
            WindowButton(L10n.t("缩小")) { state.zoomCenter(1f / 1.5f) }
            WindowButton(L10n.t("右移")) { state.shiftPage(0.2) }
            WindowButton(L10n.t("重置")) { state.reset() }
        }
        Text(
            L10n.t("在图表上左右拖动可平移，双指捏合可缩放；横轴刻度随显示范围自动调整"),
            color = ink2,
            fontSize = 10.sp
        )
    }
}

@Composable
private fun WindowButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
        Text(
            L10n.t(label),
            color = primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun RecentDataTable(headers: List<String>, rows: List<TableRow>) {
    // Weights are built from the header count: column 0 gets 1.25, column 1 gets 0.85 and every
    // other column gets 1. Each row must have no more cells than there are headers, because cells
    // index into this list.
    val weights = headers.mapIndexed { index, _ -> if (index == 0) 1.25f else if (index == 1) 0.85f else 1f }
    SoftCard(padding = PaddingValues(8.dp)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(softBlue, RoundedCornerShape(8.dp))
                    .padding(vertical = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                headers.forEachIndexed { index, header ->
                    Text(
                        L10n.t(header),
                        modifier = Modifier.weight(weights[index]),
                        color = primaryDark,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                }
            }
            // The top padding is applied before the background, so the 3 dp gap between rows stays
            // uncoloured. Only the inner area takes the highlight.
            rows.forEach { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 3.dp)
                        .background(
                            if (row.highlighted) badSoft else Color.Transparent,
                            RoundedCornerShape(8.dp)
                        )
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    row.cells.forEachIndexed { colIndex, cell ->
                        Text(
                            L10n.t(cell.text),
                            modifier = Modifier.weight(weights[colIndex]),
                            color = when {
                                // A bad cell's colour wins over its column colour. The first two
                                // columns otherwise use primaryDark.
                                cell.bad -> bad
                                colIndex < 2 -> primaryDark
                                else -> ink
                            },
                            fontSize = 11.5.sp,
                            fontWeight = if (cell.bad || colIndex == 0) FontWeight.Bold else FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            maxLines = 1
                        )
                    }
                }
            }
            // The placeholder appears under the header row, so an empty table still shows its
            // column titles.
            if (rows.isEmpty()) {
                Text(
                    L10n.t("暂无数据"),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    color = ink2,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
