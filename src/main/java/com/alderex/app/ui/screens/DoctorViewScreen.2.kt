package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AppState
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.danger
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DoctorViewScreen(
    state: AppState,
    onBack: () -> Unit,
    onCloseSession: () -> Unit,
    onNavigateToDisease: (patientId: Long, hospitalId: Long, consultationId: Long, diseaseId: Long) -> Unit,
    onNavigateToDiseaseCreate: (patientId: Long) -> Unit,
    onNavigateToMedication: (patientId: Long, hospitalId: Long, consultationId: Long, medId: Long) -> Unit,
    onNavigateToMedicationCreate: (patientId: Long) -> Unit,
    canAdmin: Boolean,
    onNavigateToPatientInfo: (patientId: Long) -> Unit,
    onNavigateToHospitalInfo: (hospitalId: Long) -> Unit,
    onNavigateToConsultationInfo: (consultationId: Long) -> Unit,
    onNavigateToQrDisplay: (patientId: Long) -> Unit,
    presentationDefault: Boolean = false
) {
    val lang = state.prefs.appLanguage
    // The order here must match the when branches below: index 0 is the session overview, 1
    // diseases, and anything else medications.
    val doctorViewTabs = listOf(L10n.t("Session", lang), L10n.t("Diseases", lang), L10n.t("Medications", lang))
    // rememberSaveable keeps the chosen tab across configuration changes and process recreation.
    // Leaving presentation mode therefore returns to the tab that was open before.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // presentationDefault is read only when this state is first created. Changing the argument
    // later does not switch modes once a saved value exists.
    var showPresentation by rememberSaveable { mutableStateOf(presentationDefault) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = L10n.t("Live Doctor View", lang),
                            fontWeight = FontWeight.Bold,
                            fontSize = 18.sp
                        )
                        // The subtitle reads the active patient and hospital straight from state,
                        // so it follows whichever session is currently active.
                        Text(
                            text = "${state.activePatient.name} · ${state.activeHospital.name}",
                            fontSize = 12.sp,
                            color = ink2
                        )
                    }
                },
                navigationIcon = {
                    TextButton(onClick = { state.navigateBack() }) {
                        Text("<-", color = primary, fontSize = 20.sp)
                    }
                },
                actions = {
                    TextButton(onClick = { showPresentation = !showPresentation }) {
                        // The label names the action a tap will take: "Exit" while presenting,
                        // "Present" otherwise.
                        Text(
                            text = if (showPresentation) L10n.t("Exit", lang) else L10n.t("Present", lang),
                            color = danger,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    IconButton(onClick = { state.showConsMgmtDialog = true }) {
                        Text("X", color = ink2, fontWeight = FontWeight.Bold)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier.padding(innerPadding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Tab row (hidden while presenting)
            if (!showPresentation) {
                TabRow(
                    selectedTabIndex = selectedTab,
                    containerColor = Color.White,
                    contentColor = primary
                ) {
                    doctorViewTabs.forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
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
            if (showPresentation) {
                // Presentation replaces the whole tab area. onExit is a second way out besides the
                // top bar toggle, and both clear the same flag.
                PresentationView(state, onExit = { showPresentation = false })
            } else when (selectedTab) {
                // The overview gets its own callback that turns presentation on. It is the only
                // tab given onBack, onCloseSession and canAdmin.
                0 -> OverviewTab(
                    state,
                    onBack,
                    onCloseSession,
                    { showPresentation = true },
                    onNavigateToDisease,
                    onNavigateToDiseaseCreate,
                    onNavigateToMedication,
                    onNavigateToMedicationCreate,
                    canAdmin
                )
                // Both info tabs are passed false as their last argument here, while OverviewTab
                // takes the full set of navigation callbacks.
                1 -> DiseaseTab(state, onNavigateToPatientInfo, onNavigateToHospitalInfo, false)
                else -> MedicationTab(state, onNavigateToConsultationInfo, onNavigateToQrDisplay, false)
            }
        }

    }
}

/**
 * A rounded soft-blue tile with a small label over a bold value. big is passed to fs for both text
 * sizes.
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
            // Label and value are both passed through L10n.t without a language argument, unlike
            // the calls in DoctorViewScreen.
            Text(text = L10n.t(label), color = ink2, fontSize = fs(10f, big))
            Text(text = L10n.t(value), color = ink, fontWeight = FontWeight.Bold, fontSize = fs(15f, big))
        }
    }
}
