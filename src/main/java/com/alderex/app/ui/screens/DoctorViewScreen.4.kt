package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AllergyItem
import com.alderex.app.data.Medication
import com.alderex.app.data.MetricItem
import com.alderex.app.data.SurgeryItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.flagColor
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2

// Opens the allergy dialog with a blank entry.
private fun onAddAllergy(
    setAllergyItem: (AllergyItem) -> Unit,
    setAllergyDialogShown: (Boolean) -> Unit,
) {
    setAllergyItem(AllergyItem())
    setAllergyDialogShown(true)
}

/**
 * Opens the same allergy dialog as onAddAllergy, but on the given existing item instead of a blank
 * one.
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
    setSurgeryItem(SurgeryItem())
    setSurgeryDialogShown(true)
}

/**
 * Same as onPickAllergy, for a surgery item.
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
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        SectionHeader(L10n.t("关键异常（近 3 月）"))
        // On an empty list the placeholder shows and forEach draws nothing, so exactly one of the
        // two appears.
        if (abnormal.isEmpty()) Text(L10n.t("暂无异常指标"), color = ink2, fontSize = 12.sp)
        abnormal.forEach { m ->
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                // Metric names go through L10n.t too, so each name is used as a lookup key rather
                // than shown directly.
                Text(L10n.t(m.name), color = ink2, fontSize = 13.sp)
                // Only the value is tinted by flagColor(m.flag); medication rows always draw their
                // value in ink.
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
