/*
 * Hands text and files to other apps through the system share sheet, and formats byte counts for
 * display. Each share wraps an ACTION_SEND intent in a chooser titled with the given title and
 * launches it through start. shareTextFile first writes the text to cache/exports, then goes
 * through shareFile, which exposes the file as a FileProvider content Uri.
 */
package com.alderex.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/** 经系统分享面板导出：文字、文件（FileProvider 临时读授权），以及容量显示。 */
object Exporter {

    /** 分享纯文字（如就诊摘要） */
    fun shareText(ctx: Context, title: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        start(ctx, Intent.createChooser(send, title))
    }

    /** 分享 cache/exports 或 files/attachments 下的文件，只授予接收方临时读权限 */
    fun shareFile(ctx: Context, file: File, title: String = file.name) {
        // The authority has to match the app's FileProvider declaration, and getUriForFile throws
        // for a file outside that provider's configured roots.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = when (file.extension.lowercase()) {
                "pdf" -> "application/pdf"
                "zip" -> "application/zip"
                "txt" -> "text/plain"
                else -> "*/*"
            }
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        start(ctx, Intent.createChooser(send, title).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** 把文字写成 cache/exports 下的 .txt 再分享 */
    fun shareTextFile(ctx: Context, fileName: String, text: String) {
        // A second export with the same file name overwrites the first.
        val file = File(File(ctx.cacheDir, "exports").apply { mkdirs() }, fileName)
        file.writeText(text, Charsets.UTF_8)
        shareFile(ctx, file, title = fileName)
    }

    /** 字节数 → "512 B" / "3.4 KB" / "12.0 MB" / "1.25 GB" */
    fun sizeText(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        // Example: 3500 bytes is below 1024 * 1024, so 3500 / 1024.0 = 3.42 and prints as 3.4 KB.
        // Locale.US keeps the decimal separator a dot.
        bytes < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
    }

    private fun start(ctx: Context, chooser: Intent) {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    }
}
