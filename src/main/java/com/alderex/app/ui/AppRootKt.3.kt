package com.alderex.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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

object AppRootKt {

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
        pinRequired: MutableState<String>,
        settingsPrompt: MutableState<String>,
        message: MutableState<String>,
        settingsState: MutableState<DataDraft>
    ) {
        // Binding the subject to current lets the `is` branches smart-cast and read fields such as
        // current.id.
        when (val current = screen) {
            // Home draws nothing from this function.
            Screen.Home -> Unit
            Screen.Templates -> {
                TemplatePickerScreen(
                    onBack = { templatesBack(dataState) },
                    onPick = { id -> templatePicked(dataState, id) }
                )
            }
            is Screen.TemplateForm -> {
                // The template is resolved once per composition. The same instance is handed to
                // both the form and the save callback.
                val template = Templates.byId(current.id)
                TemplateFormScreen(
                    template = template,
                    onBack = { templateFormBack(dataState) },
                    onSaved = { mainValue, metricsValue, recordedAt, episodeName, images, unit, dept, symptom ->
                        saveTemplateForm(
                            repository = repository,
                            template = template,
                            dataState = dataState,
                            mainValue = mainValue,
                            metricsValue = metricsValue,
                            recordedAt = recordedAt,
                            episodeName = episodeName,
                            images = images,
                            hospital = unit,
                            dept = dept,
                            symptom = symptom
                        )
                    }
                )
            }
            Screen.Text -> {
                TextRecordScreen(
                    onBack = { textRecordBack(dataState) },
                    onSaved = { title, text, hospital, dept, recordedAt, category, tags ->
                        saveTextRecord(
                            repository = repository,
                            dataState = dataState,
                            title = title,
                            text = text,
                            hospital = hospital,
                            dept = dept,
                            recordedAt = recordedAt,
                            category = category,
                            tags = tags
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
                        onBack = { recordDetailBack(dataState) },
                        onOpenAttachment = { path -> recordDetailAction(dataState, path) }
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
                        onBack = { recordEditBack(dataState) },
                        onSave = { title, text, hospital, dept, recordedAt, category, tags, removedAttachments ->
                            saveEditedRecord(
                                repository = repository,
                                record = record,
                                dataState = dataState,
                                changedTitle = title,
                                changedText = text,
                                changedHospital = hospital,
                                changedDept = dept,
                                changedRecordDate = recordedAt,
                                changedCategory = category,
                                changedTags = tags,
                                removedAttachments = removedAttachments
                            )
                        },
                        onDelete = { deleteRecordFromEdit(repository, record, dataState) }
                    )
                }
            }
            Screen.Disease -> {
                DiseaseFormScreen(
                    onBack = { diseaseBack(dataState) },
                    onSaved = { name, symptom, start, end ->
                        saveDisease(repository, dataState, name, symptom, start, end)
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
                        onBack = { diseaseEditBack(dataState) },
                        onSaved = { name, symptom, start, end ->
                            saveDiseaseEdit(
                                repository = repository,
                                episode = episode,
                                dataState = dataState,
                                name = name,
                                symptom = symptom,
                                start = start,
                                end = end
                            )
                        },
                        existing = episode,
                        onDelete = { deleteDisease(repository, episode, dataState) }
                    )
                }
            }
            Screen.Medication -> {
                // The current disease list is passed so a medication can be tied to a diseaseId.
                MedicationFormScreen(
                    diseases = state.value.diseases,
                    onBack = { medicationBack(dataState) },
                    onSaved = { name, startDate, endDate, diseaseId, dose, reminderAt, repeat, note ->
                        saveMedication(repository, dataState, name, startDate, endDate, diseaseId, dose, reminderAt, repeat, note)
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
                        onBack = { medicationEditBack(dataState) },
                        onSaved = { name, startDate, endDate, diseaseId, dose, reminderAt, repeat, note ->
                            saveMedicationEdit(
                                repository = repository,
                                medication = medication,
                                dataState = dataState,
                                name = name,
                                startDate = startDate,
                                endDate = endDate,
                                diseaseId = diseaseId,
                                dose = dose,
                                reminderAt = reminderAt,
                                repeat = repeat,
                                note = note
                            )
                        },
                        existing = medication,
                        onDelete = { deleteMedication(repository, medication, dataState) }
                    )
                }
            }
            Screen.Doctor -> {
                // hintState.value is read here, so a change to the hint recomposes this screen.
                DoctorViewScreen(
                    state = state.value,
                    onBack = { doctorBack(dataState) },
                    onSelectDisease = { id -> doctorSelect(dataState, id) },
                    onLinkRecord = { recordId -> doctorLinkRecord(repository, recordId) },
                    onOpenRecord = { recordId -> doctorOpenRecord(dataState, recordId) },
                    onUnlinkRecord = { recordId -> doctorRemoveRecord(repository, recordId) },
                    onExport = { doctorExport(context, repository, state) },
                    onShare = { doctorShare(context, repository, state) },
                    onAddMetric = { diseaseId, name, value, time ->
                        doctorAddEntry(repository, diseaseId, name, value, time)
                    },
                    onRemoveMetric = { metricId -> doctorRemoveMetric(repository, metricId) },
                    onUpdateMetric = { id, name, value, time -> doctorUpdateEntry(repository, id, name, value, time) },
                    onDeleteMetric = { metricId -> doctorDeleteMetric(repository, metricId) },
                    message = hintState.value
                )
            }
            Screen.Voice -> {
                VoiceScreen(
                    onBack = { voiceBack(dataState) },
                    onSaved = { template, mainValue, unit, secondary, symptom ->
                        voiceSave(repository, dataState, template, mainValue, unit, secondary, symptom)
                    }
                )
            }
            is Screen.Import -> {
                ImportScreen(
                    source = current.source,
                    onBack = { importBack(dataState) },
                    onSaved = { title, text, category, template, mainValue, unit, secondary, symptom, recordDate ->
                        importSave(repository, dataState, title, text, category, template, mainValue, unit, secondary, symptom, recordDate)
                    }
                )
            }
            is Screen.PinSetup -> {
                // A finished PIN updates several shared MutableStates at once (pinRequired,
                // settingsPrompt, message, settingsState) as well as the back stack.
                PinSetupScreen(
                    requireOld = current.requireOld,
                    onBack = { pinSetupBack(dataState) },
                    onFinished = { pin -> pinEntered(context, pinRequired, settingsPrompt, message, settingsState, dataState, pin) }
                )
            }
            is Screen.CategoryDetail -> {
                CategoryDetailScreen(
                    category = current.category,
                    state = state.value,
                    onBack = { categoryBack(dataState) },
                    onOpenRecord = { recordId -> categoryOpenRecord(dataState, recordId) },
                    onOpenTextRecord = { title -> categoryOpenText(dataState, title) },
                    onOpenMetric = { metricName -> categoryOpenMetric(dataState, metricName) },
                    onOpenDisease = { diseaseId -> categoryOpenDisease(dataState, diseaseId) },
                    onDeleteRecord = { recordId -> categoryDeleteRecord(repository, recordId) }
                )
            }
            Screen.Search -> {
                SearchScreen(
                    state = state.value,
                    onBack = { searchBack(dataState) },
                    onOpenRecord = { recordId -> searchOpenRecord(dataState, recordId) },
                    onOpenMetric = { id -> searchOpenMetric(dataState, id) },
                    onDeleteRecord = { recordId -> searchDelete(repository, recordId) }
                )
            }
            is Screen.Trend -> {
                TrendScreen(metricName = current.metricName, state = state.value, onBack = { trendBack(dataState) })
            }
            is Screen.MetricHub -> {
                MetricHubScreen(state = state.value, key = current.key, onBack = { metricHubBack(dataState) })
            }
            is Screen.Attachment -> {
                AttachmentViewer(path = current.path, onBack = { attachmentBack(dataState) })
            }
            Screen.Data -> {
                DataScreen(repository = repository, onBack = { dataBack(dataState) }, message = hintState.value)
            }
            Screen.About -> {
                AboutScreen(onBack = { aboutBack(dataState) })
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
}
