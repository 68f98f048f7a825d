// Stands in for ML Kit's TextRecognition (play-services-mlkit-text-recognition-common) on the test
// class path: its on-device recognizer is native code a JVM can't load. The client reads the
// bitmap's pixels with Debian's tesseract-ocr (chi_sim+eng when the options ask for Chinese,
// else eng) and builds ML Kit's Text from tesseract's words, lines and blocks with their boxes.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object TextRecognition {
    private val executor = Executors.newCachedThreadPool()

    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = Tesseract(if (options.languageHint == "zh") "chi_sim+eng" else "eng")

    private class Tesseract(val lang: String) : TextRecognizer {
        override fun process(bitmap: Bitmap, rotation: Int): Task<Text> = Tasks.call(executor) { recognize(bitmap) }

        private fun recognize(bmp: Bitmap): Text {
            val png = File.createTempFile("ocr", ".png")
            try {
                val img = BufferedImage(bmp.width, bmp.height, BufferedImage.TYPE_INT_RGB)
                val px = IntArray(bmp.width * bmp.height)
                bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
                img.setRGB(0, 0, bmp.width, bmp.height, px, 0, bmp.width)
                ImageIO.write(img, "png", png)
                val proc = ProcessBuilder("tesseract", png.path, "-", "-l", lang, "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val tsv = proc.inputStream.bufferedReader().readLines()
                check(proc.waitFor() == 0) { "tesseract failed" }
                // level page block par line word left top width height conf text: level 5 rows are words
                val words = tsv.drop(1).map { it.split('\t') }.filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
                val blocks = words.groupBy { it[2] }.values.map { bw ->
                    val lines = bw.groupBy { it[3] + "." + it[4] }.values.map { lw ->
                        val elements = lw.map { w ->
                            val (l, t, wd, h) = w.subList(6, 10).map(String::toInt)
                            Text.Element(w[11], Rect(l, t, l + wd, t + h), emptyList<Any>(), lang, null as Matrix?, 0f, w[10].toFloat() / 100, emptyList<Any>())
                        }
                        Text.Line(join(elements.map { it.text }), union(elements.map { it.boundingBox!! }), emptyList<Any>(), lang, null, elements, 0f, 0f)
                    }
                    Text.TextBlock(lines.joinToString("\n") { it.text }, union(lines.map { it.boundingBox!! }), emptyList<Any>(), lang, null, lines)
                }
                return Text(blocks.joinToString("\n") { it.text }, blocks)
            } finally {
                png.delete()
            }
        }

        // Chinese words join without a space, as ML Kit writes them; words with Latin letters or digits keep one.
        private fun join(words: List<String>) = words.reduce { a, b ->
            if (a.last().code > 0x2E80 && b.first().code > 0x2E80) a + b else "$a $b"
        }

        private fun union(rects: List<Rect>) = Rect(rects[0]).apply { rects.forEach { union(it) } }

        override fun process(image: MlImage): Task<Text> = throw UnsupportedOperationException()
        override fun process(image: InputImage): Task<Text> = throw UnsupportedOperationException()
        override fun process(image: Image, rotation: Int): Task<Text> = throw UnsupportedOperationException()
        override fun process(image: Image, rotation: Int, matrix: Matrix): Task<Text> = throw UnsupportedOperationException()
        override fun process(buffer: ByteBuffer, w: Int, h: Int, rotation: Int, format: Int): Task<Text> = throw UnsupportedOperationException()
        override fun getDetectorType(): Int = Detector.TYPE_TEXT_RECOGNITION
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
        override fun close() {}
    }
}
