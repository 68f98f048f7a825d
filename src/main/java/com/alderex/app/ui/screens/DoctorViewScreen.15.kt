package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.Medication
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.StatusPill
import com.alderex.app.ui.theme.accent
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.ok
import com.alderex.app.ui.theme.warn

/**
 * Draws one row of the medication timeline: a status dot with a connector line,
 * the title, date and linked disease, and optionally the delete/edit buttons.
 */
@Composable
private fun MedicationTimelineRow(
    medication: Medication,
    isFirst: Boolean,
    hideActions: Boolean,
    onDelete: (Long) -> Unit,
    onEdit: (Medication) -> Unit,
) {
    // Ongoing medications get the warning colour; finished ones get the ok colour.
    val dotColor = if (medication.ongoing) warn else ok
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(dotColor, RoundedCornerShape(50))
            )
            // The connector line is drawn only below rows that are not first, with a fixed 76dp
            // height rather than one measured from the text column, so taller text leaves a gap.
            if (!isFirst) {
                Box(
                    modifier = Modifier
                        .size(2.dp, 76.dp)
                        .background(line)
                )
            }
        }
        // Weight 1f gives the text column all width left after the dot column and the buttons, so
        // the two 30dp buttons are never squeezed out.
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .padding(bottom = if (isFirst) 0.dp else 4.dp)
                .weight(1f),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The title takes the row's spare width and ellipsizes, so the status pill keeps
                // its full size however long the title is.
                Text(
                    medicationTitleLine(medication),
                    color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                StatusPill(
                    ongoing = medication.ongoing,
                    ongoingLabel = L10n.t("服用中"),
                    finishedLabel = L10n.t("已结束"),
                )
            }
            Text(
                medicationDateLine(medication), color = ink2, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Clip, modifier = Modifier.padding(top = 2.dp),
            )
            // A blank disease name falls back to a placeholder, so the link line is never empty.
            val disease = medication.diseaseName.ifBlank { L10n.t("未填") }
            Text(
                L10n.t("关联：$disease"), color = ink2, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 1.dp),
            )
        }
        if (!hideActions) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Delete passes only the id, while edit passes the whole medication.
                IconButton(onClick = { onDelete(medication.id) }, modifier = Modifier.size(30.dp)) {
                    Icon(Icons.Default.Delete, contentDescription = L10n.t("删除"),
                        tint = ink2, modifier = Modifier.size(16.dp))
                }
                IconButton(onClick = { onEdit(medication) }, modifier = Modifier.size(30.dp)) {
                    Icon(Icons.Default.Edit, contentDescription = L10n.t("编辑"),
                        tint = accent, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}
