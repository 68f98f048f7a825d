package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue

@Composable
private fun IndicatorChip(label: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier.background(if (active) primary else Color.White, RoundedCornerShape(12.dp))
        .border(1.dp, if (active) primary else line, RoundedCornerShape(12.dp))
        .clickable { onClick() }.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        // The label is a key passed through L10n.t, not display text.
        Text(L10n.t(label), fontSize = 13.sp, color = if (active) Color.White else ink,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
    }
}

@Composable
private fun ModeTab(label: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier.background(if (active) softBlue else Color.Transparent, RoundedCornerShape(9.dp))
        .clickable { onClick() }.padding(vertical = 9.dp), contentAlignment = Alignment.Center) {
        Text(L10n.t(label), fontSize = 13.sp, color = if (active) primary else ink2,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
private fun SummaryCard(window: List<Sample>, ind: CoreIndicator) {
    SoftCard {
        if (CoreIndicator.BLOOD_PRESSURE == ind) {
            BloodPressureBlock(window.filter { BLOOD_KINDS.contains(it.kind) })
        } else {
            val kinds = window.map { it.kind }.distinct()
            // Chooses the kind to show, in this order: a kind in the window that belongs to the
            // indicator, then any kind in the window, then the indicator's first kind, then heart
            // rate. The result is never null, even for an empty window.
            val kind = kinds.firstOrNull { it in ind.kinds } ?: kinds.firstOrNull() ?: ind.kinds.firstOrNull() ?: kindOf("heartRate")
            // Sorting by start time makes lastOrNull in OverviewMetric the most recent reading.
            val pts = window.filter { it.kind == kind }.sortedBy { it.startMs }
            OverviewMetric(ind, kind, pts)
            // Axis labels are built from the whole window, not only the chosen kind's points.
            SampleChart(pts, buildAxisLabels(window))
        }
    }
}

@Composable
private fun OverviewMetric(ind: CoreIndicator, kind: MetricKind, pts: List<Sample>) {
    val latest = pts.lastOrNull()
    Text(if (latest == null) "--" else formatDisplayValue(latest.value, kind), fontSize = 26.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun BloodPressureBlock(pts: List<Sample>) {
    val sys = pts.filter { it.kind == MetricKind.SYSTOLIC }.sortedBy { it.startMs }
    val dia = pts.filter { it.kind == MetricKind.DIASTOLIC }.sortedBy { it.startMs }
    val ls = sys.lastOrNull(); val ld = dia.lastOrNull()
    // Shows "--" unless both a systolic and a diastolic reading exist. Each value is the latest of
    // its own kind, so the pair can come from different times.
    Text(if (ls == null || ld == null) "--" else "${formatDisplayValue(ls.value, MetricKind.SYSTOLIC)}/${formatDisplayValue(ld.value, MetricKind.DIASTOLIC)}", fontSize = 26.sp, fontWeight = FontWeight.Bold)
}
