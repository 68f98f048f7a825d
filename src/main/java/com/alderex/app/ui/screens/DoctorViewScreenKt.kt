package com.alderex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.alderex.app.data.SurgeryItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SoftCard

// Surgery history card; selecting an item for deletion asks for confirmation first.
@Composable
private fun SurgeryCard(
    list: List<SurgeryItem>,
    onAdd: () -> Unit,
    onSelect: (SurgeryItem) -> Unit,
    onDelete: (Long) -> Unit
) {
    // Item awaiting delete confirmation; null means no dialog. Remembered so the choice survives
    // recomposition.
    val pendingDelete = remember { mutableStateOf<SurgeryItem?>(null) }
    SoftCard { surgeryCardContent(list, onAdd, onSelect, pendingDelete) }
    // Confirm deletes by id and then clears the state. Its lambda is keyed on item and onDelete so
    // it never deletes a stale item.
    pendingDelete.value?.let { item ->
        ConfirmDialog(
            title = L10n.t("删除这条手术史？"),
            message = L10n.t("「" + item.name + "」将从手术史中移除，删除后不可恢复。"),
            onDismiss = remember { { pendingDelete.value = null } },
            onConfirm = remember(item, onDelete) { { onDelete(item.id); pendingDelete.value = null } }
        )
    }
}
