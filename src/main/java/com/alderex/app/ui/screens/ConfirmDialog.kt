/*
 * Shows a modal Material 3 alert that asks the user to confirm an action, with the confirm label
 * drawn bold in the bad color. Back, tapping outside and the cancel button all call onDismiss, and
 * only the confirm button calls onConfirm. The dialog never hides itself, so the caller hides it
 * by no longer composing it.
 */
package com.alderex.app.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ink2

/** 二次确认对话框（删除、清空、关闭应用锁等不可撤销操作）。 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String = L10n.t("删除"),
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(message, color = ink2) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText, color = bad, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L10n.t("取消")) } },
    )
}
