package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alderex.app.data.AppState
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.StatusPill
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2

// Disease history section of the presentation view: each episode with its status pill and date range.
@Composable
fun presentationViewDiseases(
    state: AppState
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The count is interpolated before L10n.t, so each list size passes a different key.
        Text(L10n.t("疾病史（${state.diseases.size}）"), color = ink, fontSize = fs(16f, true), fontWeight = FontWeight.Bold)
        // With an empty list this placeholder is the only entry, since the loop draws nothing.
        if (state.diseases.isEmpty()) Text(L10n.t("暂无"), color = ink2, fontSize = fs(13f, true))
        state.diseases.forEach { d ->
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Disease names also pass through L10n.t, the same as the fixed labels.
                    Text(L10n.t(d.name), color = ink, fontSize = fs(15f, true), fontWeight = FontWeight.Bold)
                    Spacer(Modifier.size(8.dp))
                    StatusPill(d.ongoing, L10n.t("持续治疗中"), L10n.t("已康复"))
                }
                // The recovery date is read only when the episode is not ongoing, so ongoing
                // episodes always show the treatment label instead.
                Text(
                    text = L10n.t("起病 ${d.onsetDate}") + L10n.t(if (d.ongoing) " · 持续治疗中" else " · 康复 ${d.recoveryDate}"),
                    color = ink2, fontSize = fs(13f, true)
                )
            }
        }
    }
}
