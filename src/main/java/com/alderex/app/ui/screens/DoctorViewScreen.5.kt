package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AllergyItem
import com.alderex.app.data.AppState
import com.alderex.app.data.SurgeryItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2

// Diagnosis history of the overview tab: at most four episodes are listed.
@Composable
private fun diagnosisHistorySection(state: AppState) {
  Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
    SectionHeader(title = L10n.t("诊断治疗史"))
    if (state.diseases.isEmpty()) Text(
      text = L10n.t("暂无疾病记录"),
      fontSize = 12.sp,
      color = ink2
    )
    // Only the first four episodes in list order are shown. An empty list draws no rows here, just
    // the placeholder above.
    state.diseases.take(4).forEach { episode ->
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
      ) {
        Text(text = episode.onsetDate, fontSize = 12.sp, color = ink2)
        // The episode name goes through L10n.t, but the onset date is shown as stored.
        Text(text = L10n.t(episode.name), fontSize = 13.sp, color = ink, fontWeight = FontWeight.Bold)
      }
    }
  }
}

private fun closeAllergyDialog(open: MutableState<Boolean>) {
  setOverviewAllergyDialogOpen(open, false)
}

// Saves the allergy being edited (id 0 for a new one) and closes the dialog.
private fun saveAllergy(
  onSave: (Long, String, String, String) -> Unit,
  editing: MutableState<AllergyItem?>,
  open: MutableState<Boolean>,
  name: String,
  reaction: String,
  note: String
) {
  // Reads the edited item's id before the dialog is closed. 0 marks a new entry when nothing is
  // being edited.
  onSave(overviewAllergyItem(editing)?.id ?: 0L, name, reaction, note)
  setOverviewAllergyDialogOpen(open, false)
}

private fun closeSurgeryDialog(open: MutableState<Boolean>) {
  setOverviewSurgeryDialogOpen(open, false)
}

// Saves the surgery being edited (id 0 for a new one) and closes the dialog.
private fun saveSurgery(
  onSave: (Long, String, String, String) -> Unit,
  editing: MutableState<SurgeryItem?>,
  open: MutableState<Boolean>,
  name: String,
  date: String,
  note: String
) {
  // Same rule as for allergies: the id is read before closing, and 0 means a new surgery.
  onSave(overviewSurgeryItem(editing)?.id ?: 0L, name, date, note)
  setOverviewSurgeryDialogOpen(open, false)
}

@Composable
private fun AllergyCard(
  list: List<AllergyItem>,
  onAdd: () -> Unit,
  onSelect: (AllergyItem) -> Unit,
  onDelete: (Long) -> Unit
) {
  // This state is kept across recompositions but lost when the card leaves composition.
  val deleteTarget = remember { mutableStateOf<AllergyItem?>(null) }
  SoftCard { allergyCardContent(list, onAdd, onSelect, deleteTarget) }
  // The confirm dialog shows only while a delete target is set. The confirm action acts on the
  // allergy captured here.
  deleteTarget.value?.let { allergy ->
    ConfirmDialog(
      title = L10n.t("删除这条过敏史？"),
      body = L10n.t("「${allergy.name}」将从过敏史中移除，删除后不可恢复。"),
      onDismiss = { dismissDeleteConfirm(deleteTarget) },
      onConfirm = { confirmDeleteAllergy(onDelete, allergy, deleteTarget) }
    )
  }
}
