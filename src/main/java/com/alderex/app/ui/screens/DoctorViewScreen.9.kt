package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alderex.app.data.SurgeryItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.DateTimeField
import com.alderex.app.ui.theme.primary

/**
 * Form for adding or editing one surgery. A null item, or one whose id is 0, gets the add title;
 * any other id gets the edit title.
 */
@Composable
private fun SurgeryDialog(
    item: SurgeryItem?,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit
) {
    // remember has no key, so the fields are seeded from item only once. A different item passed
    // while the dialog stays shown keeps the old text. A null item or null field starts as an
    // empty string.
    val name = remember { mutableStateOf(item?.name ?: "") }
    val date = remember { mutableStateOf(item?.date ?: "") }
    val note = remember { mutableStateOf(item?.note ?: "") }
    // Confirm hands back name, date and note exactly as typed, untrimmed, including empty ones.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (item == null || item.id == 0L) L10n.t("添加手术") else L10n.t("编辑手术"), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(L10n.t("手术名称（必填）")) }, singleLine = true)
                DateTimeField(L10n.t("手术日期（选填）"), date.value, { date.value = it }, dateOnly = true, placeholder = L10n.t("点选日期"))
                OutlinedTextField(value = note.value, onValueChange = { note.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(L10n.t("备注（选填）")) }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(name.value, date.value, note.value) }) { Text(L10n.t("保存")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L10n.t("取消")) } }
    )
}

/**
 * Filled Button with a white container, primary-coloured bold text and no elevation; no border is
 * drawn.
 */
@Composable
private fun OutlinedAction(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = primary),
        elevation = null
    ) { Text(text, fontWeight = FontWeight.Bold) }
}
