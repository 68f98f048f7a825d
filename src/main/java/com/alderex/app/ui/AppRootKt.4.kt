package com.alderex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alderex.app.data.DiseaseEpisode
import com.alderex.app.data.HealthRecord
import com.alderex.app.data.Medication
import com.alderex.app.data.MetricItem
import com.alderex.app.data.Repository
import com.alderex.app.data.TemplateSpec

// Callbacks used by the app's screens to save, update, delete and navigate
// between records, diseases, medications, allergies, surgeries and settings.

fun backFromTemplatePicker(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun openTemplateForm(
    list: SnapshotStateList<Screen>,
    it: String,
) {
    navigateTo(list, Screen.TemplateForm(it))
}

fun backFromTemplateForm(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun saveTemplateRecord(
    repo: Repository,
    spec: TemplateSpec,
    list: SnapshotStateList<Screen>,
    title: String,
    whenText: String,
    note: String,
    hospital: String,
    values: List<String>,
    source: String,
    category: String,
    subCategory: String,
) {
    // Template values are passed alongside spec, in the same order as the fields the spec defines.
    repo.addTemplateRecord(
        spec, values, title, whenText, note, hospital, source,
        category = category, subCategory = subCategory
    )
    // Saving a new record returns to the home screen rather than to the form or picker beneath it.
    goHome(list)
}

fun backFromTextForm(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun saveTextRecord(
    repo: Repository,
    list: SnapshotStateList<Screen>,
    title: String,
    note: String,
    category: String,
    subCategory: String,
    whenText: String,
    source: String,
    hospital: String,
) {
    repo.addTextRecord(title, note, category, whenText, source, hospital, subCategory)
    goHome(list)
}

fun backFromAttachmentPicker(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun openAttachment(
    list: SnapshotStateList<Screen>,
    id: String,
) {
    navigateTo(list, Screen.Attachment(id))
}

fun backFromRecordEdit(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun updateRecordFromForm(
    repo: Repository,
    record: HealthRecord,
    list: SnapshotStateList<Screen>,
    title: String,
    category: String,
    subCategory: String,
    whenText: String,
    hospital: String,
    note: String,
    metrics: List<MetricItem>,
    source: String,
) {
    repo.updateRecord(record.id, title, category, subCategory, whenText, hospital, note, metrics, source)
    // The edit screen is popped first so the check below sees the screen that was under it. If the
    // edit was opened from a list, that screen is not a detail page, so the detail page for this
    // record is pushed.
    navigateBack(list)
    // Make sure the record's detail page is shown after saving
    if (list.lastOrNull() !is Screen.RecordDetail) navigateTo(list, Screen.RecordDetail(record.id))
}

fun deleteRecordFromForm(
    repo: Repository,
    record: HealthRecord,
    list: SnapshotStateList<Screen>,
) {
    // This goes home rather than back, because back could land on the detail page of the record
    // that was just deleted.
    repo.deleteRecord(record.id)
    goHome(list)
}

fun backFromDiseaseNew(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun addDiseaseFromForm(
    repo: Repository,
    list: SnapshotStateList<Screen>,
    name: String,
    onset: String,
    stage: String?,
    note: String,
) {
    repo.addDisease(name, onset, stage, note)
    goHome(list)
}

fun backFromDiseaseEdit(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun updateDiseaseFromForm(
    repo: Repository,
    d: DiseaseEpisode,
    list: SnapshotStateList<Screen>,
    name: String,
    onset: String,
    stage: String?,
    note: String,
) {
    // After an update this returns to the previous screen. Adding a disease goes home instead.
    repo.updateDisease(d.id, name, onset, stage, note)
    navigateBack(list)
}

fun deleteDiseaseFromForm(
    repo: Repository,
    d: DiseaseEpisode,
    list: SnapshotStateList<Screen>,
) {
    // The screen left after back() must not depend on the deleted episode existing.
    repo.deleteDisease(d.id)
    navigateBack(list)
}

fun backFromMedicationNew(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun addMedicationFromForm(
    repo: Repository,
    list: SnapshotStateList<Screen>,
    name: String,
    dosage: String,
    frequency: String,
    start: String,
    endDate: String?,
    status: Long?,
    diseaseName: String,
    imagePath: String,
) {
    repo.addMedication(name, dosage, frequency, start, endDate, status, diseaseName, imagePath)
    goHome(list)
}

fun backFromMedicationEdit(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun updateMedicationFromForm(
    repo: Repository,
    m: Medication,
    list: SnapshotStateList<Screen>,
    name: String,
    dosage: String,
    frequency: String,
    start: String,
    endDate: String?,
    status: Long?,
    diseaseName: String,
    imagePath: String,
) {
    repo.updateMedication(m.id, name, dosage, frequency, start, endDate, status, diseaseName, imagePath)
    navigateBack(list)
}

fun deleteMedicationFromForm(
    repo: Repository,
    m: Medication,
    list: SnapshotStateList<Screen>,
) {
    repo.deleteMedication(m.id)
    navigateBack(list)
}

fun backFromPage(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun openDiseaseEdit(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    navigateTo(list, Screen.DiseaseEdit(id))
}

fun deleteDiseaseById(
    repo: Repository,
    id: Long,
) {
    repo.deleteDisease(id)
}

fun openMedicationEdit(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    navigateTo(list, Screen.MedicationEdit(id))
}

fun deleteMedicationById(
    repo: Repository,
    id: Long,
) {
    repo.deleteMedication(id)
}

fun shareDoctorDigestText(
    ctx: android.content.Context,
    repo: Repository,
    stateA: androidx.compose.runtime.State<com.alderex.app.data.AppState>,
) {
    com.alderex.app.util.Exporter.shareText(
        ctx,
        com.alderex.app.i18n.L10n.t("${stateA.value.member.name} · 健康摘要"),
        repo.buildDoctorDigest()
    )
}

fun exportDoctorDigest(
    ctx: android.content.Context,
    repo: Repository,
    stateA: androidx.compose.runtime.State<com.alderex.app.data.AppState>,
) {
    val memberName = stateA.value.member.name
    // One base name, built from the member's name and today's date, serves both the PDF and the
    // text fallback, so the two outputs differ only by extension.
    val fileName = "健康摘要-${memberName}-${com.alderex.app.data.Clock.today()}"
    val file = com.alderex.app.util.PdfExporter.exportDoctorDigest(
        ctx, "$fileName.pdf", repo.buildDoctorDigest()
    )
    // A null file means the PDF could not be produced. The same digest is then shared as a plain
    // text file, and it is rebuilt for that call.
    if (file != null) {
        com.alderex.app.util.Exporter.shareFile(
            ctx, file,
            title = com.alderex.app.i18n.L10n.t("$memberName · 健康摘要")
        )
    } else com.alderex.app.util.Exporter.shareTextFile(
        ctx, "$fileName.txt", repo.buildDoctorDigest()
    )
}

/** Save an allergy from the edit window (id=0 ⇒ new). */
fun saveAllergy(repo: Repository, id: Long, name: String, reaction: String, note: String) {
    // Any nonzero id is treated as an existing allergy and updated in place.
    if (id == 0L) repo.addAllergy(name, reaction, note)
    else repo.updateAllergy(id, name, reaction, note)
}

fun deleteAllergy(repo: Repository, id: Long) {
    repo.deleteAllergy(id)
}

/** Save a surgery from the edit window (id=0 ⇒ new). */
fun saveSurgery(repo: Repository, id: Long, name: String, date: String, note: String) {
    // Any nonzero id is treated as an existing surgery and updated in place.
    if (id == 0L) repo.addSurgery(name, date, note)
    else repo.updateSurgery(id, name, date, note)
}

fun deleteSurgery(repo: Repository, id: Long) {
    repo.deleteSurgery(id)
}

fun backFromVoiceRecord(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun saveVoiceRecord(
    repo: Repository,
    list: SnapshotStateList<Screen>,
    metrics: List<MetricItem>,
    note: String,
    category: String,
    subCategory: String,
    source: String,
) {
    // Voice records take no title, date or hospital here. Only metrics, note, category,
    // sub-category and source are stored.
    repo.addVoiceRecord(metrics, note, category, source, subCategory)
    goHome(list)
}

fun backFromImport(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun saveImportedMetrics(
    repo: Repository,
    list: SnapshotStateList<Screen>,
    title: String,
    source: String,
    hospital: String,
    metrics: List<MetricItem>,
    attachment: String,
    category: String,
    subCategory: String,
    note: String,
    whenText: String,
) {
    repo.addImportedMetrics(
        title, source, hospital, metrics, attachment,
        category, subCategory, note, whenText
    )
    goHome(list)
}

fun backFromSettings(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun onLockEnabled(
    ctx: android.content.Context,
    lockEnabledA: MutableState<Boolean>,
    bioEnabledA: MutableState<Boolean>,
    unlockedA: MutableState<Boolean>,
    unlockedAtA: MutableState<Long>,
    list: SnapshotStateList<Screen>,
    it: String,
) {
    // All lock state is set together so that turning the lock on does not immediately demand an
    // unlock. The flag, unlocked state and timestamp must agree.
    lockEnabledA.value = true
    // The biometric flag is read back from AppLock instead of being assumed, so it matches what
    // was actually stored.
    bioEnabledA.value = com.alderex.app.security.AppLock.biometricEnabled(ctx)
    unlockedA.value = true
    unlockedAtA.value = System.currentTimeMillis()  // creating it just now counts as unlocked
    goHome(list)
}

fun backFromRecordDetail(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun openRecordDetail(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    navigateTo(list, Screen.RecordDetail(id))
}

fun openTrend(
    list: SnapshotStateList<Screen>,
    it: String,
) {
    navigateTo(list, Screen.Trend(it))
}

fun openAttachmentPreview(
    list: SnapshotStateList<Screen>,
    att: String,
) {
    navigateTo(list, Screen.Attachment(att))
}

fun openRecordEdit(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    navigateTo(list, Screen.RecordEdit(id))
}

fun deleteRecordById(
    repo: Repository,
    id: Long,
) {
    repo.deleteRecord(id)
}

fun backFromRecordView(
    list: SnapshotStateList<Screen>,
) {
    navigateBack(list)
}

fun openRecordDetailFromList(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    navigateTo(list, Screen.RecordDetail(id))
}

fun openRecordEditFromList(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    navigateTo(list, Screen.RecordEdit(id))
}

fun deleteRecordFromList(
    repo: Repository,
    id: Long,
) {
    repo.deleteRecord(id)
}
