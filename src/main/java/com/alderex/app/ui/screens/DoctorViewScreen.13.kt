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
import com.alderex.app.data.Medication
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2

// Current medications section of the presentation view: name, dosage and frequency per row.
@Composable
private fun MedicationList(list: List<Medication>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            L10n.t("正在服用（${list.size}）"),
            color = ink,
            fontSize = fs(16f, true),
            fontWeight = FontWeight.Bold
        )
        // An empty list still shows the header with a count of 0, then this placeholder; the loop
        // below draws no rows.
        if (list.isEmpty()) {
            Text(L10n.t("暂无"), color = ink2, fontSize = fs(13f, true))
        }
        list.forEach {
            // SpaceBetween keeps the name left and dosage right; Top alignment keeps both on the
            // first line if either wraps.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Only the name goes through L10n.t; dosage and frequency show as stored, e.g. "5
                // mg · daily".
                Text(L10n.t(it.name), color = ink2, fontSize = fs(14f, true))
                Text(
                    "${it.dosage} · ${it.frequency}",
                    color = ink,
                    fontSize = fs(14f, true),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
