package com.alderex.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.core.content.FileProvider
import com.alderex.app.i18n.L10n
import com.alderex.app.text.OcrEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Whole numbers are shown without a trailing ".0"
private fun fmtNum(v: Double): String {
    val l = v.toLong()
    return if (v == l.toDouble()) l.toString() else v.toString()
}

fun loadPreview(path: String): Bitmap? {
    if (path.isBlank()) return null
    return runCatching {
        var sample = 1
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // Halves the decode while half the width is still at least 900. For example, width 4000
        // gives sample 4 and a 1000-pixel-wide decode.
        while (bounds.outWidth / (sample * 2) >= 900) sample *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()
}

private fun runOcr(ctx: Context, scope: CoroutineScope, uris: List<Uri>, isPdf: Boolean, onDone: (OcrResult) -> Unit) {
    scope.launch {
        // This first call has the second flag set and comes before any reading. Every later call
        // clears it.
        onDone(OcrResult(false, true, "", "", "", null))
        val lines = mutableListOf<String>()
        var imgPath = ""
        try {
            for (uri in uris) {
                if (isPdf) {
                    // imgPath is overwritten for each uri, so only the last copy is reported.
                    imgPath = copyToPrivate(ctx, uri, "pdf")
                    // Renders every page and collects the recognized lines; 0 means the PDF could not be opened
                    val pageCount = withContext(Dispatchers.IO) {
                        runCatching {
                            ctx.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
                                PdfRenderer(fd).use { renderer ->
                                    for (i in 0 until renderer.pageCount) {
                                        val page = renderer.openPage(i)
                                        // Renders at twice the page size in points so small print
                                        // has more pixels for recognition, e.g. a 612×792 page
                                        // becomes 1224×1584.
                                        val pageBmp = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                                        // A new ARGB bitmap starts transparent, and pages with no
                                        // background would otherwise render onto transparent
                                        // pixels instead of white.
                                        pageBmp.eraseColor(Color.WHITE)
                                        page.render(pageBmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                        // PdfRenderer allows only one open page at a time, so each
                                        // page is closed before the next openPage.
                                        page.close()
                                        lines += OcrEngine.recognizeBest(pageBmp)
                                        pageBmp.recycle()
                                    }
                                    renderer.pageCount
                                }
                            } ?: 0
                        }.getOrDefault(0)
                    }
                    // Any failure returns at once, and the remaining uris are not read.
                    if (pageCount == 0) { onDone(OcrResult(false, false, L10n.t("无法打开该 PDF：文件可能设置了「打开密码」（已加密）或已损坏。") + L10n.t("请先在文件管理 / 电脑端去掉密码后重新导入。"), "", imgPath, null)); return@launch }
                } else {
                    imgPath = copyToPrivate(ctx, uri, "jpg")
                    val bmp = withContext(Dispatchers.IO) {
                        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    }
                    if (bmp == null) { onDone(OcrResult(false, false, L10n.t("无法读取该图片"), "", imgPath, null)); return@launch }
                    lines += OcrEngine.recognizeBest(bmp)
                    bmp.recycle()
                }
            }
        } catch (e: Throwable) {
            // Lines recognized before the exception are still passed on.
            onDone(OcrResult(false, false, L10n.t("识别失败：" + (e.message ?: "未知错误")), lines.joinToString("\n"), imgPath, null)); return@launch
        }
        val text = lines.joinToString("\n").trim()
        if (text.isEmpty()) { onDone(OcrResult(false, false, L10n.t("没有识别到文字，请换一张更清晰的照片。"), "", imgPath, null)); return@launch }
        val report = OcrEngine.parseLines(lines)
        val msg = when {
            // Imaging reports with findings or conclusion text take this message whatever the
            // metric count.
            report.kind in setOf("CT", "B超", "MR", "X光", "心电图", "影像") && (report.findings.isNotBlank() || report.conclusion.isNotBlank()) ->
                L10n.t("已识别为" + (if (report.kind == "影像") "文字类" else report.kind) + "报告，提取到所见/结论文字，请核对后保存。")
            report.metrics.isEmpty() -> L10n.t("识别到文字，但没有匹配到常见指标。可先看原文，或用「增强重识别」再试一次。")
            report.metrics.size < 4 -> L10n.t("只匹配到 ${report.metrics.size} 项，建议展开原文核对，必要时增强重识别。")
            else -> L10n.t("识别到 ${report.metrics.size} 项指标，请对照原图核对后保存。")
        }
        onDone(OcrResult(true, false, msg, text, imgPath, report))
    }
}

private fun newImageUri(ctx: Context): Uri? = runCatching {
    val dir = File(ctx.cacheDir, "capture").apply { mkdirs() }
    val file = File(dir, "cap_${System.currentTimeMillis()}.jpg")
    // The authority must match the provider declared for the app. Any failure yields null.
    FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
}.getOrNull()
