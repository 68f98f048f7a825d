package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.text.ParsedMetric
import com.alderex.app.ui.components.FlagTag
import com.alderex.app.ui.components.LabeledField
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import kotlin.text.take

// One parsed metric as an editable card: name, value, unit, reference range and source line.
@Composable private fun MetricRow(m: ParsedMetric, onChange: (ParsedMetric) -> Unit, onDelete: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color(0xFFF8FAFD), RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.t(m.name), color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The status flag is shown only when at least one reference bound exists, because
            // without a range there is nothing to judge the value against.
            if (m.low != null || m.high != null) FlagTag(m.flag)
            IconButton(onClick = onDelete, modifier = Modifier.size(26.dp)) {
                Icon(Icons.Default.Close, contentDescription = L10n.t("删除"), tint = ink2, modifier = Modifier.size(14.dp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) {
                // Edits never change m. Each one sends a copy through onChange, and the field
                // shows whatever m the caller passes back, so a dropped update reverts the text.
                LabeledField(
                    label = L10n.t("数值"), value = m.value,
                    onValueChange = { onChange(m.copy(value = it)) },
                    keyboardType = KeyboardType.Decimal,
                )
            }
            Box(Modifier.weight(1f)) {
                LabeledField(
                    label = L10n.t("单位"), value = m.unit,
                    onValueChange = { onChange(m.copy(unit = it)) },
                )
            }
        }
        // 参考范围：可在此手动输入
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) {
                // Input is stripped to digits, dots and minus signs. Blank or unparsable results,
                // such as "-" or "1.2.3", become null and clear the lower bound.
                LabeledField(
                    label = L10n.t("参考下限"), value = m.low?.let { fmtNum(it) } ?: "",
                    onValueChange = { s -> onChange(m.copy(low = s.replace(Regex("[^0-9.\\-]"), "").takeIf { it.isNotBlank() }?.toDoubleOrNull())) },
                    keyboardType = KeyboardType.Decimal,
                    supportingText = L10n.t("可留空"),
                )
            }
            // Same parsing as the lower bound. Null leaves the upper side of the range open.
            Box(Modifier.weight(1f)) {
                LabeledField(
                    label = L10n.t("参考上限"), value = m.high?.let { fmtNum(it) } ?: "",
                    onValueChange = { s -> onChange(m.copy(high = s.replace(Regex("[^0-9.\\-]"), "").takeIf { it.isNotBlank() }?.toDoubleOrNull())) },
                    keyboardType = KeyboardType.Decimal,
                    supportingText = L10n.t("可留空"),
                )
            }
        }
        if (m.sourceLine.isNotBlank()) {
            // Only the first 60 characters of the source line are kept, and the prefix plus that
            // text go to L10n.t as one string.
            Text(L10n.t("原文：" + m.sourceLine.take(60)), color = ink2, fontSize = 10.sp)
        }
    }
}
