package com.alderex.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.LabeledField
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.theme.ink2

// Click handler of the "re-pick" button: reopens the picker for the same kind of file.
private fun onRepickClick(
    kind: String,
    context: Context,
    pdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
    imageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    uriState: MutableState<String?>,
    nameState: MutableState<String?>,
    messageState: MutableState<String?>,
) {
    // Passes the same kind and the same state holders through unchanged, so a new pick writes its
    // uri, name and message into the slots the first pick used.
    openPicker(kind, context, pdfLauncher, imageLauncher, fileLauncher, uriState, nameState, messageState)
}

@Composable
private fun RowScope.RepickButtonLabel(kind: String) {
    // The joined text is the lookup key passed to L10n.t, so its exact characters must match the
    // key. Any kind other than "PDF" gets the image wording.
    Text(L10n.t("重新选择" + if (kind == "PDF") " PDF" else "图片"),
        fontWeight = FontWeight.Bold)
}

// Text-field change handlers.
private fun onField20Change(state: MutableState<String>, it: String) {
    // Each handler only forwards to its setter, so any rule on the field's value lives in the
    // setter.
    setField20(state, it)
}

private fun onField26Change(state: MutableState<String>, it: String) {
    setField26(state, it)
}

private fun onField23Change(state: MutableState<String>, it: String) {
    setField23(state, it)
}

private fun onField41Change(state: MutableState<String>, it: String) {
    setField41(state, it)
}

private fun onField29Change(state: MutableState<String>, it: String) {
    setField29(state, it)
}

private fun onField32Change(state: MutableState<String>, it: String) {
    setField32(state, it)
}

// Editable findings and conclusion of an imaging / exam report.
@Composable
private fun FindingsFields(findingsState: MutableState<String>, conclusionState: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionHeader(L10n.t("检查所见 / 诊断结论"))
            Text(L10n.t("可修改"), color = ink2, fontSize = 11.sp)
        }
        // Both fields allow multi-line text because findings and conclusions can run to several
        // lines; each writes back into the state it was given.
        LabeledField(
            L10n.t("影像所见 / 检查所见"),
            getField34(findingsState),
            { setField35(findingsState, it) },
            singleLine = false,
            placeholder = L10n.t("如：胸廓对称，双肺纹理清晰…"),
        )
        LabeledField(
            L10n.t("诊断结论 / 意见"),
            getField37(conclusionState),
            { setField38(conclusionState, it) },
            singleLine = false,
            placeholder = L10n.t("如：双肺未见明显异常"),
        )
    }
}
