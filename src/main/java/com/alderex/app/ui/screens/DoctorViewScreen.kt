/*
 * Shows a member's records from AppState as a scaffold with three tabs (overview, disease
 * timeline, medication timeline) or, in its place, a read-only presentation view with enlarged
 * type. DoctorViewScreen owns two remembered values, the selected tab index and the presentation
 * flag, and hands both down, so the top bar, the tab row and the overview's button all change the
 * same two states. Data is only read here; every edit and delete leaves the file through the
 * caller's callbacks, and new allergies and surgeries are saved with id 0. Deletes are two-step: a
 * row's delete button stores the item in local pending state, and a ConfirmDialog shown while that
 * state is non-null calls the delete callback and then clears it. Most labels pass through L10n.t,
 * and presentation sizes go through fs, which scales by 1.32.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AllergyItem
import com.alderex.app.data.AppState
import com.alderex.app.data.DiseaseEpisode
import com.alderex.app.data.Medication
import com.alderex.app.data.MetricItem
import com.alderex.app.data.SurgeryItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.DateTimeField
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.StatusPill
import com.alderex.app.ui.components.flagColor
import com.alderex.app.ui.theme.Bad
import com.alderex.app.ui.theme.Ink
import com.alderex.app.ui.theme.Ink2
import com.alderex.app.ui.theme.Primary
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.ok
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue
import com.alderex.app.ui.theme.warn

/**
 * Entry point of the screen. It keeps the tab index and the presentation flag, picks one of two
 * top bars from the flag, and passes every callback on unchanged to DoctorViewScreenContent. All
 * callbacks default to no-ops and showActions to false, so a caller passing only state and onBack
 * gets a browsable screen whose edits and deletes reach nothing outside and whose share and export
 * row is hidden.
 */
@Composable
fun DoctorViewScreen(
    state: AppState,
    onBack: () -> Unit,
    onDiseaseEdit: (Long) -> Unit = {},
    onDiseaseDelete: (Long) -> Unit = {},
    onMedicationEdit: (Long) -> Unit = {},
    onMedicationDelete: (Long) -> Unit = {},
    onExport: () -> Unit = {},
    onShare: () -> Unit = {},
    onAllergySave: (allergyId: Long, name: String, reaction: String, note: String) -> Unit = { _, _, _, _ -> },
    onAllergyDelete: (Long) -> Unit = {},
    onSurgerySave: (Long, String, String, String) -> Unit = { _, _, _, _ -> },
    onSurgeryDelete: (Long) -> Unit = {},
    showActions: Boolean = false,
) {
    // Starts at 0, the overview. Held with remember, so the choice lasts across recompositions but
    // restarts at 0 when this composable leaves and re-enters composition.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Off at first. Read by the top bar, the container colour and the content, so flipping it
    // swaps header, background and body in one recomposition.
    val presentation = remember { mutableStateOf(false) }
    // Rebuilt on every composition, so L10n.t is asked again each time. Its order must match the
    // when in DoctorViewScreenContent: index 0 draws the overview, 1 the disease tab and any other
    // index the medication tab.
    val tabs = listOf(L10n.t("概览"), L10n.t("疾病史"), L10n.t("用药史"))

    // Used for both the back arrow and the save slot of the presentation top bar, so in
    // presentation mode neither leaves the screen; only the normal top bar calls onBack.
    val selectExitPresentation: () -> Unit = { presentation.value = false }

    Scaffold(
        topBar = {
            if (presentation.value) {
                // The save slot of DetailTopBar doubles as the exit control, with its label set
                // through saveText.
                DetailTopBar(
                    title = L10n.t("健康摘要 · 展示模式"),
                    onBack = selectExitPresentation,
                    onSave = selectExitPresentation,
                    saveText = L10n.t("退出展示"),
                )
            } else {
                // The member name is placed inside the string handed to L10n.t, so the lookup key
                // differs for each member.
                DetailTopBar(
                    title = L10n.t("👤 ${state.member.name} · 健康摘要"),
                    onBack = onBack,
                )
            }
        },
        containerColor = if (presentation.value) Color.White else bg,
    ) { padding ->
        DoctorViewScreenContent(
            state = state, onExport = onExport, onShare = onShare,
            onAllergySave = onAllergySave, onAllergyDelete = onAllergyDelete,
            onSurgerySave = onSurgerySave, onSurgeryDelete = onSurgeryDelete,
            showActions = showActions, onDiseaseEdit = onDiseaseEdit,
            onDiseaseDelete = onDiseaseDelete, onMedicationEdit = onMedicationEdit,
            onMedicationDelete = onMedicationDelete, presentation = presentation,
            selectedTab = selectedTab, tabs = tabs, padding = padding,
        )
    }
}

/**
 * Tab row and tab content, or the presentation view while presenting. showActions shows the share
 * and export buttons.
 */
@Composable
private fun DoctorViewScreenContent(
    state: AppState,
    onExport: () -> Unit,
    onShare: () -> Unit,
    onAllergySave: (Long, String, String, String) -> Unit,
    onAllergyDelete: (Long) -> Unit,
    onSurgerySave: (Long, String, String, String) -> Unit,
    onSurgeryDelete: (Long) -> Unit,
    showActions: Boolean,
    onDiseaseEdit: (Long) -> Unit,
    onDiseaseDelete: (Long) -> Unit,
    onMedicationEdit: (Long) -> Unit,
    onMedicationDelete: (Long) -> Unit,
    presentation: MutableState<Boolean>,
    selectedTab: MutableIntState,
    tabs: List<String>,
    padding: PaddingValues,
) {
        // Scaffold padding keeps the body below the top bar. Nothing scrolls at this level; each
        // tab and the presentation view add their own vertical scroll.
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Tab row (hidden while presenting)
            if (!presentation.value) {
                // The same MutableIntState drives the indicator here and the when below, so one
                // tap updates both in the same recomposition.
                TabRow(
                    selectedTabIndex = selectedTab.intValue,
                    containerColor = Color.White,
                    contentColor = primary
                ) {
                    // Each Tab writes its own position in the tabs list into selectedTab through
                    // setDoctorViewTab.
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTab.intValue == index,
                            onClick = { setDoctorViewTab(selectedTab, index) },
                            text = {
                                Text(
                                    text = title,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 13.sp
                                )
                            }
                        )
                    }
                }
            }

            // Presentation mode
            if (presentation.value) {
                // Presentation replaces the whole tab area. Its exit button is a second way out
                // besides the top bar, and both clear the same flag.
                PresentationView(state, onClick = { presentation.value = false })
            } else when (selectedTab.intValue) {
                // The overview gets its own callback that turns presentation on.
                0 -> OverviewTab(
                    state,
                    onShare,
                    onExport,
                    { presentation.value = true },
                    onAllergySave,
                    onAllergyDelete,
                    onSurgerySave,
                    onSurgeryDelete,
                    showActions
                )
                // Both list tabs are passed false as their last argument, so their row actions show.
                1 -> DiseaseTab(state, onDiseaseEdit, onDiseaseDelete, false)
                else -> MedicationTab(state, onMedicationEdit, onMedicationDelete, false)
            }
        }
}

/**
 * Small rounded tile with a label over a bold value, both centred. The caller's modifier comes
 * first, so a weight or fillMaxWidth passed in sizes the tile before the background and the inner
 * vertical padding are applied. With big true, fs scales both sizes by 1.32: 10sp becomes 13.2sp
 * and 15sp becomes 19.8sp.
 */
@Composable
private fun InfoBox(label: String, value: String, modifier: Modifier = Modifier, big: Boolean = false) {
    Box(
        modifier = modifier
            .background(softBlue, RoundedCornerShape(10.dp))
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Label and value are both passed through L10n.t.
            Text(text = L10n.t(label), color = ink2, fontSize = fs(10f, big))
            // Values built by OverviewTab, such as the height text with its unit, are looked up as
            // whole strings, number included.
            Text(text = L10n.t(value), color = ink, fontWeight = FontWeight.Bold, fontSize = fs(15f, big))
        }
    }
}

// Overview tab: basic figures, blood type, allergy and surgery cards, the action buttons
// and the edit dialogs for allergies and surgeries.
@Composable
private fun OverviewTab(state: AppState, onShare: () -> Unit, onExport: () -> Unit, onAction: () -> Unit, onAllergySave: (Long, String, String, String) -> Unit, onAllergyDelete: (Long) -> Unit, onSurgerySave: (Long, String, String, String) -> Unit, onSurgeryDelete: (Long) -> Unit, showActions: Boolean = false) {
    // m supplies every figure in the first two rows of tiles.
    val m = state.member
    // Any flag other than this one exact literal counts as abnormal, blank or unknown flags
    // included. PresentationView builds its list with the same test.
    val abnormal = state.metrics.filter { it.flag != "正常" }
    // Only medications marked ongoing reach the current-medication card.
    val ongoing = state.medications.filter { it.ongoing }
    // null means the dialog adds a new allergy; a non-null item means it edits that item.
    // Visibility is kept apart in the flag below, so the add path must reset this to null before
    // opening.
    var editingAllergy by remember { mutableStateOf<AllergyItem?>(null) }
    var allergyDialogOpen by remember { mutableStateOf(false) }
    // Same pair as for allergies: the surgery being edited, or null for a new one, plus its own
    // visibility flag.
    var editingSurgery by remember { mutableStateOf<SurgeryItem?>(null) }
    var surgeryDialogOpen by remember { mutableStateOf(false) }
    // The whole tab scrolls as one column with 10dp between cards.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Three tiles with weight 1 each split the row width equally; the second row does the
        // same.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            InfoBox(L10n.t("性别"), m.gender, Modifier.weight(1f))
            InfoBox(L10n.t("年龄"), L10n.t("${m.age}岁"), Modifier.weight(1f))
            InfoBox(L10n.t("身高"), "${m.heightCm}cm", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // toInt truncates rather than rounds, so a weightKg of 68.9 shows as 68kg.
            InfoBox(L10n.t("体重"), "${m.weightKg.toInt()}kg", Modifier.weight(1f))
            // The BMI label is passed without L10n.t here, but InfoBox still looks it up.
            InfoBox("BMI", m.bmiText, Modifier.weight(1f))
            InfoBox(L10n.t("体型"), L10n.t(m.bmiCategory), Modifier.weight(1f))
        }
        // The blood row appears when either field has text; with both blank it is left out.
        if (m.bloodType.isNotBlank() || m.rhFactor.isNotBlank()) {
            // Blank parts become null and are dropped before joining, so the middle-dot separator
            // appears only between two present parts. Example: a filled bloodType with a blank
            // rhFactor gives only the blood-type part; both filled give the two joined by the dot.
            // Only the Rh value goes through L10n.t.
            val blood = listOf(m.bloodType.takeIf { it.isNotBlank() }?.let { "$it 型" }, m.rhFactor.takeIf { it.isNotBlank() }?.let { "Rh ${L10n.t(it)}" }).filterNotNull().joinToString(" · ")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { InfoBox(L10n.t("血型"), blood, Modifier.fillMaxWidth()) }
        }

        // The first two cards get the filtered lists; the history card reads the whole state.
        SoftCard { keyAbnormalSection(abnormal) }
        SoftCard { currentMedicationSection(ongoing) }
        SoftCard { diagnosisHistorySection(state) }
        // Add clears editingAllergy before opening; tapping a row stores that row first. Delete
        // goes straight to onAllergyDelete, because AllergyCard runs its own confirmation before
        // calling it.
        AllergyCard(state.allergies, { editingAllergy = null; allergyDialogOpen = true }, { editingAllergy = it; allergyDialogOpen = true }, onAllergyDelete)
        // Same wiring for surgeries, with SurgeryCard confirming deletes itself.
        SurgeryCard(state.surgeries, { editingSurgery = null; surgeryDialogOpen = true }, { editingSurgery = it; surgeryDialogOpen = true }, onSurgeryDelete)
        // Share and export show only when showActions is true, which DoctorViewScreen defaults to
        // false.
        if (showActions) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedAction(L10n.t("📤 分享摘要"), Modifier.weight(1f), onShare)
                OutlinedAction(L10n.t("📄 导出文件"), Modifier.weight(1f), onExport)
            }
        }
        // onAction is the lambda from DoctorViewScreenContent that sets the presentation flag, so
        // this button swaps the whole tab area for PresentationView.
        Button(onAction, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Primary), content = enterPresentationContent)
    }
    // The dialog is in composition only while the flag is true, so its remembered text fields
    // start again from editingAllergy every time it opens.
    if (allergyDialogOpen) {
        // Dismissing only hides the dialog and leaves editingAllergy set; both open paths write
        // editingAllergy again before opening, so the stale value is never shown.
        AllergyDialog(editingAllergy, { allergyDialogOpen = false }) { name, reaction, note ->
            // 0 marks a new entry when nothing is being edited.
            onAllergySave(editingAllergy?.id ?: 0L, name, reaction, note)
            // Closing and clearing come after onAllergySave, which has already read the id from
            // editingAllergy.
            allergyDialogOpen = false
            editingAllergy = null
        }
    }
    // Mirrors the allergy dialog: fresh fields on each opening, dismiss only hides it.
    if (surgeryDialogOpen) {
        SurgeryDialog(editingSurgery, { surgeryDialogOpen = false }) { name, date, note ->
            onSurgerySave(editingSurgery?.id ?: 0L, name, date, note)
            surgeryDialogOpen = false
            editingSurgery = null
        }
    }
}

// Opens the allergy dialog with a blank entry.
private fun onAddAllergy(
    setAllergyItem: (AllergyItem) -> Unit,
    setAllergyDialogShown: (Boolean) -> Unit,
) {
    // Unlike OverviewTab's inline add, which sets null, this passes a default-constructed
    // AllergyItem; AllergyDialog shows its add title for it only if that item's id is 0.
    setAllergyItem(AllergyItem())
    setAllergyDialogShown(true)
}

/**
 * Opens the allergy dialog on an existing item: the caller's setters get the item and then true.
 */
private fun onPickAllergy(
    setAllergyItem: (AllergyItem) -> Unit,
    setAllergyDialogShown: (Boolean) -> Unit,
    item: AllergyItem,
) {
    setAllergyItem(item)
    setAllergyDialogShown(true)
}

// Opens the surgery dialog with a blank entry.
private fun onAddSurgery(
    setSurgeryItem: (SurgeryItem) -> Unit,
    setSurgeryDialogShown: (Boolean) -> Unit,
) {
    // Same as onAddAllergy for surgeries: a default-constructed SurgeryItem, then the flag set to
    // true.
    setSurgeryItem(SurgeryItem())
    setSurgeryDialogShown(true)
}

/**
 * Opens the surgery dialog on an existing item, writing the item first and then the visible flag.
 */
private fun onPickSurgery(
    setSurgeryItem: (SurgeryItem) -> Unit,
    setSurgeryDialogShown: (Boolean) -> Unit,
    item: SurgeryItem,
) {
    setSurgeryItem(item)
    setSurgeryDialogShown(true)
}

// ── 关键异常 ────────────────────────────────────────────────
@Composable
private fun keyAbnormalSection(abnormal: List<MetricItem>) {
    // The 7dp spacing applies alike between the header, the empty-state line and each row.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        SectionHeader(L10n.t("关键异常（近 3 月）"))
        // The empty line and the rows never show together, because forEach draws nothing for an
        // empty list.
        if (abnormal.isEmpty()) Text(L10n.t("暂无异常指标"), color = ink2, fontSize = 12.sp)
        abnormal.forEach { m ->
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text(L10n.t(m.name), color = ink2, fontSize = 13.sp)
                // The value and unit are shown untranslated, coloured by flagColor from the
                // metric's flag.
                Text(
                    "${m.value} ${m.unit}",
                    color = flagColor(m.flag),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// ── 当前用药 ────────────────────────────────────────────────
@Composable
private fun currentMedicationSection(
    meds: List<Medication>,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        SectionHeader(L10n.t("当前用药"))
        // Same empty-state pattern as the abnormal section.
        if (meds.isEmpty()) Text(L10n.t("无正在服用的药物"), color = ink2, fontSize = 12.sp)
        meds.forEach { m ->
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text(L10n.t(m.name), color = ink2, fontSize = 13.sp)
                Text(
                    "${m.dosage} · ${m.frequency}",
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// Diagnosis history of the overview tab: at most four episodes are listed.
@Composable
private fun diagnosisHistorySection(state: AppState) {
  Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
    SectionHeader(text = L10n.t("诊断治疗史"))
    if (state.diseases.isEmpty()) Text(
      text = L10n.t("暂无疾病记录"),
      fontSize = 12.sp,
      color = ink2
    )
    // take(4) keeps list order, so with six episodes only indices 0 to 3 appear; which four those
    // are depends on how AppState orders diseases.
    state.diseases.take(4).forEach { episode ->
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
      ) {
        // The onset date is shown as stored, on the left; the translated name sits on the right.
        Text(text = episode.onsetDate, fontSize = 12.sp, color = ink2)
        Text(text = L10n.t(episode.name), fontSize = 13.sp, color = ink, fontWeight = FontWeight.Bold)
      }
    }
  }
}

/**
 * Hides the allergy dialog by clearing the given flag.
 */
private fun closeAllergyDialog(open: MutableState<Boolean>) {
  open.value = false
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
  // The id is read before the dialog closes. Unlike OverviewTab's inline save, editing is not
  // reset here, so a later add must set it to null itself.
  onSave(editing.value?.id ?: 0L, name, reaction, note)
  closeAllergyDialog(open)
}

/**
 * Hides the surgery dialog by clearing the given flag.
 */
private fun closeSurgeryDialog(open: MutableState<Boolean>) {
  open.value = false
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
  // Same order as saveAllergy: forward with id 0 or the edited id, then close, leaving editing as
  // it was.
  onSave(editing.value?.id ?: 0L, name, date, note)
  closeSurgeryDialog(open)
}

/**
 * Wraps the allergy list in a SoftCard and owns the pending-delete state. Rows only mark an
 * allergy; the ConfirmDialog composed below while the mark is non-null either deletes through
 * onDelete or drops the mark on dismiss.
 */
@Composable
private fun AllergyCard(
  list: List<AllergyItem>,
  onAdd: () -> Unit,
  onSelect: (AllergyItem) -> Unit,
  onDelete: (Long) -> Unit
) {
  // Local to this card, so a pending delete is forgotten if the card leaves composition.
  val deleteTarget = remember { mutableStateOf<AllergyItem?>(null) }
  // Passing a MutableState as the fourth argument selects the first allergyCardContent overload,
  // which draws rows; the overload taking a (Long) -> Unit would build a whole AllergyCard
  // instead.
  SoftCard { allergyCardContent(list, onAdd, onSelect, deleteTarget) }
  // The allergy name is embedded in the message before L10n.t, so the lookup key varies per
  // allergy.
  deleteTarget.value?.let { allergy ->
    ConfirmDialog(
      title = L10n.t("删除这条过敏史？"),
      message = L10n.t("「${allergy.name}」将从过敏史中移除，删除后不可恢复。"),
      onDismiss = { dismissDeleteConfirm(deleteTarget) },
      onConfirm = { confirmDeleteAllergy(onDelete, allergy, deleteTarget) }
    )
  }
}

/**
 * Clearing the pending allergy removes the confirmation dialog on the next recomposition.
 */
private fun dismissDeleteConfirm(deleteTarget: MutableState<AllergyItem?>) {
  setOverviewAllergy(deleteTarget, null)
}

/**
 * onDelete gets the allergy's id before the delete target is set back to null.
 */
private fun confirmDeleteAllergy(onDelete: (Long) -> Unit, allergy: AllergyItem, deleteTarget: MutableState<AllergyItem?>) {
  onDelete(allergy.id)
  dismissDeleteConfirm(deleteTarget)
}

// Content of the allergy card: a header with an add button and one row per allergy.
// Tapping a row or its edit button opens the editor; the delete button marks the allergy for confirmation.
@Composable
private fun allergyCardContent(
    allergies: List<AllergyItem>,
    onAdd: () -> Unit,
    onEdit: (AllergyItem) -> Unit,
    pendingDelete: MutableState<AllergyItem?>,
) {
    // SpaceBetween keeps the add button at the right edge of the header row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        SectionHeader(L10n.t("过敏史"))
        // Zero content padding stops the text button from adding height to the header row.
        TextButton(onClick = onAdd, contentPadding = PaddingValues(0.dp)) {
            allergyAddContent()
        }
    }
    if (allergies.isEmpty()) {
        Text(L10n.t("暂无已知过敏"), fontSize = 12.sp, color = Ink2)
    }
    allergies.forEach { allergy ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column all width left after the two fixed 32dp icon buttons;
            // the whole column is the tap target for editing.
            Column(modifier = Modifier.weight(1f).clickable { onEdit(allergy) }.padding(end = 8.dp)) {
                Text(L10n.t(allergy.name), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining: reaction "rash" with a blank note gives
                // just "rash", and with both blank the string is empty and the second line is
                // skipped. Neither part is translated, unlike the name above.
                val note = listOfNotNull(allergy.reaction.takeIf { it.isNotBlank() }, allergy.note.takeIf { it.isNotBlank() }).joinToString(" · ")
                if (note.isNotBlank()) {
                    Text(note, fontSize = 11.sp, color = Ink2, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                IconButton(onClick = { onEdit(allergy) }, modifier = Modifier.size(32.dp)) {
                    allergyEditIcon()
                }
                // This only marks the allergy; removal happens in AllergyCard's confirmation.
                IconButton(onClick = { pendingDelete.value = allergy }, modifier = Modifier.size(32.dp)) {
                    allergyDeleteIcon()
                }
            }
        }
    }
}

// Buttons of the delete confirmation: both close it, confirming also removes the allergy.
@Composable
private fun allergyDeleteActions(
    allergy: AllergyItem,
    onRemove: (Long) -> Unit,
    pendingDelete: MutableState<AllergyItem?>,
) {
    TextButton(onClick = { pendingDelete.value = null }) {
        Text(L10n.t("取消"))
    }
    // onRemove runs before the state is cleared; allergy is the captured parameter, so its id is
    // still at hand after the clear.
    TextButton(onClick = { onRemove(allergy.id); pendingDelete.value = null }) {
        Text(L10n.t("删除"), color = Bad)
    }
}

// Surgery history: header with an add button, then one row per item with edit and delete actions.
@Composable
private fun surgeryCardContent(
    list: List<SurgeryItem>,
    onAdd: () -> Unit,
    onEdit: (SurgeryItem) -> Unit,
    state: androidx.compose.runtime.MutableState<SurgeryItem?>,
) {
    // The fourth parameter, named state, is the pending-delete holder owned by SurgeryCard.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SectionHeader(L10n.t("手术史"))
        TextButton(onClick = onAdd, contentPadding = PaddingValues(0.dp)) {
            surgeryAddContent()
        }
    }
    if (list.isEmpty()) {
        Text(L10n.t("暂无手术记录"), color = ink2, fontSize = 12.sp)
    }
    list.forEach { s ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // As in the allergy rows, the weighted text column is both the layout filler and the
            // tap target for editing.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onEdit(s) }
                    .padding(end = 8.dp),
            ) {
                Text(
                    L10n.t(s.name),
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Example: a filled date with a blank note gives just the date, both filled give
                // date and note joined by a dot, both blank give no second line. Neither part is
                // translated, while the name above is.
                val meta = listOfNotNull(
                    s.date.takeIf { it.isNotBlank() },
                    s.note.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                if (meta.isNotBlank()) {
                    Text(
                        meta,
                        color = ink2,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                IconButton(
                    onClick = { onEdit(s) },
                    modifier = Modifier.size(32.dp),
                ) {
                    surgeryEditIcon()
                }
                // Delete only marks the surgery; removal happens in SurgeryCard's confirmation.
                IconButton(
                    onClick = { setPendingItem(state, s) },
                    modifier = Modifier.size(32.dp),
                ) {
                    surgeryDeleteIcon()
                }
            }
        }
    }
}

/**
 * Clears the pending surgery, which closes SurgeryCard's confirmation dialog.
 */
private fun clearPendingItem(state: MutableState<SurgeryItem?>) {
    setPendingItem(state, null)
}

/**
 * Deletes by the item's id first, then clears the pending state so the dialog closes.
 */
private fun deleteSurgery(onDelete: (Long) -> Unit, item: SurgeryItem, state: MutableState<SurgeryItem?>) {
    onDelete(item.id)
    clearPendingItem(state)
}

// Dialog for adding a new allergy entry or editing an existing one
@Composable
private fun AllergyDialog(
    item: AllergyItem?,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit
) {
    // remember has no key, so these fields take item's values only on first composition; if item
    // changed while the dialog stayed open the fields would keep their text. OverviewTab removes
    // the dialog when closed, so each opening starts fresh.
    var name by remember { mutableStateOf(item?.name ?: "") }
    var reaction by remember { mutableStateOf(item?.reaction ?: "") }
    var note by remember { mutableStateOf(item?.note ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(L10n.t(if (item == null || item.id == 0L) "添加过敏" else "编辑过敏"), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field writes only its own state; all three are single-line.
                OutlinedTextField(name, { name = it }, label = allergyNameLabel, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(reaction, { reaction = it }, label = allergyReactionLabel, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(note, { note = it }, label = allergyNoteLabel, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
        },
        confirmButton = { TextButton({ onConfirm(name, reaction, note) }, content = allergySaveContent) },
        dismissButton = { TextButton(onDismiss, content = allergyCancelContent) }
    )
}

@Composable
private fun SurgeryDialog(
    item: SurgeryItem?,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit
) {
    // Same start-from-item behaviour as AllergyDialog, held as MutableState values instead of
    // delegated properties.
    val name = remember { mutableStateOf(item?.name ?: "") }
    val date = remember { mutableStateOf(item?.date ?: "") }
    val note = remember { mutableStateOf(item?.note ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (item == null || item.id == 0L) L10n.t("添加手术") else L10n.t("编辑手术"), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(), label = surgeryNameLabel, singleLine = true)
                // dateOnly limits DateTimeField to a date; whatever string it returns is stored
                // unchanged and forwarded as the surgery date.
                DateTimeField(L10n.t("手术日期（选填）"), date.value, { date.value = it }, dateOnly = true, placeholder = L10n.t("点选日期"))
                OutlinedTextField(value = note.value, onValueChange = { note.value = it }, modifier = Modifier.fillMaxWidth(), label = surgeryNoteLabel, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(name.value, date.value, note.value) }, content = surgerySaveContent) },
        dismissButton = { TextButton(onClick = onDismiss, content = surgeryCancelContent) }
    )
}

/**
 * A filled Button with a white container, primary content colour and no elevation, which gives it
 * an outlined look. The text is shown as given, so callers translate it first.
 */
@Composable
private fun OutlinedAction(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = primary),
        elevation = null
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

// Heading, an empty-state note, and one row per abnormal metric with its name and flagged value.
@Composable private fun AbnormalMetrics(list: List<MetricItem>) {
    // Presentation-size counterpart of keyAbnormalSection, with every size passed through fs with
    // big true: the 16sp heading becomes 21.12sp and the 15sp value 19.8sp. Its two fixed texts
    // are written as Unicode escapes and looked up by L10n.t like plain literals.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            L10n.t("\u5f02\u5e38\u6307\u6807"),
            color = ink,
            fontSize = fs(16f, true),
            fontWeight = FontWeight.Bold
        )
        if (list.isEmpty()) {
            Text(L10n.t("\u6682\u65e0\u5f02\u5e38\u6307\u6807"), color = ink2, fontSize = fs(13f, true))
        }
        for (item in list) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(L10n.t(item.name), color = ink2, fontSize = fs(14f, true))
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

// Disease history section of the presentation view: each episode with its status pill and date range.
@Composable
fun presentationViewDiseases(
    state: AppState
) {
    // The episode count is embedded in the heading string before L10n.t, so the lookup key changes
    // with the count.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(L10n.t("疾病史（${state.diseases.size}）"), color = ink, fontSize = fs(16f, true), fontWeight = FontWeight.Bold)
        if (state.diseases.isEmpty()) Text(L10n.t("暂无"), color = ink2, fontSize = fs(13f, true))
        // Every episode is listed here, not only the first four as in diagnosisHistorySection.
        state.diseases.forEach { d ->
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L10n.t(d.name), color = ink, fontSize = fs(15f, true), fontWeight = FontWeight.Bold)
                    Spacer(Modifier.size(8.dp))
                    StatusPill(d.ongoing, L10n.t("持续治疗中"), L10n.t("已康复"))
                }
                Text(
                    text = L10n.t("起病 ${d.onsetDate}") + L10n.t(if (d.ongoing) " · 持续治疗中" else " · 康复 ${d.recoveryDate}"),
                    color = ink2, fontSize = fs(13f, true)
                )
            }
        }
    }
}

// 展示视图中的用药史列表
@Composable
private fun MedicationList(state: AppState) {
    // Full medication history, ongoing and finished. Overload resolution picks this one for an
    // AppState argument and the one below for a List<Medication>; PresentationView calls both.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(L10n.t("用药史（${state.medications.size}）"), color = ink, fontSize = fs(16f, true), fontWeight = FontWeight.Bold)
        if (state.medications.isEmpty()) Text(L10n.t("暂无"), color = ink2, fontSize = fs(13f, true))
        state.medications.forEach { m: Medication ->
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 on the title keeps the status pill visible; a long title is cut
                    // with an ellipsis.
                    Text(medicationTitleLine(m), color = ink, fontSize = fs(15f, true),
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    Spacer(Modifier.size(8.dp))
                    StatusPill(m.ongoing, L10n.t("服用中"), L10n.t("已结束"))
                }
                // 日期单行显示，超出部分直接裁剪。
                Text(medicationDateLine(m), color = ink2, fontSize = fs(11f, true),
                    maxLines = 1, overflow = TextOverflow.Clip)
                // A blank diseaseName falls back to a translated placeholder, and the whole line
                // is then translated again as one string.
                Text(
                    L10n.t("关联：${m.diseaseName.ifBlank { L10n.t("未填") }}"),
                    color = ink2, fontSize = fs(13f, true),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Current medications section of the presentation view: name, dosage and frequency per row.
@Composable
private fun MedicationList(list: List<Medication>) {
    // Receives only the ongoing medications filtered by PresentationView; same layout as
    // currentMedicationSection but sized through fs, so 14sp becomes 18.48sp.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            L10n.t("正在服用（${list.size}）"),
            color = ink,
            fontSize = fs(16f, true),
            fontWeight = FontWeight.Bold
        )
        if (list.isEmpty()) {
            Text(L10n.t("暂无"), color = ink2, fontSize = fs(13f, true))
        }
        list.forEach {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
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

/**
 * One timeline entry: a 10dp dot with an optional connector in the left column, then a title row
 * with a trailing slot and optional subtitle and note lines, then content at the far right.
 */
@Composable
private fun TimelineRow(
    color: Color,
    title: String,
    titleTrailing: @Composable () -> Unit,
    subtitle: String,
    isLast: Boolean,
    // 可选第三行：补充说明
    note: String = "",
    // 时间线标题字号，默认 14sp
    titleSize: TextUnit = 14.sp,
    content: @Composable () -> Unit = timelineEmptyContent,
) {
    val hasSubtitle = subtitle.isNotBlank()
    val hasNote = note.isNotBlank()
    // 中文：按实际副文行数拉长连接细线，避免固定高度在多行/无副文/短副文时出现
    //       细线折断、对不上下一个圆点
    // English: size the connecting line by actual sub-text lines instead of a fixed
    //          height, so it joins the next dot even with no/one/two trailing lines
    val subLines = (if (hasSubtitle) 1 else 0) + (if (hasNote) 1 else 0)
    Row(modifier = Modifier.fillMaxWidth()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(color, RoundedCornerShape(50)),
            )
            // 最后一项不画下方细线
            // Skip the trailing connector on the last item
            if (!isLast) {
                // Height is 40dp plus 18dp per present sub-line: no subtitle or note gives 40dp,
                // one gives 58dp, both give 76dp.
                Box(
                    modifier = Modifier
                        .size(width = 2.dp, height = (40 + subLines * 18).dp)
                        .background(line),
                )
            }
        }
        // The 4dp bottom padding is added only on rows that have a connector below.
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .padding(bottom = if (isLast) 0.dp else 4.dp)
                .weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title goes through L10n.t here, so callers pass the raw name.
                Text(
                    text = L10n.t(title),
                    fontSize = titleSize,
                    fontWeight = FontWeight.Bold,
                    color = ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The trailing slot is drawn after the weighted title, so it keeps its own width.
                titleTrailing()
            }
            if (hasSubtitle) {
                // Subtitle and note are shown as given; callers translate any parts they need.
                Text(
                    text = subtitle,
                    fontSize = 12.sp,
                    color = ink2,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // 补充说明小字；无内容时整行不渲染
            if (hasNote) {
                Text(
                    text = note,
                    fontSize = 12.sp,
                    color = ink2,
                    modifier = Modifier.padding(top = 1.dp),
                )
            }
        }
        // content follows the weighted text column in the outer Row, so it takes only its own
        // width at the right edge; the default draws nothing.
        content()
    }
}

// =====================
//  下辖小部件
// =====================

// 用药药名+剂量单行：药名与剂量经 L10n 词典翻译；剂量为空时只显示药名
private fun medicationTitleLine(m: Medication): String {
    // Both parts are translated before the blank check: name A with dosage 5mg gives "A 5mg", and
    // a blank dosage, or one that L10n.t maps to blank, gives just "A".
    val name = L10n.t(m.name)
    val dosage = L10n.t(m.dosage)
    return if (dosage.isBlank()) name else "$name $dosage"
}

// 用药时间+频次单行：开始日期，进行中标「起」，否则接结束日期；再接频次
private fun medicationDateLine(m: Medication): String = buildString {
    // Example with startDate S, endDate E and frequency F: a finished course gives "S → E · F"; an
    // ongoing one gives S, a space and the translated marker, then " · F". Dates and frequency are
    // not translated; a blank frequency drops the tail, but a blank endDate still leaves the
    // arrow.
    val since = L10n.t("起")
    append(m.startDate); append(if (m.ongoing) " $since" else " → ${m.endDate}")
    if (m.frequency.isNotBlank()) { append(" · "); append(m.frequency) }
}

/**
 * Draws one row of the medication timeline: a status dot with a connector line,
 * the title, date and linked disease, and optionally the delete/edit buttons.
 */
@Composable
private fun MedicationTimelineRow(
    medication: Medication,
    isLast: Boolean,
    hideActions: Boolean,
    onOpen: (Long) -> Unit,
    onSelect: (Medication) -> Unit,
) {
    // Ongoing rows use the warn colour and finished rows ok, the same choice the disease timeline
    // makes.
    val dotColor = if (medication.ongoing) warn else ok
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(dotColor, RoundedCornerShape(50))
            )
            // The connector line is drawn only below rows that are not last, with a fixed 76dp
            // height rather than one measured from the text column, so taller text leaves a gap.
            if (!isLast) {
                Box(
                    modifier = Modifier
                        .size(2.dp, 76.dp)
                        .background(line)
                )
            }
        }
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .padding(bottom = if (isLast) 0.dp else 4.dp)
                .weight(1f),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Weight 1 on the title keeps the status pill on screen; long titles end in an
                // ellipsis.
                Text(
                    medicationTitleLine(medication),
                    color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                StatusPill(
                    ongoing = medication.ongoing,
                    ongoingLabel = L10n.t("服用中"),
                    finishedLabel = L10n.t("已结束"),
                )
            }
            // Clip rather than Ellipsis: an overlong date line is cut off at the edge with no
            // marker.
            Text(
                medicationDateLine(medication), color = ink2, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Clip, modifier = Modifier.padding(top = 2.dp),
            )
            // A blank diseaseName falls back to a translated placeholder before the whole line is
            // translated.
            val disease = medication.diseaseName.ifBlank { L10n.t("未填") }
            Text(
                L10n.t("关联：$disease"), color = ink2, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 1.dp),
            )
        }
        // hideActions true removes both buttons; the timeline itself is still drawn.
        if (!hideActions) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Edit passes only the id, while delete passes the whole medication for the
                // confirmation.
                IconButton(onClick = { onOpen(medication.id) }, modifier = Modifier.size(30.dp)) {
                    medicationEditIcon()
                }
                IconButton(onClick = { onSelect(medication) }, modifier = Modifier.size(30.dp)) {
                    medicationDeleteIcon()
                }
            }
        }
    }
}

// Disease-history tab: lists each disease episode on a timeline with a status pill,
// an optional note and row actions, and asks for confirmation before deleting one.
@Composable
private fun DiseaseTab(state: AppState, onEdit: (Long) -> Unit, onDelete: (Long) -> Unit, hideActions: Boolean) {
    // Episode waiting for confirmation; while non-null the dialog below is shown.
    val pendingDelete = remember { mutableStateOf<DiseaseEpisode?>(null) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        SoftCard {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                SectionHeader(L10n.t("历史疾病时间线"))
                Spacer(Modifier.height(8.dp))
                // Empty-state line; the forEach below then draws nothing.
                if (state.diseases.isEmpty()) Text(L10n.t("暂无疾病记录"), color = ink2, fontSize = 12.sp)
                // isLast is true only for the final index, so that row draws no connector; with
                // one episode, index 0 is also lastIndex.
                state.diseases.forEachIndexed { idx, d ->
                    TimelineRow(
                        color = if (d.ongoing) warn else ok,
                        title = d.name,
                        titleTrailing = { StatusPill(d.ongoing, L10n.t("持续治疗中"), L10n.t("已康复")) },
                        subtitle = buildString {
                            append(L10n.t("起病 ${d.onsetDate}"))
                            append(L10n.t(if (d.ongoing) " · 未填康复时间" else " · 康复 ${d.recoveryDate}"))
                            if (d.note.isNotBlank()) append(" · ${d.note}")
                        },
                        isLast = idx == state.diseases.lastIndex,
                        content = { DiseaseEpisodeActions(d, hideActions, onEdit, pendingDelete) }
                    )
                }
            }
        }
    }
    // dz is captured when the dialog is composed; dismiss only clears the state, confirm deletes
    // by dz.id first.
    pendingDelete.value?.let { dz ->
        ConfirmDialog(L10n.t("删除这条疾病记录？"), L10n.t("「${dz.name}」将从疾病时间线移除，关联用药保留但不再显示疾病归属，不可恢复。"),
            onDismiss = { setDiseaseState(pendingDelete, null) },
            onConfirm = { confirmDeleteDisease(dz.id, pendingDelete, onDelete) }
        )
    }
}

/**
 * Passes the whole medication to onEdit.
 */
private fun medicationSelected(onEdit: (Medication) -> Unit, m: Medication) = onEdit(m)

/**
 * Passes only the medication's id to onEdit.
 */
private fun medicationIdSelected(onEdit: (Long) -> Unit, m: Medication) = onEdit(m.id)

/**
 * Edit and delete buttons for one disease row, or nothing when hideActions is true. Edit calls
 * onEdit with the episode id at once; the delete button's effect is finished by DiseaseTab's
 * ConfirmDialog.
 */
@Composable
private fun DiseaseEpisodeActions(
    episode: DiseaseEpisode,
    hideActions: Boolean,
    onEdit: (Long) -> Unit,
    pendingDelete: MutableState<DiseaseEpisode?>
) {
    if (!hideActions) {
        Row(verticalAlignment = Alignment.Top) {
            IconButton(
                onClick = { onEdit(episode.id) },
                modifier = Modifier.size(30.dp)
            ) {
                diseaseEditIcon()
            }
            // Deleting starts by putting this episode into the shared pendingDelete state rather
            // than through a callback.
            IconButton(
                onClick = { setDiseaseState(pendingDelete, episode) },
                modifier = Modifier.size(30.dp)
            ) {
                diseaseDeleteIcon()
            }
        }
    }
}

/**
 * Deletes by id first, then clears pendingDelete so the dialog closes. The id is the one captured
 * when the dialog was composed.
 */
private fun confirmDeleteDisease(
    episodeId: Long,
    pendingDelete: MutableState<DiseaseEpisode?>,
    onDelete: (Long) -> Unit
) {
    onDelete(episodeId)
    setDiseaseState(pendingDelete, null)
}

/**
 * Medication timeline tab with the same two-step delete as DiseaseTab: rows mark a medication and
 * the dialog below confirms it.
 */
@Composable
private fun MedicationTab(
    state: AppState,
    onEdit: (Long) -> Unit,
    onDeleteMedication: (Long) -> Unit,
    hideActions: Boolean
) {
    // Medication waiting for confirmation; held here so the dialog can live outside the scrolling
    // column.
    val deletingMedication = remember { mutableStateOf<Medication?>(null) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        SoftCard {
            // The content writes into deletingMedication when a row's delete button is tapped.
            medicationTimelineContent(state, hideActions, onEdit, deletingMedication)
        }
    }
    // Confirmation dialog shown while a medication is pending deletion
    deletingMedication.value?.let { medication ->
        ConfirmDialog(
            title = L10n.t("删除这条用药记录？"),
            message = L10n.t("「${medication.name}」将从用药时间线移除，疾病时间线不受影响，不可恢复。"),
            onDismiss = { medicationTabClearSelection(deletingMedication) },
            onConfirm = { confirmDeleteMedication(onDeleteMedication, medication, deletingMedication) }
        )
    }
}

/**
 * Header, empty-state line and one MedicationTimelineRow per medication, in list order.
 */
@Composable
private fun medicationTimelineContent(
    state: AppState,
    hideActions: Boolean,
    onOpenMedication: (Long) -> Unit,
    selectedMedication: MutableState<Medication?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        SectionHeader(L10n.t("历史用药时间线"))
        Spacer(Modifier.height(8.dp))
        if (state.medications.isEmpty()) {
            Text(L10n.t("暂无用药记录"), color = ink2, fontSize = 12.sp)
        }
        // isLast is true for exactly one row; with a single medication, index 0 equals lastIndex
        // 0. A tap on a row's delete button stores that medication in selectedMedication.
        state.medications.forEachIndexed { index, medication ->
            MedicationTimelineRow(medication, index == state.medications.lastIndex, hideActions, onOpenMedication) { selectedMedication.value = it }
        }
    }
}

/**
 * Clearing the selection closes MedicationTab's confirmation dialog.
 */
private fun medicationTabClearSelection(selectedMedication: MutableState<Medication?>) {
    selectedMedication.value = null
}

/**
 * The id goes to onDelete before the selection is cleared, so the dialog closes only after the
 * delete callback has run.
 */
private fun confirmDeleteMedication(
    onDelete: (Long) -> Unit,
    medication: Medication,
    selectedMedication: MutableState<Medication?>
) {
    onDelete(medication.id)
    selectedMedication.value = null
}

/**
 * Writes the tapped index; DoctorViewScreenContent reads it for both the indicator and the body.
 */
private fun setDoctorViewTab(tab: MutableIntState, value: Int) {
    tab.intValue = value
}

private fun setOverviewAllergy(selectedAllergy: MutableState<AllergyItem?>, value: AllergyItem?) {
    selectedAllergy.value = value
}

/**
 * Sets or clears the surgery awaiting confirmation; SurgeryCard shows its dialog while it is
 * non-null.
 */
private fun setPendingItem(selectedSurgery: MutableState<SurgeryItem?>, value: SurgeryItem?) {
    selectedSurgery.value = value
}

private fun setAllergyCardItem(selectedAllergy: MutableState<AllergyItem?>, value: AllergyItem) {
    selectedAllergy.value = value
}

private fun setSurgeryCardItem(selectedSurgery: MutableState<SurgeryItem?>, value: SurgeryItem) {
    selectedSurgery.value = value
}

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
 * Sets or clears the episode awaiting confirmation in DiseaseTab.
 */
private fun setDiseaseState(selectedEpisode: MutableState<DiseaseEpisode?>, value: DiseaseEpisode?) {
    selectedEpisode.value = value
}

/**
 * Overload chosen when the fourth argument is a (Long) -> Unit: it draws a complete AllergyCard
 * with its own SoftCard and confirmation rather than bare rows.
 */
@Composable
private fun allergyCardContent(
    items: List<AllergyItem>,
    onAdd: () -> Unit,
    onOpen: (AllergyItem) -> Unit,
    onDelete: (Long) -> Unit
) {
    AllergyCard(items, onAdd, onOpen, onDelete)
}

/**
 * item is non-null here, so AllergyDialog shows its add title only when item.id is 0.
 */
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

private fun setSurgeryDialogField2(year: MutableState<String>, value: String) {
    year.value = value
}

private fun setSurgeryDialogField3(note: MutableState<String>, value: String) {
    note.value = value
}

/**
 * Overload chosen for a (Long) -> Unit fourth argument; it draws a full SurgeryCard, card and
 * confirmation included.
 */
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

/**
 * Arguments go by position: onOpenDisease becomes DiseaseTab's onEdit, onOpenDisease2 its onDelete
 * and hapticEnabled its hideActions, so true hides the row buttons.
 */
@Composable
private fun diseaseTabContent(
    state: AppState,
    onOpenDisease: (Long) -> Unit,
    onOpenDisease2: (Long) -> Unit,
    hapticEnabled: Boolean
) {
    DiseaseTab(state, onOpenDisease, onOpenDisease2, hapticEnabled)
}

/**
 * By position: onOpenMedication becomes MedicationTab's onEdit, onOpenMedication2 its
 * onDeleteMedication and hapticEnabled its hideActions.
 */
@Composable
private fun medicationTabContent(
    state: AppState,
    onOpenMedication: (Long) -> Unit,
    onOpenMedication2: (Long) -> Unit,
    hapticEnabled: Boolean
) {
    MedicationTab(state, onOpenMedication, onOpenMedication2, hapticEnabled)
}

/**
 * By position: onOpenDisease fills titleTrailing, timeLabel the subtitle, flag isLast, accentColor
 * titleSize and onOpenMedication the content slot.
 */
@Composable
private fun timelineRowContent(
    color: Color,
    title: String,
    onOpenDisease: @Composable () -> Unit,
    timeLabel: String,
    flag: Boolean,
    note: String,
    accentColor: TextUnit,
    onOpenMedication: @Composable () -> Unit
) {
    // Both composable slots are forwarded in this order.
    TimelineRow(color, title, onOpenDisease, timeLabel, flag, note, accentColor, onOpenMedication)
}

/**
 * Arguments go to DoctorViewScreen by position: onOpenAllergy and onOpenSurgery become
 * onDiseaseEdit and onDiseaseDelete, onOpenDisease and onOpenMedication become onMedicationEdit
 * and onMedicationDelete, onAddAllergy and onAddSurgery become onExport and onShare, the four
 * allergy and surgery save and delete callbacks line up with their namesakes, and hapticEnabled
 * becomes showActions.
 */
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

/**
 * hapticEnabled reaches InfoBox as big, so true enlarges both texts by 1.32.
 */
@Composable
private fun infoBoxContent(
    label: String,
    value: String,
    weight: Modifier,
    hapticEnabled: Boolean
) {
    InfoBox(label, value, weight, hapticEnabled)
}

/**
 * By position: onAddAllergy becomes onShare, onAddSurgery onExport, onAddDisease onAction,
 * onDelete onAllergySave, onOpenAllergy onAllergyDelete, onEdit onSurgerySave, onOpenSurgery
 * onSurgeryDelete and hapticEnabled showActions.
 */
@Composable
private fun overviewTabContent(
    state: AppState,
    onAddAllergy: () -> Unit,
    onAddSurgery: () -> Unit,
    onAddDisease: () -> Unit,
    onDelete: (Long, String, String, String) -> Unit,
    onOpenAllergy: (Long) -> Unit,
    onEdit: (Long, String, String, String) -> Unit,
    onOpenSurgery: (Long) -> Unit,
    hapticEnabled: Boolean
) {
    OverviewTab(state, onAddAllergy, onAddSurgery, onAddDisease, onDelete, onOpenAllergy, onEdit, onOpenSurgery, hapticEnabled)
}

@Composable
private fun presentationViewContent(state: AppState, onOpenPresentationMode: () -> Unit) {
    // The callback fills PresentationView's onClick slot.
    PresentationView(state, onOpenPresentationMode)
}

/**
 * By position: hapticEnabled becomes hideActions, onOpenMedication the edit callback taking an id,
 * and onOpenMedication2 the delete marker taking the whole medication.
 */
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

// Surgery history card; selecting an item for deletion asks for confirmation first.
@Composable
private fun SurgeryCard(
    list: List<SurgeryItem>,
    onAdd: () -> Unit,
    onSelect: (SurgeryItem) -> Unit,
    onDelete: (Long) -> Unit
) {
    // Pending surgery, owned by this card the same way AllergyCard owns its pending allergy.
    val pendingDelete = remember { mutableStateOf<SurgeryItem?>(null) }
    // The MutableState fourth argument selects the row-drawing surgeryCardContent overload.
    SoftCard { surgeryCardContent(list, onAdd, onSelect, pendingDelete) }
    pendingDelete.value?.let { item ->
        ConfirmDialog(
            title = L10n.t("删除这条手术史？"),
            message = L10n.t("「" + item.name + "」将从手术史中移除，删除后不可恢复。"),
            onDismiss = remember { { pendingDelete.value = null } },
            onConfirm = remember(item, onDelete) { { onDelete(item.id); pendingDelete.value = null } }
        )
    }
}

// Read-only summary for the doctor in large type: member profile, abnormal metrics, current
// medications, disease and medication history, allergies and surgeries.
@Composable
private fun PresentationView(state: AppState, onClick: () -> Unit) {
    val member = state.member
    // Same filters as OverviewTab, so the presentation view lists the same abnormal metrics and
    // ongoing medications.
    val abnormal = state.metrics.filter { it.flag != "正常" }
    val ongoingMeds = state.medications.filter { it.ongoing }
    // Fills the whole area and scrolls; 18dp padding and 12dp gaps are slightly larger than in the
    // tabs.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Centred header: the name at fs(22f, true), which is 29.04sp, then one profile line.
        // Gender and BMI category are translated inside it, weight is truncated with toInt, and
        // the assembled line goes through L10n.t once more as a whole.
        SoftCard { Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { Text(L10n.t(member.name), fontSize = fs(22f, true), fontWeight = FontWeight.Bold, color = ink); Text(L10n.t("${L10n.t(member.gender)} · ${member.age}岁 · ${member.heightCm}cm · ${member.weightKg.toInt()}kg · BMI ${member.bmiText}（${L10n.t(member.bmiCategory)}）"), fontSize = fs(13f, true), color = ink2) } }
        SoftCard { AbnormalMetrics(abnormal) }
        // Ongoing medications come first through the List overload; the full history follows
        // through the AppState overload.
        SoftCard { MedicationList(ongoingMeds) }
        SoftCard { presentationViewDiseases(state) }
        SoftCard { MedicationList(state) }
        SoftCard { allergiesSection(state) }
        SoftCard { surgeriesSection(state) }
        // Calls onClick, which DoctorViewScreenContent wires to clear the presentation flag and
        // bring back the tabs.
        Button(onClick, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = primary), shape = RoundedCornerShape(12.dp), content = exitPresentationContent)
        // Fixed footer text, centred across the full width.
        Text(L10n.t("仅供就诊参考，不作为诊断依据。"), fontSize = 11.sp, color = ink2, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
    }
}

// Sections of the presentation view that list the patient's allergies and surgery history.
@Composable
private fun allergiesSection(
    state: AppState,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(L10n.t("过敏史（${state.allergies.size}）"), color = ink, fontSize = fs(16f, true), fontWeight = FontWeight.Bold)
        if (state.allergies.isEmpty()) {
            Text(L10n.t("暂无已知过敏"), color = ink2, fontSize = fs(13f, true))
        }
        state.allergies.forEach {
            // ifBlank { null } turns a blank reaction or note into null, so listOfNotNull drops
            // it.
            val sub = listOfNotNull(
                it.reaction.ifBlank { null },
                it.note.ifBlank { null },
            ).joinToString(" · ")
            // Example: name N with reaction R and a blank note prints "· N（R）"; with both blank it
            // prints just "· N". The name is shown without L10n.t here, unlike in the allergy
            // card.
            Text("· ${it.name}${if (sub.isBlank()) "" else "（${sub}）"}", color = ink2, fontSize = fs(14f, true))
        }
    }
}

@Composable
private fun surgeriesSection(
    state: AppState,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // As with allergies, the count sits inside the string looked up by L10n.t.
        Text(L10n.t("手术史（${state.surgeries.size}）"), color = ink, fontSize = fs(16f, true), fontWeight = FontWeight.Bold)
        if (state.surgeries.isEmpty()) {
            Text(L10n.t("暂无手术记录"), color = ink2, fontSize = fs(13f, true))
        }
        state.surgeries.forEach {
            val sub = listOfNotNull(
                it.date.ifBlank { null },
                it.note.ifBlank { null },
            ).joinToString(" · ")
            // Same format as the allergy lines, with the surgery date in place of the reaction.
            Text("· ${it.name}${if (sub.isBlank()) "" else "（${sub}）"}", color = ink2, fontSize = fs(14f, true))
        }
    }
}

// Shared composable lambdas (button contents, field labels, edit/delete icons) used by DoctorViewScreen.
private val enterPresentationContent: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Filled.Fullscreen,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = Color.White)
  Spacer(Modifier.size(6.dp))
  Text(text = L10n.t("👉 展示模式（放大字号 / 隐藏编辑）"),
      color = Color.White,
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold)
}

/**
 * RowScope content for the add TextButton of the allergy card; L10n.t runs each time the lambda is
 * composed, not once when the value is created.
 */
private val allergyAddContent: @Composable RowScope.() -> Unit = {
  Text(text = L10n.t("＋ 添加"),
      color = primary,
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold)
}

/**
 * The 16dp icon carries a translated content description for accessibility; the caller's
 * IconButton sets the 32dp or 30dp touch area.
 */
private val allergyEditIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Edit,
      contentDescription = L10n.t("编辑"),
      modifier = Modifier.size(16.dp),
      tint = primary)
}

private val allergyDeleteIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Delete,
      contentDescription = L10n.t("删除"),
      modifier = Modifier.size(16.dp),
      tint = bad)
}

private val surgeryAddContent: @Composable RowScope.() -> Unit = {
  Text(text = L10n.t("＋ 添加"),
      color = primary,
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold)
}

private val surgeryEditIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Edit,
      contentDescription = L10n.t("编辑"),
      modifier = Modifier.size(16.dp),
      tint = primary)
}

private val surgeryDeleteIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Delete,
      contentDescription = L10n.t("删除"),
      modifier = Modifier.size(16.dp),
      tint = bad)
}

/**
 * Save and cancel texts for AllergyDialog's buttons; cancel uses the secondary ink colour.
 */
private val allergySaveContent: @Composable RowScope.() -> Unit = {
  Text(text = L10n.t("保存"),
      color = primary,
      fontWeight = FontWeight.Bold)
}

private val allergyCancelContent: @Composable RowScope.() -> Unit = {
  Text(text = L10n.t("取消"),
      color = ink2)
}

/**
 * Field labels of AllergyDialog; only the first field has no optional marker in its label.
 */
private val allergyNameLabel: @Composable () -> Unit = {
  Text(text = L10n.t("过敏原"))
}

private val allergyReactionLabel: @Composable () -> Unit = {
  Text(text = L10n.t("过敏反应 / 表现（选填）"))
}

private val allergyNoteLabel: @Composable () -> Unit = {
  Text(text = L10n.t("备注（选填）"))
}

/**
 * Save and cancel texts for SurgeryDialog, styled like the allergy ones.
 */
private val surgerySaveContent: @Composable RowScope.() -> Unit = {
  Text(text = L10n.t("保存"),
      color = primary,
      fontWeight = FontWeight.Bold)
}

private val surgeryCancelContent: @Composable RowScope.() -> Unit = {
  Text(text = L10n.t("取消"),
      color = ink2)
}

/**
 * Name and note labels of SurgeryDialog; the date field takes its label directly from
 * DateTimeField's argument.
 */
private val surgeryNameLabel: @Composable () -> Unit = {
  Text(text = L10n.t("手术名称"))
}

private val surgeryNoteLabel: @Composable () -> Unit = {
  Text(text = L10n.t("备注（选填）"))
}

/**
 * Exit button content for PresentationView: a primary-tinted close icon and bold text whose colour
 * comes from the button's contentColor.
 */
private val exitPresentationContent: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Filled.Close,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = primary)
  Spacer(Modifier.size(6.dp))
  Text(text = L10n.t("退出展示模式"),
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold)
}

/**
 * Default content of TimelineRow; draws nothing, so rows without actions add no width.
 */
private val timelineEmptyContent: @Composable () -> Unit = {
}

/**
 * Disease and medication rows use the same icon styling as the allergy and surgery rows: primary
 * for edit, bad for delete.
 */
private val diseaseEditIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Edit,
      contentDescription = L10n.t("编辑"),
      modifier = Modifier.size(16.dp),
      tint = primary)
}

private val diseaseDeleteIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Delete,
      contentDescription = L10n.t("删除"),
      modifier = Modifier.size(16.dp),
      tint = bad)
}

private val medicationEditIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Edit,
      contentDescription = L10n.t("编辑"),
      modifier = Modifier.size(16.dp),
      tint = primary)
}

private val medicationDeleteIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Delete,
      contentDescription = L10n.t("删除"),
      modifier = Modifier.size(16.dp),
      tint = bad)
}

// Font size, enlarged when big text is wanted.
private fun fs(base: Float, big: Boolean): TextUnit =
    if (big) (base * 1.32f).sp else base.sp
