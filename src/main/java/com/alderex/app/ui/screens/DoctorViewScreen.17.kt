package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alderex.app.data.AppState
import com.alderex.app.data.DiseaseEpisode
import com.alderex.app.data.Medication
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SoftCard

@Composable
private fun DiseaseEpisodeActions(
    episode: DiseaseEpisode,
    canEdit: Boolean,
    onDiseaseLinkedReportSelected: (Long) -> Unit,
    editingDisease: MutableState<DiseaseEpisode?>
) {
    if (!canEdit) {
        Row(verticalAlignment = Alignment.Top) {
            IconButton(
                onClick = { onDiseaseLinkedReportSelected(episode.id) },
                modifier = Modifier.size(30.dp)
            ) {
                // The content description goes through L10n.t so screen readers get the localized
                // label.
                Icon(
                    Icons.Rounded.GridView,
                    L10n.t("查看报告"),
                    modifier = Modifier.size(20.dp)
                )
            }
            // Editing starts by putting this episode into the shared editingDisease state rather
            // than through a callback.
            IconButton(
                onClick = { setDiseaseState(editingDisease, episode) },
                modifier = Modifier.size(30.dp)
            ) {
                Icon(
                    Icons.Rounded.Edit,
                    L10n.t("编辑"),
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}

/**
 * Hands the episode id to the caller, then clears the shared editing state. The id arrives as a
 * parameter, so clearing afterwards cannot affect the value already passed on.
 */
private fun diseaseEpisodeSelectAndClear(
    episodeId: Long,
    editingDisease: MutableState<DiseaseEpisode?>,
    onDiseaseLinkedReportSelected: (Long) -> Unit
) {
    onDiseaseLinkedReportSelected(episodeId)
    setDiseaseState(editingDisease, null)
}

@Composable
private fun MedicationTab(
    state: AppState,
    onMedicationsChanged: (Long) -> Unit,
    onDeleteMedication: (Long) -> Unit,
    canEdit: Boolean
) {
    // Held across recompositions. Null means no deletion is pending and no dialog is drawn; a
    // non-null medication opens the confirmation dialog below.
    val deletingMedication = remember { mutableStateOf<Medication?>(null) }
    // Scrolls vertically so a long medication card stays reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        SoftCard {
            medicationCardContent(state, canEdit, onMedicationsChanged, deletingMedication)
        }
    }
    // Confirmation dialog shown while a medication is pending deletion
    deletingMedication.value?.let { medication ->
        ConfirmDialog(
            title = L10n.t("删除这条用药记录？"),
            message = L10n.t("「${medication.name}」将从用药时间线移除，疾病时间线不受影响，不可恢复。"),
            onDismiss = { medicationDeleteDismiss(deletingMedication) },
            onConfirm = { medicationDeleteConfirm(onDeleteMedication, medication, deletingMedication) }
        )
    }
}
