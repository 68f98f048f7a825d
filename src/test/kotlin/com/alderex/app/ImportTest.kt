/*
 * Exercises report import in the Chinese locale: a gallery image, a two-page PDF, an image without
 * report text, and the cap on imported documents per member. Each import taps ＋, picks an option
 * on the add sheet, and answers the resulting picker request with a file URI through Robolectric's
 * activity shadow, so no real picker runs. Results are checked on the recognition form and in the
 * saved record and metrics read back through DbHelper. There the attachment must have been copied
 * under filesDir/attachments. Expected flags for values near or outside their range come from
 * Repository.computeFlag instead of fixed strings.
 */
package com.alderex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alderex.app.data.AppState
import com.alderex.app.data.DbHelper
import com.alderex.app.data.Repository
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class ImportTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use fetches the application context again.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    private fun db(): AppState {
        val h = DbHelper(ctx)
        return h.readAll(h.readMembers().first().id)
    }

    /**
     * Waits up to sixty seconds, since these waits also cover recognising the picked file.
     */
    private fun waitText(t: String) =
        rule.waitUntil(60_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /** ＋ → [option]; the screen opens its picker, which answers with [file]. */
    private fun import(option: String, file: File) {
        waitText("首页")
        rule.onNodeWithContentDescription("新增").performClick()
        waitText(option)
        // The sheet opens half way: drag it up to reach the lower options.
        rule.onNodeWithText("如何添加记录？").performTouchInput { swipeUp() }
        rule.onNodeWithText(option).performClick()
        // Lets the click's picker request start before the shadow is asked for it; without this
        // the next started activity could be null.
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val picker = shadow.nextStartedActivityForResult
        // Replies to that request with RESULT_OK and the file's URI as data, as a real picker
        // would.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Copies the bundled sheet into the cache on each call; the !! fails the test if the resource
     * is missing.
     */
    private fun labSheet(): File = File(ctx.cacheDir, "lab_sheet.png").apply {
        writeBytes(ImportTest::class.java.getResourceAsStream("/lab_sheet.png")!!.readBytes())
    }

    /**
     * Matches editable fields only, so a value that also appears as plain text elsewhere is not
     * picked up.
     */
    private fun field(value: String) = rule.onNode(hasText(value) and hasSetTextAction())

    /** Corrects [old] to [new], saves, and returns the saved record's metrics as name=value unit low-high flag. */
    private fun correctAndSave(old: String, new: String, ext: String): List<String> {
        field(old).performScrollTo().performTextReplacement(new)
        rule.onNodeWithText("确认归档").performScrollTo().performClick()
        // The extension tells the imports apart: the gallery import is expected to store a .jpg
        // even though the picked file is a PNG.
        rule.waitUntil(10_000) { db().records.any { it.attachment.endsWith(ext) } }
        val s = db()
        val rec = s.records.first { it.attachment.endsWith(ext) }
        // The attachment must be a real file inside filesDir/attachments, not the picked cache
        // file.
        assertTrue(File(rec.attachment).isFile && rec.attachment.startsWith(File(ctx.filesDir, "attachments").path))
        assertEquals(listOf("血常规", "检验", "血常规", "市人民医院", "2024-05-12 08:30"),
            listOf(rec.title, rec.category, rec.subCategory, rec.hospital, rec.recordedAt))
        // Each metric becomes, for example, "红细胞 RBC=4.52 10¹²/L 4.3-5.8 正常"; the bounds print as
        // doubles, so 130 shows as 130.0.
        return s.metrics.filter { it.recordId == rec.id }.map { "${it.name}=${it.value} ${it.unit} ${it.refLow}-${it.refHigh} ${it.flag}" }
    }

    @Test
    fun galleryLabSheetFillsTheFormAndSavesCorrectedMetrics() {
        import("相册选择", labSheet())
        waitText("识别到的指标（3）")
        rule.onNodeWithText("记录标题").assert(hasText("血常规"))
        field("10⁹/L").assertExists()
        field("4.3").assertExists()
        field("5.8").assertExists()
        // Correcting HGB from 128 to 138 moves it inside 130–175, so it is expected to be stored
        // as 正常.
        val metrics = correctAndSave("128", "138", ".jpg")
        assertEquals(
            listOf(
                "白细胞 WBC=11.2 10⁹/L 3.5-9.5 ${Repository.computeFlag(11.2, 3.5, 9.5)}",
                "红细胞 RBC=4.52 10¹²/L 4.3-5.8 正常",
                "血红蛋白 HGB=138 g/L 130.0-175.0 正常",
            ),
            metrics,
        )
    }

    @Test
    @Config(qualifiers = "+h800dp") // the add sheet doesn't scroll: its PDF row lies below a 470dp screen
    fun twoPagePdfReportIsRecognisedPageByPage() {
        val pdf = File(ctx.cacheDir, "report.pdf")
        // Page one holds the sheet image at half size and page two holds three text lines, so six
        // metrics are expected in all.
        PDDocument().use { doc ->
            val sheet = PDImageXObject.createFromFile(labSheet().path, doc)
            doc.addPage(PDPage().also { p ->
                PDPageContentStream(doc, p).use { it.drawImage(sheet, 40f, 480f, sheet.width / 2f, sheet.height / 2f) }
            })
            doc.addPage(PDPage().also { p ->
                PDPageContentStream(doc, p).use { cs ->
                    cs.beginText()
                    cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 16f)
                    cs.newLineAtOffset(60f, 700f)
                    cs.showText("ALT    62    U/L    9-50")
                    // newLineAtOffset is relative to the previous line start, so each line sits 40
                    // points below the last.
                    cs.newLineAtOffset(0f, -40f)
                    cs.showText("AST    30    U/L    15-40")
                    cs.newLineAtOffset(0f, -40f)
                    // The TC line is set at 24pt while the other two use 16pt; it is still
                    // expected to be read.
                    cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                    cs.showText("TC    6.4    mmol/L    3.1-5.2")
                    cs.endText()
                }
            })
            doc.save(pdf)
        }
        import("PDF 导入", pdf)
        waitText("识别到的指标（6）")
        rule.onNodeWithText("记录标题").assert(hasText("血常规"))
        // ALT 62 is corrected to 48, inside 9–50. HGB keeps 128 here, so its flag comes from
        // computeFlag.
        val metrics = correctAndSave("62", "48", ".pdf")
        assertEquals(
            listOf(
                "白细胞 WBC=11.2 10⁹/L 3.5-9.5 ${Repository.computeFlag(11.2, 3.5, 9.5)}",
                "红细胞 RBC=4.52 10¹²/L 4.3-5.8 正常",
                "血红蛋白 HGB=128 g/L 130.0-175.0 ${Repository.computeFlag(128.0, 130.0, 175.0)}",
                "谷丙转氨酶 ALT=48 U/L 9.0-50.0 正常",
                "谷草转氨酶 AST=30 U/L 15.0-40.0 正常",
                "总胆固醇 TC=6.4 mmol/L 3.1-5.2 ${Repository.computeFlag(6.4, 3.1, 5.2)}",
            ),
            metrics,
        )
    }

    @Test
    fun imageWithoutReportTextShowsTheNoResultHint() {
        val photo = File(ctx.cacheDir, "sky.png")
        val img = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
        // A gradient with no text: row y gets grey level 80 + y/3 plus a red offset, so y = 0
        // gives 0x705050 and y = 299 gives 0xD3B3B3.
        for (y in 0 until 300) for (x in 0 until 400) img.setRGB(x, y, (80 + y / 3) * 0x010101 + 0x200000)
        ImageIO.write(img, "png", photo)
        val before = db().records.size
        import("相册选择", photo)
        waitText("没有识别到文字，请换一张更清晰的照片。")
        // Nothing is saved when no text is found.
        assertEquals(before, db().records.size)
    }

    @Test
    fun memberAtTwentyDocumentsIsRefused() {
        val h = DbHelper(ctx)
        val member = h.readMembers().first().id
        // Inserts twenty rows straight into the database before the UI is used; the attachment
        // paths are not real files.
        repeat(20) { h.insertRecord(member, "报告$it", "检验", "", "医院", "2024-01-01 08:00", "", "", emptyList(), "/x/att_$it.jpg") }
        waitText("首页")
        rule.onNodeWithContentDescription("新增").performClick()
        waitText("相册选择")
        rule.onNodeWithText("相册选择").performClick()
        rule.waitForIdle()
        assertEquals("每位成员最多可导入 20 份图片 / PDF 检查报告", ShadowToast.getTextOfLatestToast())
        // The refusal comes as a toast, and no picker activity is started.
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
    }
}
