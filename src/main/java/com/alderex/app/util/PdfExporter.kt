/*
 * Builds A4-sized PDF files in an exports folder under the app cache and returns the file, or null
 * if any step throws. Text is split on line breaks, and each line is wrapped by measured character
 * width in wrapLine. The lines are then paged at a fixed line height, with page 1 giving up rows
 * to a bold heading. exportFullData first pages a text dump of AppState, then adds one page per
 * decodable image attachment, an index page for PDF attachments and one first-page preview per PDF
 * from renderPdfFirstPage. A single page counter runs through all of these stages.
 */
package com.alderex.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.alderex.app.data.AppState
import com.alderex.app.i18n.L10n
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 导出 PDF：就医摘要，以及含图片报告页与 PDF 报告首页预览的全部数据。 */
object PdfExporter {

    /**
     * Minute-precision stamp printed in the full-data header.
     */
    private val fullStampFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    /**
     * Any exception, such as a failed write, is caught by runCatching and turns into a null
     * result.
     */
    fun exportDoctorDigest(context: Context, fileName: String, text: String): File? = runCatching {
        val out = File(File(context.cacheDir, "exports").apply { mkdirs() }, fileName)
        val doc = PdfDocument()
        // 595 × 842 points is A4 at 72 points per inch.
        val pageW = 595
        val pageH = 842
        val left = 40f
        val top = 56f
        // Text width is 595 − 2 × 40 = 515 points, which is the limit passed to wrapLine.
        val maxW = (pageW - left * 2)
        val lineH = 18f
        val bodyPaint = Paint().apply { textSize = 11f; color = Color.BLACK }
        val titlePaint = Paint().apply { textSize = 15f; color = Color.BLACK; isFakeBoldText = true }
        // 每页可容纳的行数；首页扣除标题占用的行。
        val linesPerPage = ((pageH - top - 40f) / lineH).toInt().coerceAtLeast(10)
        // Empty text still yields one empty line, so the loop below runs once and writes a page
        // holding just the heading.
        val lines = text.lineSequence().flatMap { wrapLine(it, bodyPaint, maxW) }.toList()
        var i = 0
        var pageNum = 1
        while (i < lines.size) {
            // Here linesPerPage is (842 − 56 − 40) / 18 = 41, so page 1 holds 39 body lines
            // because the heading moves y down by 28.8 points.
            val capacity = if (pageNum == 1) (linesPerPage - 2).coerceAtLeast(5) else linesPerPage
            val end = (i + capacity).coerceAtMost(lines.size)
            val page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create())
            val canvas = page.canvas
            var y = top
            if (pageNum == 1) {
                canvas.drawText(L10n.t("悦泽健康 YozerHealth · 就医摘要"), left, y, titlePaint)
                y += 28.8f
            }
            for (li in i until end) {
                canvas.drawText(lines[li], left, y, bodyPaint)
                y += lineH
            }
            doc.finishPage(page)
            i = end
            pageNum++
        }
        // The document must be written out before close releases it.
        out.outputStream().use { doc.writeTo(it) }
        doc.close()
        out
    }.getOrNull()

    /**
     * Greedy wrap that measures each character on its own and starts a new line before the
     * character that would push the width past maxW. For example, at 510 points used, an 11-point
     * character gives 521 > 515, so the line is flushed first. The sb.isNotEmpty check keeps at
     * least one character per line, even when that character alone is wider than maxW.
     */
    private fun wrapLine(text: String, paint: Paint, maxW: Float): List<String> {
        // An empty line is kept as one empty row, so blank lines in the source still take vertical
        // space.
        if (text.isEmpty()) return listOf("")
        val out = ArrayList<String>()
        val sb = StringBuilder()
        var w = 0f
        for (ch in text) {
            val cw = paint.measureText(ch.toString())
            if (w + cw > maxW && sb.isNotEmpty()) {
                out.add(sb.toString()); sb.setLength(0); w = 0f
            }
            sb.append(ch); w += cw
        }
        if (sb.isNotEmpty()) out.add(sb.toString())
        return out
    }

    /**
     * 全部数据 PDF：按时间倒序记录时间轴、指标、疾病、用药、过敏、手术。
     * 照片记录单独成页，等比缩放适应版心；PDF 报告列出索引页并附首页预览。
     */
    fun exportFullData(context: Context, fileName: String, state: AppState): File? = runCatching {
        val out = File(File(context.cacheDir, "exports").apply { mkdirs() }, fileName)
        val doc = PdfDocument()
        val pageW = 595
        val pageH = 842
        val left = 40f
        val top = 54f
        val maxW = (pageW - left * 2)
        val lineH = 16f
        // (842 − 54 − 40) / 16 = 46 lines per page, with no lower bound, unlike the digest.
        val linesPerPage = ((pageH - top - 40f) / lineH).toInt()
        val body = Paint().apply { textSize = 11f; color = Color.BLACK }
        val title = Paint().apply { textSize = 15f; color = Color.BLACK; isFakeBoldText = true }
        val miniTitle = Paint().apply { textSize = 12f; color = Color.BLACK; isFakeBoldText = true }

        // All sections are built into one string first and paged only afterwards. Sections are
        // separated by blank lines.
        val all = StringBuilder()
        all.appendLine(L10n.t("悦泽健康 YozerHealth · 全部数据"))
        all.appendLine(L10n.t("导出时间：${fullStampFmt.format(Date())}"))
        all.appendLine("========================")
        val m = state.member
        all.appendLine(L10n.t("[档案] ${m.name}  性别=${m.gender} 出生年=${m.birthYear} " + "身高=${m.heightCm}cm 体重=${m.weightKg}kg BMI=${m.bmiText}"))
        all.appendLine()

        all.appendLine(L10n.t("[统计] 记录 ${state.records.size} 条 · 指标 ${state.metrics.size} 项 · " + "疾病 ${state.diseases.size} 条 · 用药 ${state.medications.size} 条 · " + "过敏 ${state.allergies.size} 条 · 手术 ${state.surgeries.size} 条"))
        all.appendLine()

        // The text listing, the image pages and the PDF pages all follow this newest-first order.
        val sortedRecords = state.records.sortedByDescending { it.recordedAt }
        all.appendLine(L10n.t("[记录] 共 ${sortedRecords.size} 条（按时间倒序）"))
        for (r in sortedRecords) {
            val cat = if (r.subCategory.isNotBlank()) "${r.category}/${r.subCategory}" else r.category
            all.appendLine("- ${r.recordedAt} | $cat | ${r.source} | ${r.title}")
            if (r.hospital.isNotBlank()) all.appendLine(L10n.t("  机构：${r.hospital}"))
            if (r.note.isNotBlank()) all.appendLine(L10n.t("  备注：${r.note}"))
            // Metrics are matched to their record by recordId through a full scan per record.
            // Metrics whose recordId matches no record appear only in the totals line.
            state.metrics.filter { it.recordId == r.id }.forEach { x ->
                all.appendLine(L10n.t("  指标：${x.name}=${x.value}${x.unit} [${x.flag}]"))
            }
            if (r.attachment.isNotBlank()) {
                // Only the part after the last slash is printed. A value with no slash prints
                // whole.
                val name = r.attachment.substringAfterLast('/')
                all.appendLine(L10n.t("  附件：$name"))
            }
        }
        all.appendLine()

        all.appendLine(L10n.t("[疾病] 共 ${state.diseases.size} 条"))
        for (d in state.diseases) {
            val status = if (d.ongoing) L10n.t("持续治疗中") else L10n.t("康复 ${d.recoveryDate}")
            all.appendLine(L10n.t("- ${d.name} | 起病 ${d.onsetDate} | $status | ${d.note}"))
        }
        all.appendLine()

        all.appendLine(L10n.t("[用药] 共 ${state.medications.size} 条"))
        for (m2 in state.medications) {
            // A null endDate prints a fixed literal in place of a date.
            all.appendLine(L10n.t("- ${m2.name} ${m2.dosage} | ${m2.frequency} | ${m2.startDate} → ${m2.endDate ?: "至今"} | 关联 ${m2.diseaseName}"))
        }
        all.appendLine()

        all.appendLine(L10n.t("[过敏史] 共 ${state.allergies.size} 条"))
        for (a in state.allergies) {
            all.appendLine(L10n.t("- ${a.name} | 反应 ${a.reaction} | ${a.note}"))
        }
        all.appendLine()

        all.appendLine(L10n.t("[手术史] 共 ${state.surgeries.size} 条"))
        for (s in state.surgeries) {
            all.appendLine(L10n.t("- ${s.name} | 日期 ${s.date} | ${s.note}"))
        }

        val allLines = all.lineSequence().flatMap { wrapLine(it, body, maxW) }.toList()
        var g = 0
        var page = 1
        while (g < allLines.size) {
            // Page 1 takes 46 − 6 = 40 lines to leave room for the heading.
            val cap = if (page == 1) (linesPerPage - 6) else linesPerPage
            val end = (g + cap).coerceAtMost(allLines.size)
            val p = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, page).create())
            val canvas = p.canvas
            var y = top
            if (page == 1) {
                canvas.drawText(L10n.t("悦泽健康 YozerHealth · 全部数据"), left, y, title)
                y += 28.8f
            }
            for (li in g until end) {
                canvas.drawText(allLines[li], left, y, body)
                y += lineH
            }
            doc.finishPage(p)
            g = end
            page++
        }

        // Images are chosen by file extension only, paired with their record, and kept in the
        // sorted order.
        val imgHits = sortedRecords.mapNotNull { r ->
            r.attachment.takeIf { it.isNotBlank() && isImagePath(it) }?.let { it to r }
        }

        for ((path, r) in imgHits) {
            // A file that fails to decode is skipped without using up a page number.
            val bmp = runCatching { BitmapFactory.decodeFile(path) }.getOrNull() ?: continue
            if (bmp.width <= 0 || bmp.height <= 0) { bmp.recycle(); continue }
            val p = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, page).create())
            val canvas = p.canvas
            canvas.drawText(
                L10n.t("图片报告 · ${r.recordedAt} · " + r.title.take(28)),
                left, top, miniTitle,
            )
            // 等比缩放（不放大），在版心内水平、垂直居中
            val imgTop = top + 25.6f
            // imgTop is 54 + 25.6 = 79.6, so maxH is 842 − 79.6 − 40 = 722.4. For a 2000 × 3000
            // image, the scale is min(0.2575, 0.2408) = 0.2408, giving 481.6 × 722.4 drawn at x ≈
            // 56.7.
            val maxH = (pageH - imgTop - 40f).coerceAtLeast(50f)
            // The cap at 1 keeps small images at their pixel size in points rather than enlarging
            // them.
            val scale = minOf(maxW / bmp.width, maxH / bmp.height).coerceAtMost(1f)
            val dw = bmp.width * scale
            val dh = bmp.height * scale
            val x = left + (maxW - dw) / 2f
            val y = imgTop + (maxH - dh) / 2f
            canvas.drawBitmap(bmp, null, RectF(x, y, x + dw, y + dh), null)
            bmp.recycle()
            doc.finishPage(p)
            page++
        }

        // PDF 报告：按时间倒序，先出索引页，再逐份预览首页。
        val pdfHits = sortedRecords.mapNotNull { r ->
            r.attachment.takeIf { it.isNotBlank() && it.endsWith(".pdf", ignoreCase = true) }
                ?.let { it to r }
        }

        // The index page appears only when at least one PDF attachment exists. Each entry uses one
        // 16-point row on that single page.
        if (pdfHits.isNotEmpty()) {
            val p = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, page).create())
            val canvas = p.canvas
            canvas.drawText(L10n.t("PDF 报告索引（首页预览见后续页）"), left, top, miniTitle)
            var y0 = top + 25.6f
            for ((path, r) in pdfHits) {
                val fn = path.substringAfterLast('/')
                canvas.drawText("- ${r.recordedAt} · ${r.title.take(24)} · $fn", left, y0, body)
                y0 += lineH
            }
            doc.finishPage(p)
            page++
            for ((path, r) in pdfHits) {
                // A PDF that cannot be rendered stays in the index but gets no preview page.
                val bmp = renderPdfFirstPage(path) ?: continue
                val p2 = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, page).create())
                val c2 = p2.canvas
                c2.drawText(
                    L10n.t("PDF 预览：${r.title.take(28)} · ${r.recordedAt}"),
                    left, top, miniTitle,
                )
                // 等比缩放（不放大），水平居中、顶部对齐
                val imgTop = top + 30f
                // maxH is 842 − 54 − 50 = 738. With imgTop at 84, a full-height preview ends at
                // 822.
                val maxH = (pageH - top - 50f).coerceAtLeast(50f)
                val scale = minOf(maxW / bmp.width, maxH / bmp.height).coerceAtMost(1f)
                val dw = bmp.width * scale
                val dh = bmp.height * scale
                val x = left + (maxW - dw) / 2f
                c2.drawBitmap(bmp, null, RectF(x, imgTop, x + dw, imgTop + dh), null)
                bmp.recycle()
                doc.finishPage(p2)
                page++
            }
        }

        out.outputStream().use { doc.writeTo(it) }
        doc.close()
        out
    }.getOrNull()

    /**
     * The extension is taken after the last dot and lowercased. A path with no dot gives an empty
     * extension, which matches nothing.
     */
    private fun isImagePath(p: String): Boolean {
        val e = p.substringAfterLast('.', "").lowercase()
        return e in setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")
    }

    /**
     * Returns null for a missing or empty file, for a PDF with zero pages, or on any exception.
     * Otherwise it returns a bitmap of page 0 sized from the page's width and height, which the
     * caller must recycle.
     */
    private fun renderPdfFirstPage(path: String): Bitmap? = runCatching {
        val f = File(path)
        if (!f.exists() || f.length() == 0L) return@runCatching null
        val fd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = PdfRenderer(fd)
        if (renderer.pageCount <= 0) { renderer.close(); fd.close(); return@runCatching null }
        val page = renderer.openPage(0)
        val bmp = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
        // Print mode is used to render the page into the blank bitmap.
        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
        page.close()
        renderer.close()
        fd.close()
        bmp
    }.getOrNull()
}
