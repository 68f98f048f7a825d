package com.alderex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AllergyItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.DesignIcons
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.theme.Bad
import com.alderex.app.ui.theme.Brand
import com.alderex.app.ui.theme.Ink
import com.alderex.app.ui.theme.Ink2
import com.alderex.app.ui.theme.TextSecondary

// Content of the allergy card: a header with an add button and one row per allergy.
// Tapping a row or its edit button opens the editor; the delete button marks the allergy for confirmation.
@Composable
private fun allergyCardContent(
    allergies: List<AllergyItem>,
    onAdd: () -> Unit,
    onEdit: (AllergyItem) -> Unit,
    pendingDelete: MutableState<AllergyItem?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        SectionHeader(L10n.t("过敏史"))
        TextButton(onClick = onAdd, contentPadding = PaddingValues(0.dp)) {
            // The "添加" text beside the icon already labels the button.
            Icon(DesignIcons.Add, contentDescription = null, tint = Brand, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(3.dp))
            Text(L10n.t("添加"), fontSize = 12.sp, color = Brand, fontWeight = FontWeight.SemiBold)
        }
    }
    // With an empty list only this line shows, since forEach draws no rows.
    if (allergies.isEmpty()) {
        Text(L10n.t("暂无已知过敏"), fontSize = 12.sp, color = Ink2)
    }
    allergies.forEach { allergy ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text take the width left after the icon buttons, so long names
            // are cut with an ellipsis instead of pushing the buttons off. The end padding is
            // inside the tap area.
            Column(modifier = Modifier.weight(1f).clickable { onEdit(allergy) }.padding(end = 8.dp)) {
                Text(L10n.t(allergy.name), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only non-blank parts are kept, so reaction "rash" with note "mild" gives "rash ·
                // mild", and a blank note gives just "rash". If both are blank the result is empty
                // and no second line is drawn.
                val note = listOfNotNull(allergy.reaction.takeIf { it.isNotBlank() }, allergy.note.takeIf { it.isNotBlank() }).joinToString(" · ")
                if (note.isNotBlank()) {
                    Text(note, fontSize = 11.sp, color = Ink2, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                IconButton(onClick = { onEdit(allergy) }, modifier = Modifier.size(32.dp)) {
                    Icon(DesignIcons.Edit, contentDescription = L10n.t("编辑"), tint = TextSecondary, modifier = Modifier.size(18.dp))
                }
                // This only marks the allergy; removal happens in allergyDeleteActions once
                // confirmed.
                IconButton(onClick = { pendingDelete.value = allergy }, modifier = Modifier.size(32.dp)) {
                    Icon(DesignIcons.Delete, contentDescription = L10n.t("删除"), tint = Bad, modifier = Modifier.size(18.dp))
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
    // Removal uses the id of the allergy passed in, then clears the mark so the confirmation
    // closes.
    TextButton(onClick = { onRemove(allergy.id); pendingDelete.value = null }) {
        Text(L10n.t("删除"), color = Bad)
    }
}
