package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AppState
import com.alderex.app.data.DiseaseEpisode
import com.alderex.app.data.Medication
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.StatusPill
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.ok
import com.alderex.app.ui.theme.warn

// Disease-history tab: lists each disease episode on a timeline with a status pill,
// an optional note and row actions, and asks for confirmation before deleting one.
@Composable
private fun DiseaseTab(state: AppState, onEdit: (Long) -> Unit, onDelete: (Long) -> Unit, editable: Boolean) {
    // Holds the episode awaiting delete confirmation; null means no dialog is shown. Row actions
    // only set it, so nothing is deleted straight from a row.
    var pendingDelete by remember { mutableStateOf<DiseaseEpisode?>(null) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        SoftCard {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                SectionHeader(L10n.t("历史疾病时间线"))
                Spacer(Modifier.height(8.dp))
                // With no episodes the loop draws no rows, so this text is all the card shows.
                if (state.diseases.isEmpty()) Text(L10n.t("暂无疾病记录"), color = ink2, fontSize = 12.sp)
                state.diseases.forEachIndexed { idx, d ->
                    TimelineRow(
                        color = if (d.ongoing) warn else ok,
                        title = d.name,
                        trailing = { StatusPill(d.ongoing, L10n.t("持续治疗中"), L10n.t("已康复")) },
                        subtitle = buildString {
                            append(L10n.t("起病 ${d.onsetDate}"))
                            append(L10n.t(if (d.ongoing) " · 未填康复时间" else " · 康复 ${d.recoveryDate}"))
                            // A blank or whitespace-only note is skipped, so the subtitle never
                            // ends with an empty separator.
                            if (d.note.isNotBlank()) append(" · ${d.note}")
                        },
                        isLast = idx == state.diseases.lastIndex,
                        actions = { diseaseRowActions(editable, onEdit, d) { pendingDelete = it } }
                    )
                }
            }
        }
    }
    // Confirm passes only the id to onDelete and then clears the state. Dismiss just clears it, so
    // the episode stays.
    pendingDelete?.let { dz ->
        ConfirmDialog(L10n.t("删除这条疾病记录？"), L10n.t("「${dz.name}」将从疾病时间线移除，关联用药保留但不再显示疾病归属，不可恢复。"),
            onDismiss = { pendingDelete = null },
            onConfirm = { onDelete(dz.id); pendingDelete = null }
        )
    }
}

private fun medicationSelected(onEdit: (Medication) -> Unit, m: Medication) = onEdit(m)

/**
 * Passes only the id, unlike medicationSelected, which hands over the whole Medication.
 */
private fun medicationIdSelected(onEdit: (Long) -> Unit, m: Medication) = onEdit(m.id)
