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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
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
import com.alderex.app.data.SurgeryItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.theme.accent
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.ink3

// Surgery history: header with an add button, then one row per item with edit and delete actions.
@Composable
private fun SurgeryCardContent(
    list: List<SurgeryItem>,
    onAdd: () -> Unit,
    onEdit: (SurgeryItem) -> Unit,
    state: androidx.compose.runtime.MutableState<SurgeryItem?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SectionHeader(L10n.t("手术史"))
        // Zero content padding keeps the add button flush with the row's end edge.
        TextButton(onClick = onAdd, contentPadding = PaddingValues(0.dp)) {
            Icon(
                Icons.Outlined.Add,
                contentDescription = L10n.t("新增"),
                tint = accent,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(3.dp))
            Text(L10n.t("新增"), color = accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
    // Only the placeholder shows for an empty list, because the loop below draws nothing.
    if (list.isEmpty()) {
        Text(L10n.t("暂无手术记录"), color = ink2, fontSize = 12.sp)
    }
    list.forEach { s ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all remaining width, so the 32dp action buttons are never
            // squeezed. Padding comes after clickable, so the 8dp gap is still tappable for edit.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onEdit(s) }
                    .padding(end = 8.dp),
            ) {
                // The stored name is passed through L10n.t like fixed labels, and long names are
                // cut to one line with an ellipsis.
                Text(
                    L10n.t(s.name),
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank date or note is dropped before joining. For example, date "A" with a blank
                // note gives "A", both set gives "A · B", and both blank gives "", which the check
                // below hides.
                val meta = listOfNotNull(
                    s.date.takeIf { it.isNotBlank() },
                    s.note.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                if (meta.isNotBlank()) {
                    Text(
                        meta,
                        color = ink2,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                IconButton(
                    onClick = { onEdit(s) },
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        Icons.Outlined.Edit,
                        contentDescription = L10n.t("编辑"),
                        tint = ink2,
                        modifier = Modifier.size(16.dp),
                    )
                }
                // Delete does not call a delete callback here; it hands the row's item to
                // setPendingItem, so actual removal waits for a separate step such as
                // deleteSurgery.
                IconButton(
                    onClick = { setPendingItem(state, s) },
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        Icons.Outlined.Delete,
                        contentDescription = L10n.t("删除"),
                        tint = ink3,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}

private fun clearPendingItem(state: MutableState<SurgeryItem?>) {
    setPendingItem(state, null)
}

/**
 * onDelete gets the item's id before the pending item is set back to null.
 */
private fun deleteSurgery(onDelete: (String) -> Unit, item: SurgeryItem, state: MutableState<SurgeryItem?>) {
    onDelete(item.id)
    clearPendingItem(state)
}
