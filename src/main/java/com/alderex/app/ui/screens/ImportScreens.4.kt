package com.alderex.app.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.alderex.app.i18n.L10n
import com.alderex.app.security.AppLock
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue
import java.io.File

// This file holds a slice of the screen-level helpers for the import flow: the
// OCR progress row, the status label, and the original-image card with its
// open-in-viewer action.

@Composable
private fun OcrProgressRow(sourceKind: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = primary, strokeWidth = 2.dp)
        // Only the exact string "PDF" selects the page-by-page message; any other kind gets the
        // image message.
        Text(
            if (sourceKind == "PDF") L10n.t("正在渲染 PDF 页面并逐页识别…") else L10n.t("正在识别图片文字…"),
            modifier = Modifier.padding(start = 12.dp),
            color = ink,
            fontSize = 13.sp
        )
    }
}

@Composable
private fun OcrStatusLabel(status: MutableState<String>) {
    Text(status.value, color = ink2, fontSize = 12.sp)
}

@Composable
private fun OriginalImageCard(
    previewOpen: MutableState<Boolean>,
    previewBitmap: State<ImageBitmap?>,
    context: Context,
    sourcePath: MutableState<String>
) {
    // Tapping anywhere on the card only sets previewOpen to true; nothing here resets it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(150.dp)
            .background(softBlue, RoundedCornerShape(10.dp))
            .clickable { previewOpen.value = true },
        contentAlignment = Alignment.TopStart
    ) {
        // Precondition: previewBitmap must be non-null whenever this card is composed, or the !!
        // throws during composition.
        Image(
            previewBitmap.value!!,
            contentDescription = L10n.t("原始图片"),
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        Text(
            L10n.t("点击看大图对照"),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(6.dp)
                .background(Color(0x99000000), RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 10.sp
        )
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, end = 4.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        TextButton({
            runCatching {
                // The authority must match the FileProvider declared for this package;
                // getUriForFile throws IllegalArgumentException for a file outside its configured
                // paths, which ends up as the toast below.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    File(sourcePath.value)
                )
                val view = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "image/*")
                    // Without this grant the chosen viewer cannot read the content URI of this
                    // app's private file.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Begun just before startActivity, so the flow stays open only when the chooser
                // actually starts; every failure path below closes it again.
                AppLock.beginExternalFlow()
                context.startActivity(Intent.createChooser(view, L10n.t("打开源图片")))
            }.onFailure {
                // Any throw from getUriForFile or startActivity lands here, possibly after
                // beginExternalFlow, so the flow is ended to keep begin and end paired.
                AppLock.endExternalFlow()
                Toast.makeText(
                    context,
                    L10n.t("没有可打开该文件的应用"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }) { Text(L10n.t("用系统查看器打开")) }
    }
}
