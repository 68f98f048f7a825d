package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alderex.app.data.AllergyItem
import com.alderex.app.data.AppState
import com.alderex.app.data.SurgeryItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.theme.Primary

// Overview tab: basic figures, blood type, allergy and surgery cards, the action buttons
// and the edit dialogs for allergies and surgeries.
@Composable
private fun OverviewTab(state: AppState, onShare: () -> Unit, onExport: () -> Unit, onAction: () -> Unit, onAllergySave: (Long?, String, String, String) -> Unit, onAllergyDelete: (Long?) -> Unit, onSurgerySave: (Long?, String, String, String) -> Unit, onSurgeryDelete: (Long?) -> Unit, showActions: Boolean = false) {
    val m = state.member
    // Compares against the raw flag text, so any flag other than exactly "正常", including an empty
    // one, counts as abnormal.
    val abnormal = state.metrics.filter { it.flag != "正常" }
    val ongoing = state.medications.filter { it.ongoing }
    // A null item with the dialog open means adding a new entry. The separate open flag is needed
    // because null alone can't tell "closed" from "new".
    var editingAllergy by remember { mutableStateOf<AllergyItem?>(null) }
    var allergyDialogOpen by remember { mutableStateOf(false) }
    var editingSurgery by remember { mutableStateOf<SurgeryItem?>(null) }
    var surgeryDialogOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            InfoBox(L10n.t("性别"), m.gender, Modifier.weight(1f))
            // The number is put in before translation, so the whole string, number included, is
            // what L10n.t looks up.
            InfoBox(L10n.t("年龄"), L10n.t("${m.age}岁"), Modifier.weight(1f))
            InfoBox(L10n.t("身高"), "${m.heightCm}cm", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // toInt() truncates, so 68.9 shows as 68kg.
            InfoBox(L10n.t("体重"), "${m.weightKg.toInt()}kg", Modifier.weight(1f))
            InfoBox("BMI", m.bmiText, Modifier.weight(1f))
            InfoBox(L10n.t("体型"), L10n.t(m.bmiCategory), Modifier.weight(1f))
        }
        if (m.bloodType.isNotBlank() || m.rhFactor.isNotBlank()) {
            // Blank parts are dropped, e.g. bloodType "A" with a blank rhFactor gives just "A 型",
            // without a separator.
            val blood = listOf(m.bloodType.takeIf { it.isNotBlank() }?.let { "$it 型" }, m.rhFactor.takeIf { it.isNotBlank() }?.let { "Rh ${L10n.t(it)}" }).filterNotNull().joinToString(" · ")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { InfoBox(L10n.t("血型"), blood, Modifier.fillMaxWidth()) }
        }

        AllergyCard(state.allergies, { editingAllergy = null; allergyDialogOpen = true }, { editingAllergy = it; allergyDialogOpen = true }, onAllergyDelete)
        SurgeryCard(state.surgeries, { editingSurgery = null; surgeryDialogOpen = true }, { editingSurgery = it; surgeryDialogOpen = true }, onSurgeryDelete)
        SoftCard { Text(L10n.t(if (abnormal.isEmpty()) "近期重要检查正常" else "异常指标"), color = Primary); AbnormalMetricText(abnormal) }
        SoftCard { Text(L10n.t("正在使用的药物/营养"), color = Primary); ongoing.forEach { MetricLine("💊 ${L10n.t(it.name)}  ${L10n.t(it.dosage)}/${L10n.t(it.frequency)}") } }
        SoftCard {
            Text(L10n.t("上次就诊记录"), color = Primary)
            // Only the first entry of events is shown. An empty list shows the placeholder.
            val last = state.events.firstOrNull()
            MetricLine(if (last == null) "暂无记录" else "${last.dateText} · ${last.type}")
        }
        if (showActions) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedAction(L10n.t("📤 分享摘要"), Modifier.weight(1f), onShare)
                OutlinedAction(L10n.t("📄 导出文件"), Modifier.weight(1f), onExport)
            }
        }
        Button(onAction, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Primary)) { Text(L10n.t("📷 拍照录入告知书")) }
    }
    // The dialogs sit outside the scrolling Column, so they are not part of the scrolled content.
    if (allergyDialogOpen) {
        AllergyDialog(editingAllergy, { allergyDialogOpen = false }) { name, severity, note ->
            onAllergySave(editingAllergy?.id, name, severity, note)
            allergyDialogOpen = false
            // Cleared after saving. Both open paths set the item again anyway.
            editingAllergy = null
        }
    }
    if (surgeryDialogOpen) {
        SurgeryDialog(editingSurgery, { surgeryDialogOpen = false }) { date, name, note ->
            onSurgerySave(editingSurgery?.id, date, name, note)
            surgeryDialogOpen = false
            editingSurgery = null
        }
    }
}
