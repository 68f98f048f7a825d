/*
 * Builds the entry and edit forms for free-text records, disease episodes and medications, all
 * drawn inside FormPage's scrolling skeleton. Each screen keeps its field values in remembered
 * Compose state and, when save is tapped, hands them to its onSaved callback for the caller to
 * store. The disease and medication screens first check the fields in a fixed order and show the
 * first failure through FormPage's error line. A non-null existing switches a screen to edit mode:
 * it seeds the fields and adds a delete button, and that button only raises a confirmDelete flag
 * so that ConfirmDialog decides whether onDelete runs.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.Categories
import com.alderex.app.data.Clock
import com.alderex.app.data.DiseaseEpisode
import com.alderex.app.data.Medication
import com.alderex.app.data.RecordSource
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.CategorySelector
import com.alderex.app.ui.components.DateTimeField
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.LabeledField
import com.alderex.app.ui.components.SourceSelector
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary

// ── 表单页（录入）：不捕获状态的按钮 / 选项文案闭包 ──
/**
 * Captures no state, so one shared instance serves every use; L10n.t runs inside the body, so
 * the label is looked up on each composition.
 */
private val saveRecordLabel: @Composable RowScope.() -> Unit = @Composable {
  Text(
    L10n.t("保存记录"),
    fontWeight = FontWeight.Bold,
  )
}

/**
 * Passed as FormPage's deleteLabel only when an existing disease is being edited, and being
 * non-null is what makes the delete button appear at all.
 */
private val deleteDiseaseLabel: @Composable RowScope.() -> Unit = @Composable {
  Text(
    L10n.t("删除此疾病"),
    fontWeight = FontWeight.Bold,
  )
}

/**
 * Plain () -> Unit with no RowScope receiver, so it fits only a slot typed that way.
 */
private val noDiseaseLabel: @Composable () -> Unit = @Composable {
  Text(
    L10n.t("不关联"),
    fontSize = 12.sp
  )
}

/**
 * Same role as deleteDiseaseLabel but for the medication form: supplying it is what turns on the
 * delete button in edit mode.
 */
private val deleteMedicationLabel: @Composable RowScope.() -> Unit = @Composable {
  Text(
    L10n.t("删除此用药"),
    fontWeight = FontWeight.Bold,
  )
}

/** 表单页的公共骨架：顶栏 + 可滚动的纵向内容 + 错误提示 + 保存按钮（+ 可选删除按钮）。 */
@Composable
private fun FormPage(
    title: String,
    onBack: () -> Unit,
    error: String,
    onSave: () -> Unit,
    deleteLabel: (@Composable RowScope.() -> Unit)? = null,
    onDelete: () -> Unit = {},
    content: @Composable () -> Unit
) {
    // padding(pad) comes before verticalScroll, so the top bar's inset stays outside the scrolling
    // area, while the inner 16 dp padding scrolls with the fields. Buttons sit after the content,
    // so they scroll with the form rather than staying pinned.
    Scaffold(topBar = { DetailTopBar(title, onBack) }, containerColor = bg) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            content()
            // A blank error hides the line entirely. The validating screens reset error to "" on a
            // passing save, so an earlier message disappears once the input is corrected.
            if (error.isNotBlank()) Text(error, color = bad, fontSize = 12.sp)
            Button(
                onClick = onSave, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary), content = saveRecordLabel
            )
            // The delete button exists only when a label is supplied. onDelete defaults to a
            // no-op, so passing a label without a handler would draw a button that does nothing.
            if (deleteLabel != null) {
                OutlinedButton(
                    onClick = onDelete, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = bad), content = deleteLabel
                )
            }
        }
    }
}

/** 开关行：左侧标题与说明，右侧 Switch。 */
@Composable
private fun SwitchRow(title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // weight(1f) gives the text column all width the Switch does not need, which pushes the Switch
    // to the right edge. title and sub are looked up through L10n.t here, which is why callers
    // pass raw keys.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(L10n.t(title), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.t(sub), color = ink2, fontSize = 11.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** 随手文字记录：标题、内容、医院、分类、时间与来源。 */
@Composable
fun TextRecordScreen(
    onBack: () -> Unit,
    onSaved: (
        title: String, note: String, category: String, subCategory: String, whenText: String,
        source: String, hospital: String
    ) -> Unit
) {
    // Plain remember keeps these values across recompositions but not across activity recreation,
    // because remember state is not saved to the instance state bundle.
    var title by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var hospital by remember { mutableStateOf("") }
    // A new text record starts in the OTHER category with the matching "其他" subcategory. The user
    // can change both through CategorySelector.
    var category by remember { mutableStateOf(Categories.OTHER) }
    var subCategory by remember { mutableStateOf("其他") }
    // The timestamp is taken once, at first composition, so it records when the form was opened
    // and not when save was tapped, unless the user edits it.
    var whenText by remember { mutableStateOf(Clock.nowStamp()) }
    var source by remember { mutableStateOf(RecordSource.SELF) }
    // An empty error string is passed, and this screen does no validation, so save forwards all
    // seven values exactly as typed, blanks and surrounding spaces included. Note that the content
    // field goes out as the note parameter.
    FormPage(L10n.t("✍ 文字记录"), onBack, "", { onSaved(title, text, category, subCategory, whenText, source, hospital) }) {
        Text(L10n.t("随手记一段话或自由填写"), color = ink2, fontSize = 12.sp)
        LabeledField(L10n.t("记录标题"), title, { title = it }, placeholder = L10n.t("随手记录"))
        LabeledField(L10n.t("内容"), text, { text = it }, singleLine = false, placeholder = L10n.t("记录症状、感受或医嘱…"))
        LabeledField(L10n.t("医院名称"), hospital, { hospital = it }, placeholder = L10n.t("如：市人民医院"))
        CategorySelector(category, subCategory, { category = it }, { subCategory = it })
        DateTimeField(L10n.t("记录时间"), whenText, { whenText = it })
        SourceSelector(source, { source = it }, Modifier.fillMaxWidth())
    }
}

/**
 * 疾病记录（新增 / 编辑）。existing 不为空时为编辑，并显示删除按钮（确认后 onDelete）。
 * 康复时间留空或开关开启 = 持续治疗中。
 */
@Composable
fun DiseaseFormScreen(
    onBack: () -> Unit,
    onSaved: (name: String, onset: String, recovery: String?, note: String) -> Unit,
    existing: DiseaseEpisode? = null,
    onDelete: () -> Unit = {}
) {
    // Fields are seeded from existing when editing, or empty for a new disease. remember has no
    // key, so the seeding happens only once while this screen stays in composition.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var onset by remember { mutableStateOf(existing?.onsetDate ?: "") }
    // A new disease starts as ongoing, which keeps the recovery field disabled until the user
    // turns the switch off.
    var ongoing by remember { mutableStateOf(existing?.ongoing ?: true) }
    var recovery by remember { mutableStateOf(existing?.recoveryDate ?: "") }
    var note by remember { mutableStateOf(existing?.note ?: "") }
    var error by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    FormPage(
        L10n.t(if (existing == null) "🩺 疾病记录" else "🩺 编辑疾病"), onBack, error,
        onSave = {
            error = when {
                // The rules run top to bottom and the first failing one wins. For example, with
                // both name and onset blank, only the name message is shown.
                name.isBlank() -> L10n.t("请填写疾病名称")
                onset.isBlank() -> L10n.t("请填写起病时间")
                // This is a plain lexicographic String comparison, so it orders two dates
                // correctly only when both strings share one fixed-width, year-first layout. The
                // check is skipped while ongoing is on or recovery is blank.
                !ongoing && recovery.isNotBlank() && recovery < onset -> L10n.t("康复时间不能早于起病时间")
                else -> ""
            }
            if (error.isEmpty()) onSaved(name.trim(), onset, if (ongoing) null else recovery.ifBlank { null }, note)
        },
        deleteLabel = if (existing != null) deleteDiseaseLabel else null,
        onDelete = { confirmDelete = true }
    ) {
        LabeledField(L10n.t("疾病名称"), name, { name = it }, placeholder = L10n.t("如：高血压"))
        DateTimeField(L10n.t("起病时间"), onset, { onset = it }, dateOnly = true)
        SwitchRow("持续治疗中", "未康复则保持开启", ongoing) { ongoing = it }
        // While ongoing is on, the field shows "" and is inactive, but recovery keeps its earlier
        // text. Turning the switch off brings that value back, and save ignores it while the
        // switch is on.
        DateTimeField(
            L10n.t("康复时间（可选）"), if (ongoing) "" else recovery, { recovery = it }, dateOnly = true,
            active = !ongoing, placeholder = L10n.t(if (ongoing) "持续治疗中，无需填写" else "点选康复日期")
        )
        LabeledField(L10n.t("备注（可选）"), note, { note = it }, singleLine = false, placeholder = L10n.t("如：原发性，长期随访"))
    }
    // The existing != null check also lets the compiler smart-cast existing, so existing.name can
    // be read in the message. Both buttons clear the flag first, so the dialog closes even if the
    // caller stays on this screen.
    if (confirmDelete && existing != null) {
        ConfirmDialog(
            L10n.t("删除这条疾病记录？"),
            L10n.t("「${existing.name}」将从疾病时间线移除，关联用药保留但不再显示疾病归属，不可恢复。"),
            L10n.t("删除"),
            { confirmDelete = false },
            { confirmDelete = false; onDelete() }
        )
    }
}

/**
 * 用药记录（新增 / 编辑）：药名、用量、频次、起止日期（或仍在服用）与关联疾病。
 */
@Composable
fun MedicationFormScreen(
    diseases: List<DiseaseEpisode>,
    onBack: () -> Unit,
    onSaved: (
        name: String, dosage: String, frequency: String, start: String, end: String?,
        diseaseId: Long?, diseaseName: String, imagePath: String
    ) -> Unit,
    existing: Medication? = null,
    onDelete: () -> Unit = {}
) {
    // The same seeding pattern as the disease form. diseaseId is a nullable Long in which null
    // means the medication is linked to no disease.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var dosage by remember { mutableStateOf(existing?.dosage ?: "") }
    var frequency by remember { mutableStateOf(existing?.frequency ?: "") }
    var start by remember { mutableStateOf(existing?.startDate ?: "") }
    var ongoing by remember { mutableStateOf(existing?.ongoing ?: true) }
    var end by remember { mutableStateOf(existing?.endDate ?: "") }
    var diseaseId by remember { mutableStateOf(existing?.diseaseId) }
    var error by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    FormPage(
        L10n.t(if (existing == null) "💊 用药记录" else "💊 编辑用药"), onBack, error,
        onSave = {
            error = when {
                name.isBlank() -> L10n.t("请填写药名")
                start.isBlank() -> L10n.t("请填写开始日期")
                // The same lexicographic String check as the disease form, applied to the end date
                // against the start date, and only when the medication is no longer ongoing.
                !ongoing && end.isNotBlank() && end < start -> L10n.t("结束日期不能早于开始日期")
                else -> ""
            }
            val linked = diseases.firstOrNull { it.id == diseaseId }
            if (error.isEmpty()) onSaved(
                name.trim(), dosage, frequency, start, if (ongoing) null else end.ifBlank { null },
                linked?.id, linked?.name ?: "", existing?.imagePath ?: ""
            )
        },
        deleteLabel = if (existing != null) deleteMedicationLabel else null,
        onDelete = { confirmDelete = true }
    ) {
        Text(L10n.t("药名 / 用量 / 频次，可关联疾病"), color = ink2, fontSize = 12.sp)
        LabeledField(L10n.t("药名"), name, { name = it }, placeholder = L10n.t("如：二甲双胍"))
        LabeledField(L10n.t("用量"), dosage, { dosage = it }, placeholder = L10n.t("如：0.5g / 次"))
        LabeledField(L10n.t("频次"), frequency, { frequency = it }, placeholder = L10n.t("如：每日 2 次"))
        DateTimeField(L10n.t("开始日期"), start, { start = it }, dateOnly = true)
        SwitchRow("正在服用", "停药后关闭并填写结束日期", ongoing) { ongoing = it }
        DateTimeField(
            L10n.t("结束日期（可选）"), if (ongoing) "" else end, { end = it }, dateOnly = true,
            active = !ongoing, placeholder = L10n.t(if (ongoing) "服用中，无需填写" else "点选结束日期")
        )
        Text(L10n.t("关联疾病（可选）"), color = ink2, fontSize = 12.sp)
        // The chip row scrolls sideways on its own, so a long disease list does not wrap or widen
        // the form.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The "no disease" chip is selected exactly when diseaseId is null. Tapping it is the
            // only way to clear a link, because tapping an already selected disease chip just sets
            // the same id again.
            FilterChip(selected = diseaseId == null, onClick = { diseaseId = null }, label = noDiseaseLabel)
            for (d in diseases) {
                FilterChip(selected = diseaseId == d.id, onClick = { diseaseId = d.id }, label = { Text(d.name, fontSize = 12.sp) })
            }
        }
    }
    // Same confirm flow as the disease form. The message names the medication being deleted.
    if (confirmDelete && existing != null) {
        ConfirmDialog(
            L10n.t("删除这条用药记录？"),
            L10n.t("「${existing.name}」将从用药时间线移除，疾病时间线不受影响，不可恢复。"),
            L10n.t("删除"),
            { confirmDelete = false },
            { confirmDelete = false; onDelete() }
        )
    }
}
