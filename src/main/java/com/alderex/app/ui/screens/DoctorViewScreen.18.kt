package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AllergyItem
import com.alderex.app.data.AppState
import com.alderex.app.data.DiseaseEpisode
import com.alderex.app.data.Medication
import com.alderex.app.data.SurgeryItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.theme.ink2

// This file holds one slice of the doctor view screen: the medication timeline
// content, small state setters used by the screen's lambdas, and thin wrappers
// that forward arguments to the screen's composables. Members used here but
// declared elsewhere in the screen:
//   InfoBox(label: String, value: String, modifier: Modifier, flag: Boolean)
//   AllergyCard(allergies: List<AllergyItem>, onAdd: () -> Unit, onSelect: (AllergyItem) -> Unit, onDelete: (Long) -> Unit)
//   SurgeryCard(surgeries: List<SurgeryItem>, onAdd: () -> Unit, onSelect: (SurgeryItem) -> Unit, onDelete: (Long) -> Unit)
//   AllergyDialog(item: AllergyItem, onDismiss: () -> Unit, onConfirm: (String, String, String) -> Unit)
//   SurgeryDialog(item: SurgeryItem, onDismiss: () -> Unit, onConfirm: (String, String, String) -> Unit)
//   OutlinedAction(text: String, modifier: Modifier, onClick: () -> Unit)
//   PresentationView(state: AppState, onClose: () -> Unit)
//   MedicationTimelineRow(medication: Medication, isLast: Boolean, flag: Boolean, onOpen: (Long) -> Unit, onSelect: (Medication) -> Unit)
//   DiseaseTab(state: AppState, onOpen: (Long) -> Unit, onSelect: (Long) -> Unit, flag: Boolean)
//   MedicationTab(state: AppState, onOpen: (Long) -> Unit, onSelect: (Long) -> Unit, flag: Boolean)
//   DoctorViewScreen, OverviewTab, TimelineRow

@Composable
private fun medicationTimelineContent(
    state: AppState,
    hapticEnabled: Boolean,
    onOpenMedication: (Long) -> Unit,
    selectedMedication: MutableState<Medication?>
) {
    // spacedBy also puts 2dp on each side of the Spacer, so the gap between the header and the
    // first row is 2 + 8 + 2 = 12dp.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        SectionHeader(L10n.t("历史用药时间线"))
        Spacer(Modifier.height(8.dp))
        // An empty list shows only the header and this placeholder, because forEachIndexed then
        // draws no rows.
        if (state.medications.isEmpty()) {
            Text(L10n.t("暂无用药记录"), color = ink2, fontSize = 12.sp)
        }
        // isLast is true for exactly one row; with a single medication, index 0 equals lastIndex
        // 0. A tap on a row stores that medication in selectedMedication.
        state.medications.forEachIndexed { index, medication ->
            MedicationTimelineRow(medication, index == state.medications.lastIndex, hapticEnabled, onOpenMedication) { selectedMedication.value = it }
        }
    }
}

/**
 * Writing null leaves no medication selected.
 */
private fun medicationTabClearSelection(selectedMedication: MutableState<Medication?>) {
    selectedMedication.value = null
}

/**
 * The id comes from the parameter, not from selectedMedication, so the callback gets it whatever
 * the selection holds; the selection is cleared only after the callback returns.
 */
private fun medicationTabSelectAndClear(
    onOpenMedication: (Long) -> Unit,
    medication: Medication,
    selectedMedication: MutableState<Medication?>
) {
    onOpenMedication(medication.id)
    selectedMedication.value = null
}

/**
 * The value is stored unchecked; callers must pass a tab index the screen knows.
 */
private fun setDoctorViewTab(tab: MutableIntState, value: Int) {
    tab.intValue = value
}

/**
 * Accepts null, so this setter can both select and clear the overview allergy.
 */
private fun setOverviewAllergy(selectedAllergy: MutableState<AllergyItem?>, value: AllergyItem?) {
    selectedAllergy.value = value
}

private fun setOverviewSurgery(selectedSurgery: MutableState<SurgeryItem?>, value: SurgeryItem?) {
    selectedSurgery.value = value
}

/**
 * Takes a non-null item, so the card path can only select, never clear.
 */
private fun setAllergyCardItem(selectedAllergy: MutableState<AllergyItem?>, value: AllergyItem) {
    selectedAllergy.value = value
}

private fun setSurgeryCardItem(selectedSurgery: MutableState<SurgeryItem?>, value: SurgeryItem) {
    selectedSurgery.value = value
}

/**
 * The dialog text is stored as typed, with no trimming or validation.
 */
private fun setAllergyDialogField1(name: MutableState<String>, value: String) {
    name.value = value
}

private fun setAllergyDialogField2(reaction: MutableState<String>, value: String) {
    reaction.value = value
}

private fun setAllergyDialogField3(note: MutableState<String>, value: String) {
    note.value = value
}

/**
 * Null clears the selected episode.
 */
private fun setDiseaseTabEpisode(selectedEpisode: MutableState<DiseaseEpisode?>, value: DiseaseEpisode?) {
    selectedEpisode.value = value
}

@Composable
private fun allergyCardContent(
    items: List<AllergyItem>,
    onAdd: () -> Unit,
    onOpen: (AllergyItem) -> Unit,
    onDelete: (Long) -> Unit
) {
    // Arguments are forwarded by position; the callee's order must match, and swapping two lambdas
    // of the same type would still compile.
    AllergyCard(items, onAdd, onOpen, onDelete)
}

@Composable
private fun allergyDialogContent(
    item: AllergyItem,
    onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit
) {
    AllergyDialog(item, onDismiss, onSave)
}

private fun setSurgeryDialogField1(name: MutableState<String>, value: String) {
    name.value = value
}

/**
 * The year is kept as raw text and never parsed here, so non-numeric input is stored as is.
 */
private fun setSurgeryDialogField2(year: MutableState<String>, value: String) {
    year.value = value
}

private fun setSurgeryDialogField3(note: MutableState<String>, value: String) {
    note.value = value
}

@Composable
private fun surgeryCardContent(
    items: List<SurgeryItem>,
    onAdd: () -> Unit,
    onOpen: (SurgeryItem) -> Unit,
    onDelete: (Long) -> Unit
) {
    SurgeryCard(items, onAdd, onOpen, onDelete)
}

@Composable
private fun surgeryDialogContent(
    item: SurgeryItem,
    onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit
) {
    SurgeryDialog(item, onDismiss, onSave)
}

@Composable
private fun diseaseTabContent(
    state: AppState,
    onOpenDisease: (Long) -> Unit,
    onOpenDisease2: (Long) -> Unit,
    hapticEnabled: Boolean
) {
    // Both callbacks are (Long) -> Unit; keep their order, since a swap compiles silently.
    DiseaseTab(state, onOpenDisease, onOpenDisease2, hapticEnabled)
}

@Composable
private fun medicationTabContent(
    state: AppState,
    onOpenMedication: (Long) -> Unit,
    onOpenMedication2: (Long) -> Unit,
    hapticEnabled: Boolean
) {
    MedicationTab(state, onOpenMedication, onOpenMedication2, hapticEnabled)
}

@Composable
private fun timelineRowContent(
    color: Color,
    title: String,
    onOpenDisease: (Long, String) -> Unit,
    timeLabel: String,
    flag: Boolean,
    note: String,
    accentColor: Color,
    onOpenMedication: (Long, String) -> Unit
) {
    // Both callbacks are (Long, String) -> Unit and are forwarded in this order.
    TimelineRow(color, title, onOpenDisease, timeLabel, flag, note, accentColor, onOpenMedication)
}

@Composable
private fun doctorViewScreenContent(
    state: AppState,
    onBack: () -> Unit,
    onOpenAllergy: (Long) -> Unit,
    onOpenSurgery: (Long) -> Unit,
    onOpenDisease: (Long) -> Unit,
    onOpenMedication: (Long) -> Unit,
    onAddAllergy: () -> Unit,
    onAddSurgery: () -> Unit,
    onEditAllergy: (Long, String, String, String) -> Unit,
    onDeleteAllergy: (Long) -> Unit,
    onEditSurgery: (Long, String, String, String) -> Unit,
    onDeleteSurgery: (Long) -> Unit,
    hapticEnabled: Boolean
) {
    // Thirteen arguments go through by position; the allergy and surgery callbacks share types, so
    // a swap would not be caught by the compiler.
    DoctorViewScreen(state, onBack, onOpenAllergy, onOpenSurgery, onOpenDisease, onOpenMedication, onAddAllergy, onAddSurgery, onEditAllergy, onDeleteAllergy, onEditSurgery, onDeleteSurgery, hapticEnabled)
}

@Composable
private fun outlinedActionContent(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    OutlinedAction(text, modifier, onClick)
}

@Composable
private fun infoBoxContent(
    label: String,
    value: String,
    weight: Modifier,
    hapticEnabled: Boolean
) {
    // The weight modifier fills InfoBox's modifier slot, and hapticEnabled fills its flag.
    InfoBox(label, value, weight, hapticEnabled)
}

@Composable
private fun overviewTabContent(
    state: AppState,
    onAddAllergy: () -> Unit,
    onAddSurgery: () -> Unit,
    onAddDisease: () -> Unit,
    onDelete: (String, Long, String, String) -> Unit,
    onOpenAllergy: (Long) -> Unit,
    onEdit: (String, Long, String, String) -> Unit,
    onOpenSurgery: (Long) -> Unit,
    hapticEnabled: Boolean
) {
    OverviewTab(state, onAddAllergy, onAddSurgery, onAddDisease, onDelete, onOpenAllergy, onEdit, onOpenSurgery, hapticEnabled)
}

@Composable
private fun presentationViewContent(state: AppState, onOpenPresentationMode: () -> Unit) {
    // The callback fills PresentationView's onClose slot.
    PresentationView(state, onOpenPresentationMode)
}

@Composable
private fun medicationTimelineRowContent(
    medication: Medication,
    last: Boolean,
    hapticEnabled: Boolean,
    onOpenMedication: (Long) -> Unit,
    onOpenMedication2: (Medication) -> Unit
) {
    MedicationTimelineRow(medication, last, hapticEnabled, onOpenMedication, onOpenMedication2)
}
