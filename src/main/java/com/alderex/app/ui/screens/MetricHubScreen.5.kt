package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary

// Summary card body: the latest sample, then per series its average, maximum,
// minimum and, when one is set, its reference range.
@Composable
private fun SummaryCardContent(list: List<Sample>, indicator: CoreIndicator) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The list must not be empty, because last() throws on an empty list. The latest sample is
        // the final element, not the largest stamp.
        val latest = list.last()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(L10n.t("最近一次"), fontSize = 12.sp, color = ink2)
            // A series missing from the latest sample shows "—" rather than a stale value from an
            // earlier one.
            Text(
                L10n.t(indicator.series.joinToString("  ") { s -> "${s.label} ${latest.values[s.label]?.let(::fmtNum) ?: "—"}" } + "  ${latest.stamp}"),
                fontSize = 12.sp, fontWeight = FontWeight.Bold, color = ink,
            )
        }
        indicator.series.forEach { spec ->
            val vals = list.mapNotNull { it.values[spec.label] }
            // This guard keeps max() and min() from throwing on an empty list. A series with no
            // values at all is skipped, along with its reference range. Samples lacking the label
            // are left out, so 120, 130 and 140 average to 130.
            if (vals.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(L10n.t(spec.label), fontSize = 12.sp, color = ink2)
                    Text(
                        L10n.t("均值 ${fmtNum(vals.average())} · 最高 ${fmtNum(vals.max())} · 最低 ${fmtNum(vals.min())}"),
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = ink,
                    )
                }
                // Either bound alone is enough to show the range, and the unset side renders as
                // "—".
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
