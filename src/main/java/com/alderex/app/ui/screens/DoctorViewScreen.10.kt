package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alderex.app.data.MetricItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.flagColor
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2

// Heading, an empty-state note, and one row per abnormal metric with its name and flagged value.
@Composable private fun AbnormalMetrics(list: List<MetricItem>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            L10n.t("\u5f02\u5e38\u6307\u6807"),
            color = ink,
            fontSize = fs(16f, true),
            fontWeight = FontWeight.Bold
        )
        // The heading always shows. An empty list adds a note and no rows.
        if (list.isEmpty()) {
            Text(L10n.t("\u6682\u65e0\u5f02\u5e38\u6307\u6807"), color = ink2, fontSize = fs(13f, true))
        }
        for (item in list) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The metric name is passed through L10n.t and used as a translation key.
                Text(L10n.t(item.name), color = ink2, fontSize = fs(14f, true))
                // The value's color comes from the item's flag, not from the value. The unit is
                // appended after a single space, so an empty unit leaves a trailing space.
                Text(
                    "${item.value} ${item.unit}",
                    color = flagColor(item.flag),
                    fontSize = fs(15f, true),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
