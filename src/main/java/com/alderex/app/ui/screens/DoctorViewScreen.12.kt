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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alderex.app.data.AppState
import com.alderex.app.data.Medication
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.StatusPill
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2

// 展示视图中的用药史列表
@Composable
private fun MedicationList(state: AppState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The count is put into the text before L10n.t sees it, so the string passed in is
        // different for every list size.
        Text(L10n.t("用药史（${state.medications.size}）"), color = ink, fontSize = fs(16f, true), fontWeight = FontWeight.Bold)
        // An empty list shows this placeholder, and the loop below then draws nothing.
        if (state.medications.isEmpty()) Text(L10n.t("暂无"), color = ink2, fontSize = fs(13f, true))
        state.medications.forEach { m: Medication ->
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 gives the title only the width left after the spacer and pill, so a
                    // long name ends in an ellipsis while the pill keeps its full size.
                    Text(medicationTitleLine(m), color = ink, fontSize = fs(15f, true),
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    Spacer(Modifier.size(8.dp))
                    StatusPill(m.ongoing, L10n.t("服用中"), L10n.t("已结束"))
                }
                // 日期单行显示，超出部分直接裁剪。
                Text(medicationDateLine(m), color = ink2, fontSize = fs(11f, true),
                    maxLines = 1, overflow = TextOverflow.Clip)
                // A blank or whitespace-only disease name shows the placeholder instead.
                Text(
                    L10n.t("关联：${m.diseaseName.ifBlank { L10n.t("未填") }}"),
                    color = ink2, fontSize = fs(13f, true),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
