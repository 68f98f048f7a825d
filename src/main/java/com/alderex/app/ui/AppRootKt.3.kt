package com.alderex.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alderex.app.data.AppState
import com.alderex.app.data.Repository
import com.alderex.app.data.Templates
import com.alderex.app.ui.screens.AboutScreen
import com.alderex.app.ui.screens.AttachmentViewer
import com.alderex.app.ui.screens.CategoryDetailScreen
import com.alderex.app.ui.screens.DataScreen
import com.alderex.app.ui.screens.DiseaseFormScreen
import com.alderex.app.ui.screens.DoctorViewScreen
import com.alderex.app.ui.screens.ImportScreen
import com.alderex.app.ui.screens.MedicationFormScreen
import com.alderex.app.ui.screens.MetricHubScreen
import com.alderex.app.ui.screens.PinSetupScreen
import com.alderex.app.ui.screens.RecordDetailScreen
import com.alderex.app.ui.screens.RecordEditScreen
import com.alderex.app.ui.screens.SearchScreen
import com.alderex.app.ui.screens.TemplateFormScreen
import com.alderex.app.ui.screens.TemplatePickerScreen
import com.alderex.app.ui.screens.TextRecordScreen
import com.alderex.app.ui.screens.TrendScreen
import com.alderex.app.ui.screens.VoiceScreen


    // Draws the screen for the current Screen value and wires its callbacks
    // to the shared back stack and the repository.
    @Composable
    fun AppRootContent(
        screen: Screen?,
        repository: Repository,
        context: Context,
        state: State<AppState>,
        dataState: SnapshotStateList<Screen>,
        hintState: State<String?>,
        lockEnabled: MutableState<Boolean>,
        biometricEnabled: MutableState<Boolean>,
        unlocked: MutableState<Boolean>,
        unlockedAt: MutableState<Long>
    ) {
        // Binding the subject to current lets the `is` branches smart-cast and read fields such as
        // current.id.
        when (val current = screen) {
            // Home draws nothing from this function.
            Screen.Home -> Unit
            Screen.Templates -> {
                TemplatePickerScreen(
                    onBack = { backFromTemplatePicker(dataState) },
                    onPick = { id -> openTemplateForm(dataState, id) }
                )
            }
            is Screen.TemplateForm -> {
                // The template is resolved once per composition. The same instance is handed to
                // both the form and the save callback.
                val template = Templates.byId(current.id)
                TemplateFormScreen(
                    template = template,
                    onBack = { backFromTemplateForm(dataState) },
                    onSaved = { title, whenText, note, hospital, values, source, category, subCategory ->
                        saveTemplateRecord(
                            repo = repository,
                            spec = template,
                            list = dataState,
                            title = title,
                            whenText = whenText,
                            note = note,
                            hospital = hospital,
                            values = values,
                            source = source,
                            category = category,
                            subCategory = subCategory
                        )
                    }
                )
            }
            Screen.Text -> {
                TextRecordScreen(
                    onBack = { backFromTextForm(dataState) },
                    onSaved = { title, text, category, subCategory, whenText, source, hospital ->
                        saveTextRecord(
                            repo = repository,
                            list = dataState,
                            title = title,
                            note = text,
                            category = category,
                            subCategory = subCategory,
                            whenText = whenText,
                            source = source,
                            hospital = hospital
                        )
                    }
                )
            }
            is Screen.RecordDetail -> {
                // The record may be absent, for example after it was deleted while this screen sat
                // on the stack. A linear scan by id runs on every recomposition that reads state.
                val record = state.value.records.firstOrNull { it.id == current.id }
                // With no record there is nothing to draw, so this frame renders empty until the
                // effect swaps the screen for Home.
                if (record == null) {
                    // The effect is keyed on the id, so it runs once per missing id rather than on
                    // each recomposition. Calling dataState.set directly during composition would
                    // write state mid-composition.
                    LaunchedEffect(current.id) { recordDetailLoad(dataState) }
                } else {
                    // A record with no metrics yields an empty list, not null.
                    val vals = state.value.metrics.filter { it.recordId == record.id }
                    RecordDetailScreen(
                        record = record,
                        metrics = vals,
                        onBack = { backFromRecordDetail(dataState) },
                        onOpenAttachment = { path -> openAttachment(dataState, path) },
                        onEdit = { openRecordEdit(dataState, record.id) }
                    )
                }
            }
            is Screen.RecordEdit -> {
                // This follows the same missing-item rule as RecordDetail. The edit screen is only
                // shown for a record that currently exists in state.
                val record = state.value.records.firstOrNull { it.id == current.id }
                if (record == null) {
                    LaunchedEffect(current.id) { recordEditLoad(dataState) }
                } else {
                    val vals = state.value.metrics.filter { it.recordId == record.id }
                    RecordEditScreen(
                        record = record,
                        metrics = vals,
                        onBack = { backFromRecordEdit(dataState) },
                        onSave = { title, category, subCategory, whenText, hospital, note, metrics, source ->
                            updateRecordFromForm(
                                repo = repository,
                                record = record,
                                list = dataState,
                                title = title,
                                category = category,
                                subCategory = subCategory,
                                whenText = whenText,
                                hospital = hospital,
                                note = note,
                                metrics = metrics,
                                source = source
                            )
                        },
                        onDelete = { deleteRecordFromForm(repository, record, dataState) }
                    )
                }
            }
            Screen.Disease -> {
                DiseaseFormScreen(
                    onBack = { backFromDiseaseNew(dataState) },
                    onSaved = { name, onset, recovery, note ->
                        addDiseaseFromForm(repository, dataState, name, onset, recovery, note)
                    }
                )
            }
            is Screen.DiseaseEdit -> {
                // If the episode cannot be found, the screen falls back to Home in the same way as
                // for records.
                val episode = state.value.diseases.firstOrNull { it.id == current.id }
                if (episode == null) {
                    LaunchedEffect(current.id) { diseaseEditLoad(dataState) }
                } else {
                    // This reuses the create form. Passing existing and onDelete turns it into an
                    // edit form for this episode.
                    DiseaseFormScreen(
                        onBack = { backFromDiseaseEdit(dataState) },
                        onSaved = { name, onset, recovery, note ->
                            updateDiseaseFromForm(
                                repo = repository,
                                d = episode,
                                list = dataState,
                                name = name,
                                onset = onset,
                                stage = recovery,
                                note = note
                            )
                        },
                        existing = episode,
                        onDelete = { deleteDiseaseFromForm(repository, episode, dataState) }
                    )
                }
            }
            Screen.Medication -> {
                // The current disease list is passed so a medication can be tied to a diseaseId.
                MedicationFormScreen(
                    diseases = state.value.diseases,
                    onBack = { backFromMedicationNew(dataState) },
                    onSaved = { name, dosage, frequency, start, endDate, diseaseId, diseaseName, imagePath ->
                        addMedicationFromForm(repository, dataState, name, dosage, frequency, start, endDate, diseaseId, diseaseName, imagePath)
                    }
                )
            }
            is Screen.MedicationEdit -> {
                // If the medication cannot be found, the screen falls back to Home in the same way
                // as for records.
                val medication = state.value.medications.firstOrNull { it.id == current.id }
                if (medication == null) {
                    LaunchedEffect(current.id) { medicationEditLoad(dataState) }
                } else {
                    MedicationFormScreen(
                        diseases = state.value.diseases,
                        onBack = { backFromMedicationEdit(dataState) },
                        onSaved = { name, dosage, frequency, start, endDate, diseaseId, diseaseName, imagePath ->
                            updateMedicationFromForm(
                                repo = repository,
                                m = medication,
                                list = dataState,
                                name = name,
                                dosage = dosage,
                                frequency = frequency,
                                start = start,
                                endDate = endDate,
                                status = diseaseId,
                                diseaseName = diseaseName,
                                imagePath = imagePath
                            )
                        },
                        existing = medication,
                        onDelete = { deleteMedicationFromForm(repository, medication, dataState) }
                    )
                }
            }
            Screen.Doctor -> {
                // The parameters are wired by use: disease edit/delete, medication edit/delete,
                // export, share, allergy save/delete, surgery save/delete. The share and export
                // buttons show only for VIP.
                DoctorViewScreen(
                    state = state.value,
                    onBack = { backFromPage(dataState) },
                    onDiseaseClick = { id -> openDiseaseEdit(dataState, id) },
                    onDiseaseEdit = { id -> deleteDiseaseById(repository, id) },
                    onDiseaseDelete = { id -> openMedicationEdit(dataState, id) },
                    onMedicationClick = { id -> deleteMedicationById(repository, id) },
                    onAddDisease = { exportDoctorDigest(context, repository, state) },
                    onAddMedication = { shareDoctorDigestText(context, repository, state) },
                    onSaveDisease = { id, name, reaction, note ->
                        saveAllergy(repository, id, name, reaction, note)
                    },
                    onMedicationEdit = { id -> deleteAllergy(repository, id) },
                    onSaveMedication = { id, name, date, note -> saveSurgery(repository, id, name, date, note) },
                    onMedicationDelete = { id -> deleteSurgery(repository, id) },
                    showSummary = repository.isVip.collectAsState().value
                )
            }
            Screen.Voice -> {
                VoiceScreen(
                    onBack = { backFromVoiceRecord(dataState) },
                    onSave = { items, text, category, subCategory, source ->
                        saveVoiceRecord(repository, dataState, items, text, category, subCategory, source)
                    }
                )
            }
            is Screen.Import -> {
                ImportScreen(
                    source = current.source,
                    onBack = { backFromImport(dataState) },
                    onSaved = { title, source, hospital, metrics, attachment, category, subCategory, note, whenText ->
                        saveImportedMetrics(repository, dataState, title, source, hospital, metrics, attachment, category, subCategory, note, whenText)
                    }
                )
            }
            is Screen.PinSetup -> {
                // A finished PIN updates several shared MutableStates at once (lockEnabled,
                // biometricEnabled, unlocked, unlockedAt) as well as the back stack.
                PinSetupScreen(
                    hasCurrentPin = current.requireOld,
                    onBack = { backFromSettings(dataState) },
                    onDone = { pin -> onLockEnabled(context, lockEnabled, biometricEnabled, unlocked, unlockedAt, dataState, pin) }
                )
            }
            is Screen.CategoryDetail -> {
                CategoryDetailScreen(
                    category = current.category,
                    state = state.value,
                    onBack = { backFromRecordDetail(dataState) },
                    onOpenRecord = { recordId -> openRecordDetail(dataState, recordId) },
                    onOpenTrend = { metricName -> openTrend(dataState, metricName) },
                    onOpenAttachment = { path -> openAttachmentPreview(dataState, path) },
                    onEdit = { recordId -> openRecordEdit(dataState, recordId) },
                    onDelete = { recordId -> deleteRecordById(repository, recordId) }
                )
            }
            Screen.Search -> {
                SearchScreen(
                    state = state.value,
                    onBack = { backFromRecordView(dataState) },
                    onOpenRecord = { recordId -> openRecordDetailFromList(dataState, recordId) },
                    onPrimaryAction = { id -> openRecordEditFromList(dataState, id) },
                    onSecondaryAction = { recordId -> deleteRecordFromList(repository, recordId) }
                )
            }
            is Screen.Trend -> {
                TrendScreen(metricName = current.metricName, state = state.value, onBack = { backFromPage(dataState) })
            }
            is Screen.MetricHub -> {
                MetricHubScreen(state = state.value, initialKey = current.key, onBack = { backFromPage(dataState) })
            }
            is Screen.Attachment -> {
                AttachmentViewer(path = current.path, onBack = { backFromAttachmentPicker(dataState) })
            }
            Screen.Data -> {
                DataScreen(repo = repository, onBack = { backFromSettings(dataState) }, showExtras = repository.isVip.collectAsState().value)
            }
            Screen.About -> {
                AboutScreen(onBack = { backFromSettings(dataState) })
            }
            // A null screen draws nothing, so callers may pass null when there is no screen to
            // show.
            null -> Unit
        }
    }

    /**
     * Replaces the top back-stack entry with Home instead of popping it, so the stack keeps its
     * size. It assumes the screen whose item is missing is the last entry. It throws
     * IndexOutOfBoundsException if dataState is empty, because lastIndex is then -1.
     */
    private fun recordDetailLoad(dataState: SnapshotStateList<Screen>) = dataState.set(dataState.lastIndex, Screen.Home)
    private fun recordEditLoad(dataState: SnapshotStateList<Screen>) = dataState.set(dataState.lastIndex, Screen.Home)
    private fun diseaseEditLoad(dataState: SnapshotStateList<Screen>) = dataState.set(dataState.lastIndex, Screen.Home)
    private fun medicationEditLoad(dataState: SnapshotStateList<Screen>) = dataState.set(dataState.lastIndex, Screen.Home)
