package com.alderex.app.ui.screens

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AppState
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.theme.bg

@Composable
fun DoctorViewScreen(
    state: AppState,
    onBack: () -> Unit,
    onDiseaseClick: (Long) -> Unit = {},
    onDiseaseEdit: (Long) -> Unit = {},
    onDiseaseDelete: (Long) -> Unit = {},
    onMedicationClick: (Long) -> Unit = {},
    onAddDisease: () -> Unit = {},
    onAddMedication: () -> Unit = {},
    onSaveDisease: (diseaseId: Long, name: String, diagYear: String, details: String) -> Unit = { _, _, _, _ -> },
    onMedicationEdit: (Long) -> Unit = {},
    onSaveMedication: (Long, String, String, String) -> Unit = { _, _, _, _ -> },
    onMedicationDelete: (Long) -> Unit = {},
    showSummary: Boolean = false,
) {
    // Index into tabs below, starting on the first entry.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Held here because the top bar, the background colour and the content all read it; the
    // content receives the state itself so it can switch the mode on.
    val presentation = remember { mutableStateOf(false) }
    // Order must match selectedTab indices. It is rebuilt on every recomposition, so the labels
    // follow the current language.
    val tabs = listOf(L10n.t("概览"), L10n.t("疾病史"), L10n.t("用药史"))

    // In presentation mode both back and the edit action only leave presentation, so back never
    // leaves the screen while presenting.
    val selectExitPresentation: () -> Unit = { presentation.value = false }

    Scaffold(
        topBar = {
            if (presentation.value) {
                DetailTopBar(
                    title = L10n.t("健康摘要 · 展示模式"),
                    onBack = selectExitPresentation,
                    onEdit = selectExitPresentation,
                    editLabel = L10n.t("退出展示"),
                )
            } else {
                DetailTopBar(
                    title = L10n.t("👤 ${state.member.name} · 健康摘要"),
                    onBack = onBack,
                )
            }
        },
        containerColor = if (presentation.value) Color.White else bg,
    ) { padding ->
        DoctorViewScreenContent(
            state = state, onAddDisease = onAddDisease, onAddMedication = onAddMedication,
            onSaveDisease = onSaveDisease, onMedicationEdit = onMedicationEdit,
            onSaveMedication = onSaveMedication, onMedicationDelete = onMedicationDelete,
            showSummary = showSummary, onDiseaseClick = onDiseaseClick,
            onDiseaseEdit = onDiseaseEdit, onDiseaseDelete = onDiseaseDelete,
            onMedicationClick = onMedicationClick, presentation = presentation,
            selectedTab = selectedTab, tabs = tabs, padding = padding,
        )
    }
}

// Font size, enlarged when big text is wanted.
private fun fs(base: Float, big: Boolean): TextUnit =
    if (big) (base * 1.32f).sp else base.sp
