package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

// Calendar view for the metric hub: a month grid of recorded days with previous and
// next month arrows, and the list of samples for the selected day.
@androidx.compose.runtime.Composable
private fun CalendarView(list: List<Sample>, indicator: CoreIndicator) {
    // Samples are grouped by date in input order, and the grouping is rebuilt only when the list
    // instance changes.
    val byDate = remember(list) {
        val out = mutableMapOf<LocalDate, MutableList<Sample>>()
        list.forEach { out.getOrPut(it.date) { mutableListOf() }.add(it) }
        out
    }
    // The list must not be empty, because last() throws on an empty list. The month state has no
    // key, so a navigated month survives a new list, while the selection resets to the last
    // sample's date.
    var month by remember { mutableStateOf(YearMonth.from(list.last().date)) }
    var selected by remember(list) { mutableStateOf(list.last().date) }

    // Weeks start on Monday, so the first day's offset is its ISO day-of-week minus one.
    val firstDow = month.atDay(1).dayOfWeek.value - 1
    val daysIn = month.lengthOfMonth()
    // This is ceiling division for the number of grid rows. A Sunday start (offset 6) with 31 days
    // gives (6 + 31 + 6) / 7 = 6 rows.
    val weeks = (firstDow + daysIn + 6) / 7
    val recordedDays = byDate.keys.count { YearMonth.from(it) == month }

    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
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
                    if (day !in 1..daysIn) {
                        // The empty cell keeps the same height so rows stay aligned.
                        Box(Modifier.weight(1f).height(46.dp))
                    } else {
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

        // The selected date can lie outside the shown month, and its samples are still listed
        // here.
        val records = byDate[selected].orEmpty()
        Spacer(Modifier.height(10.dp))
        Box(
            Modifier.fillMaxWidth().height(1.dp).background(line),
        )
        Spacer(Modifier.height(10.dp))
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
                        // Values follow the indicator's series order, and labels missing from the
                        // sample are skipped.
                        indicator.series.forEach { spec ->
                            sample.values[spec.label]?.let { v ->
                                val conv = inRef(spec, v)
                                Text(
                                    "${spec.label} ${fmtNum(v)}",
                                    color = if (conv) ink else bad,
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
