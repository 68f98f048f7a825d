package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2

@Composable
private fun EmptyState(indicator: CoreIndicator) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label is interpolated before L10n.t, so the text being looked up differs for each
        // indicator.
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
            // English gets its own word order: only the label goes through L10n.t and "trend"
            // follows it. The Chinese header is built directly, with full-width brackets and no
            // lookup.
            SectionHeader(if (L10n.isEnglish()) "${L10n.t(indicator.label)} trend (${indicator.unit})" else "${indicator.label}趋势（${indicator.unit}）")
            // The count is list.size, so every sample passed in is counted, repeats included, and
            // it always matches what LineChart below receives.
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
