package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alderex.app.data.AllergyItem
import com.alderex.app.i18n.L10n

// Dialog for adding a new allergy entry or editing an existing one
@Composable
private fun AllergyDialog(
    item: AllergyItem?,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit
) {
    // remember has no key, so the fields are seeded from item only when the dialog first enters
    // composition; a different item passed later keeps the earlier text. A null item or null field
    // starts empty.
    var drug by remember { mutableStateOf(item?.name ?: "") }
    var reaction by remember { mutableStateOf(item?.reaction ?: "") }
    var note by remember { mutableStateOf(item?.note ?: "") }
    // An item whose id is 0 gets the same title as a null item.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(L10n.t(if (item == null || item.id == 0L) "添加过敏" else "编辑过敏"), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Edits stay local until confirm; the three values go out untrimmed and may be
                // empty.
                OutlinedTextField(drug, { drug = it }, label = { Text("药物/成分") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(reaction, { reaction = it }, label = { Text("反应") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(note, { note = it }, label = { Text("备注") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
        },
        confirmButton = { TextButton({ onConfirm(drug, reaction, note) }) { Text("保存") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } }
    )
}
