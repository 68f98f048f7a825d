/*
 * Stand-in for android.graphics.pdf.PdfRenderer's native renderer (pdfium), on the test class path
 * only: Robolectric has none. These shadows (registered in robolectric.properties) open the document
 * with Apache PDFBox and render each page into the Bitmap's pixels, scaled to fill the bitmap as
 * PdfRenderer does without a clip or transform.
 */
package com.alderex.app.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        doc = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = doc.numberOfPages

    /**
     * Opens any index without a check, unlike PdfRenderer, which throws for an index out of range
     * or while another page is open.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = PdfRenderer.Page::class.java
        .getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
        .apply { isAccessible = true }
        .newInstance(real, index)

    @Implementation
    fun close() = doc.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var doc: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
        this.index = index
    }

    @Implementation
    fun getWidth(): Int = doc.getPage(index).mediaBox.width.toInt()

    @Implementation
    fun getHeight(): Int = doc.getPage(index).mediaBox.height.toInt()

    /**
     * Ignores destClip, transform and renderMode, unlike PdfRenderer, which applies the clip and
     * transform when they are given.
     */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = destination.width
        val h = destination.height
        val img = PDFRenderer(doc).renderImage(index, w / doc.getPage(index).mediaBox.width)
        val px = IntArray(w * h)
        destination.getPixels(px, 0, w, 0, 0, w, h)
        img.getRGB(0, 0, minOf(w, img.width), minOf(h, img.height), px, 0, w)
        destination.setPixels(px, 0, w, 0, 0, w, h)
    }

    @Implementation
    fun close() = Unit
}
