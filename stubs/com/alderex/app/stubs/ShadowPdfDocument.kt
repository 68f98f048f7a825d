/*
 * Stand-in for android.graphics.pdf.PdfDocument's native writer, on the test class path only.
 * Robolectric has none (its PdfDocument is closed from the start), so this shadow (registered in
 * robolectric.properties) hands each page a canvas that records the text drawn on it and writes the
 * pages as a real PDF with Apache PDFBox, in the Roboto and DroidSansFallback fonts that
 * Robolectric's nativeruntime ships (Latin first, then CJK, the way Android falls back).
 * Bitmaps are not written.
 */
package com.alderex.app.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.fontbox.ttf.TTFParser
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Drawn(val text: String, val x: Float, val y: Float, val size: Float)

    private class RecordingCanvas : Canvas() {
        val drawn = ArrayList<Drawn>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            drawn += Drawn(text, x, y, paint.textSize)
        }
    }

    private val pages = ArrayList<Pair<PdfDocument.PageInfo, RecordingCanvas>>()

    @Implementation
    protected fun __constructor__() = Unit

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = RecordingCanvas()
        pages += pageInfo to canvas
        return PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(canvas, pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            val fonts = listOf("Roboto-Regular.ttf", "DroidSansFallback.ttf").map { name ->
                val ttf = ShadowPdfDocument::class.java.getResourceAsStream("/fonts/$name")!!
                    .use { TTFParser().parse(RandomAccessReadBuffer(it)) }
                ttf.unicodeCmapLookup to PDType0Font.load(doc, ttf, true)
            }
            for ((info, canvas) in pages) {
                val h = info.pageHeight.toFloat()
                val pd = PDPage(PDRectangle(info.pageWidth.toFloat(), h))
                doc.addPage(pd)
                PDPageContentStream(doc, pd).use { cs ->
                    for (d in canvas.drawn) {
                        var x = d.x
                        val run = StringBuilder()
                        var runFont: PDType0Font? = null
                        fun flush() {
                            val f = runFont ?: return
                            cs.beginText(); cs.setFont(f, d.size); cs.newLineAtOffset(x, h - d.y)
                            cs.showText(run.toString()); cs.endText()
                            x += f.getStringWidth(run.toString()) / 1000f * d.size
                            run.setLength(0); runFont = null
                        }
                        // A character that neither font has is left out: Android draws no glyph for it either.
                        d.text.codePoints().forEach { cp ->
                            val f = fonts.firstOrNull { it.first.getGlyphId(cp) != 0 }?.second ?: return@forEach
                            if (f !== runFont) flush()
                            runFont = f
                            run.appendCodePoint(cp)
                        }
                        flush()
                    }
                }
            }
            doc.save(out)
        }
    }

    @Implementation
    fun close() = Unit
}
