package com.alderex.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import java.io.FileOutputStream

/** 复制文件到私有目录，返回绝对路径（同步）；出错时返回空串 */
private fun copyToPrivate(ctx: Context, uri: Uri, ext: String): String = runCatching {
    // mkdirs returns false when the folder already exists, so its result is ignored; a real
    // failure surfaces on the write below, and runCatching turns it into "".
    val dir = File(ctx.filesDir, "attachments"); dir.mkdirs()
    // Names are unique only per millisecond and extension.
    val f = File(dir, "att_${System.currentTimeMillis()}.$ext")
    ctx.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(f).use { input.copyTo(it) } }
    f.absolutePath
}.getOrDefault("")

/**
 * Any source other than "PDF" or "相册", including an empty one, gets the camera icon.
 */
private fun iconOf(source: String) = when (source) {
    "PDF" -> "📄"
    "相册" -> "🖼"
    else -> "📷"
}

/**
 * Writing a state value recomposes whatever reads it.
 */
private fun setImportState5(state: MutableState<String>, s: String) { state.value = s }
private fun setImportState11(state: MutableState<String>, s: String) { state.value = s }
private fun setImportState14(state: MutableState<String>, s: String) { state.value = s }
private fun setImportState20(state: MutableState<String>, s: String) { state.value = s }
private fun setImportState23(state: MutableState<String>, s: String) { state.value = s }
private fun setImportState26(state: MutableState<String>, s: String) { state.value = s }
private fun setImportState29(state: MutableState<String>, s: String) { state.value = s }
private fun setImportState32(state: MutableState<String>, s: String) { state.value = s }
private fun setImportState35(state: MutableState<String>, s: String) { state.value = s }
private fun setImportState38(state: MutableState<String>, s: String) { state.value = s }
private fun setImportState41(state: MutableState<String>, s: String) { state.value = s }
private fun setImportIntState44(state: MutableIntState, i: Int) { state.intValue = i }
private fun readImportImage50(state: State<androidx.compose.ui.graphics.ImageBitmap?>): androidx.compose.ui.graphics.ImageBitmap? = state.value
private fun setImportUri54(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }
