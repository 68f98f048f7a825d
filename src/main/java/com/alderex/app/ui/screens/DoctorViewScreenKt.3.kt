package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alderex.app.data.AppState
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2

// Sections of the presentation view that list the patient's allergies and surgery history.
@Composable
private fun allergiesSection(
    state: AppState,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The count is interpolated before the L10n.t call, so the string looked up changes with
        // the count, for example "过敏史（2）".
        Text(L10n.t("过敏史（${state.allergies.size}）"), color = ink, fontSize = fs(16f, true), fontWeight = FontWeight.Bold)
        // An empty list draws only this placeholder, because the loop below then adds nothing.
        if (state.allergies.isEmpty()) {
            Text(L10n.t("暂无已知过敏"), color = ink2, fontSize = fs(13f, true))
        }
        state.allergies.forEach {
            // Blank fields are dropped, so the parentheses appear only when something is left:
            // reaction "rash" with a blank note gives "· name（rash）".
            val sub = listOfNotNull(
                it.reaction.ifBlank { null },
                it.note.ifBlank { null },
            ).joinToString(" · ")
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
        Text(L10n.t("手术史（${state.surgeries.size}）"), color = ink, fontSize = fs(16f, true), fontWeight = FontWeight.Bold)
        if (state.surgeries.isEmpty()) {
            Text(L10n.t("暂无手术记录"), color = ink2, fontSize = fs(13f, true))
        }
        state.surgeries.forEach {
            // A blank date or note is skipped the same way; when both are blank, only the name is
            // shown.
            val sub = listOfNotNull(
                it.date.ifBlank { null },
                it.note.ifBlank { null },
            ).joinToString(" · ")
            Text("· ${it.name}${if (sub.isBlank()) "" else "（${sub}）"}", color = ink2, fontSize = fs(14f, true))
        }
    }
}
