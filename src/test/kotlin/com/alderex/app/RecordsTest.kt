/*
 * Runs browsing, editing, deleting, search, trend and attachment-viewer flows against the first
 * member's seeded data, plus records this class inserts before MainActivity launches. The
 * RuleChain makes the seeding resource run before the compose rule starts the activity, so the
 * inserted records and their files exist when the first screen loads. Tests act through the UI and
 * check results on screen and by reading DbHelper directly. For example, a swipe-deleted record
 * must also lose its attachment file.
 */
package com.alderex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alderex.app.data.AppState
import com.alderex.app.data.DbHelper
import com.alderex.app.data.MetricItem
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Records, browsing and trends on the seeded member 李叔, plus three records the test files before the app starts: a lab
 * report with an image attachment (肝功能), a second blood count (血常规, so HGB has a trend) and
 * a weight reading.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN-w360dp-h1400dp")
class RecordsTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Getters under filesDir/attachments, the folder where imported attachments are kept.
     */
    private val image: File get() = File(ctx.filesDir, "attachments/liver.png")
    private val pdf: File get() = File(ctx.filesDir, "attachments/ct.pdf")

    /**
     * Runs before each test, ahead of the activity, and writes the files first so the inserted
     * records point at existing attachments.
     */
    private val seed = object : ExternalResource() {
        override fun before() {
            image.parentFile!!.mkdirs()
            val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            // A 64×48 image whose left and right halves differ in colour.
            for (x in 0 until 64) for (y in 0 until 48) img.setRGB(x, y, if (x < 32) 0x3366CC else 0xFFCC00)
            ImageIO.write(img, "png", image)
            // Two blank pages, which pdfAttachmentOpensPageByPage expects the viewer to show one
            // by one.
            PDDocument().use { doc ->
                repeat(2) { doc.addPage(PDPage()) }
                doc.save(pdf)
            }
            val h = DbHelper(ctx)
            val mid = h.readMembers().first().id
            // A lab report with an in-range ALT and the image attached.
            h.insertRecord(mid, "肝功能复查", "检验", "肝功能", "医院", "2026-11-05 08:00", "市人民医院", "",
                listOf(MetricItem(name = "谷丙转氨酶 ALT", value = "35", unit = "U/L", refLow = 9.0, refHigh = 50.0)), image.path)
            // A second blood count whose HGB of 125, flagged 临界, gives HGB a second trend point.
            h.insertRecord(mid, "血常规复查", "检验", "血常规", "医院", "2026-11-06 09:00", "市人民医院", "",
                listOf(MetricItem(name = "血红蛋白 HGB", value = "125", unit = "g/L", refLow = 130.0, refHigh = 175.0, flag = "临界")))
            // An imaging record with no metrics and the PDF attached.
            h.insertRecord(mid, "胸部 CT", "影像检查", "CT", "医院", "2026-10-20 10:00", "", "", emptyList(), pdf.path)
            // A weight reading with no reference range.
            h.insertRecord(mid, "体重记录", "生命体征", "体重", "自测", "2026-11-02 07:30", "", "",
                listOf(MetricItem(name = "体重", value = "72.5", unit = "kg")))
            // Closed before the activity starts.
            h.close()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The seed rule is outermost, so its before() finishes before the compose rule launches
     * MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(seed).around(compose)

    private fun db(): AppState {
        val h = DbHelper(ctx)
        return h.readAll(h.readMembers().first().id)
    }

    private fun waitText(t: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until no node shows the text.
     */
    private fun waitGone(t: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }

    private fun openFromHome(title: String) {
        waitText(title)
        compose.onNodeWithText(title).performClick()
        waitText("记录详情")
    }

    /** The delete action of a swiped-open row: the rightmost textless button level with the row's card. */
    private fun deleteActionOf(title: String): SemanticsNodeInteraction {
        // Bounds of the row's title text in root coordinates.
        val card = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot
        // Clickable nodes with no Text property, such as icon buttons.
        val buttons = compose.onAllNodes(hasClickAction() and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config })
        val nodes = buttons.fetchSemanticsNodes()
        // Keeps buttons whose centre lies vertically within the title's bounds and takes the one
        // furthest right; maxBy throws if none are found.
        val i = nodes.indices.filter { nodes[it].boundsInRoot.center.y in card.top..card.bottom }
            .maxBy { nodes[it].boundsInRoot.left }
        // The index points into the same query, so the tree must not change between the fetch and
        // the click.
        return buttons[i]
    }

    @Test fun homeRecordOpensDetailWithMetricsAndFlags() {
        openFromHome("血常规")
        compose.onNodeWithText("血红蛋白 HGB").assertExists()
        // The app's own seeded 血常规 has HGB 108, below 130, and the test expects the 异常 label.
        compose.onNodeWithText("108 g/L").assertExists()
        compose.onNodeWithText("参考 130–175").assertExists()
        compose.onNodeWithText("异常").assertExists()
        compose.onNodeWithText("6.2 10⁹/L").assertExists()
        compose.onNodeWithText("市人民医院").assertExists()
        compose.onNodeWithText("2026-11-01 09:30").assertExists()
    }

    @Test fun editChangesValueRemovesMetricAndDetailShowsNewFlag() {
        openFromHome("血常规")
        compose.onNodeWithText("编辑").performClick()
        waitText("编辑记录")
        // Matches the editable field holding 108, not the read-only detail text.
        compose.onNode(hasSetTextAction() and hasText("108")).performScrollTo().performTextReplacement("125")
        // The third metric row (PLT) goes.
        compose.onAllNodesWithContentDescription("删除指标")[2].performScrollTo().performClick()
        compose.onNodeWithText("保存修改").performScrollTo().performClick()
        waitText("125 g/L")
        compose.onNodeWithText("记录详情").assertExists()
        // 125 is still below 130 and is expected to show 临界 rather than 异常.
        compose.onNodeWithText("临界").assertExists()
        compose.onNodeWithText("异常").assertDoesNotExist()
        compose.onNodeWithText("血小板 PLT").assertDoesNotExist()
        val rec = db().records.first { it.title == "血常规" }
        val ms = db().metrics.filter { it.recordId == rec.id }
        assertEquals(listOf("白细胞 WBC" to "正常", "血红蛋白 HGB" to "临界"), ms.map { it.name to it.flag })
        // With PLT gone, index 1 is HGB.
        assertEquals("125", ms[1].value)
    }

    @Test fun swipeDeleteConfirmedRemovesRecordAndAttachment() {
        // The tile's text contains more than the label, hence the substring match.
        waitText("检验报告", substring = true)
        compose.onNodeWithText("检验报告", substring = true).performClick()
        // Three lab records: the app's seeded blood count plus the two inserted 检验 records; the CT
        // is in another category.
        waitText("共 3 条")
        compose.onNodeWithText("肝功能复查").performTouchInput { swipeLeft() }
        // Lets the swipe settle so the revealed action has its final bounds before they are
        // measured.
        compose.waitForIdle()
        deleteActionOf("肝功能复查").performClick()
        waitText("删除这条记录？")
        compose.onNodeWithText("删除").performClick()
        waitGone("肝功能复查")
        // Deleting the record is expected to remove its attachment file too, so the file is polled
        // until it is gone.
        compose.waitUntil(10_000) { !image.exists() }
        assertFalse(db().records.any { it.title == "肝功能复查" })
        waitText("共 2 条")
    }

    @Test fun labTileOpensCategoryDetailWithChipsAndSearch() {
        waitText("检验报告", substring = true)
        compose.onNodeWithText("检验报告", substring = true).performClick()
        waitText("共 3 条")
        compose.onNodeWithText("全部").assertExists()
        // The subcategory chip filters out the blood counts.
        compose.onNodeWithText("肝功能").performClick()
        waitGone("血常规复查")
        compose.onNodeWithText("肝功能复查").assertExists()
        compose.onNodeWithText("全部").performClick()
        waitText("血常规复查")
        // Searching HGB keeps only records with that metric, and a row's summary also lists its
        // other metrics, such as WBC 6.2.
        compose.onNode(hasSetTextAction()).performTextInput("HGB")
        waitGone("肝功能复查")
        compose.onNodeWithText("白细胞 6.2", substring = true).assertExists()
        compose.onNodeWithText("血常规复查").assertExists()
    }

    @Test fun searchFindsRecordByTitleWordAndMetricByName() {
        waitText("🔍 搜索")
        compose.onNodeWithText("🔍 搜索").performClick()
        waitText("输入关键词开始搜索")
        compose.onNode(hasSetTextAction()).performTextInput("复查")
        // 复查 matches the titles of the two inserted reports.
        waitText("记录（2）")
        compose.onNodeWithText("肝功能复查").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("转氨酶")
        // The metric section finds the ALT row by its Chinese name.
        waitText("指标（1）")
        compose.onNodeWithText("谷丙转氨酶 ALT").assertExists()
        compose.onNodeWithText("35 U/L").assertExists()
        // A subcategory name also finds the record, which then opens its detail.
        compose.onNode(hasSetTextAction()).performTextReplacement("肝功能")
        waitText("肝功能复查")
        compose.onNodeWithText("肝功能复查").performClick()
        waitText("记录详情")
        compose.onNodeWithText("谷丙转氨酶 ALT").assertExists()
    }

    @Test fun metricTrendShowsItsPoints() {
        waitText("检验报告", substring = true)
        compose.onNodeWithText("检验报告", substring = true).performClick()
        waitText("共 3 条")
        // The first 📈 button is expected to open the HGB trend.
        compose.onAllNodesWithText("📈")[0].performClick()
        waitText("血红蛋白 HGB 趋势")
        waitText("最近 50 条数据")
        // Both points appear: 108 from the app's seeded record and 125 from the inserted one.
        compose.onNodeWithText("2026-11-01").assertExists()
        compose.onNodeWithText("2026-11-06").assertExists()
        assertTrue(compose.onAllNodesWithText("108").fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("125").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun weightStripOpensMetricHubInBothModes() {
        waitText("📈 指标趋势", substring = true)
        compose.onNodeWithText("📈 指标趋势", substring = true).performClick()
        waitText("核心指标")
        // The strip shows the inserted weight with its time, and one reading in total.
        waitText("体重 72.5  2026-11-02 07:30")
        compose.onNodeWithText("共 1 次").assertExists()
        compose.onNodeWithText("📅 日历").performClick()
        // Calendar mode counts the days with readings in the shown month.
        waitText("本月记录 1 天")
        compose.onNodeWithText("体重 72.5").assertExists()
        compose.onNodeWithText("🩸 血压").performClick()
        // The blood pressure reading comes from the app's own seed data, not from this class.
        waitText("收缩压 128")
    }

    @Test fun imageAttachmentOpensInViewer() {
        openFromHome("肝功能复查")
        // Waits for the attachment thumbnail before tapping it.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("原始图片附件").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("原始图片附件").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("原始图片").fetchSemanticsNodes().isNotEmpty() }
        // The viewer shows its zoom hint and an open-with action.
        compose.onNodeWithText("双指缩放 · 双击放大").assertExists()
        compose.onNodeWithContentDescription("用其他应用打开").assertExists()
    }

    @Test fun pdfAttachmentOpensPageByPage() {
        openFromHome("胸部 CT")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("原始图片附件").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("原始图片附件").performClick()
        // Each page of the PDF gets up to twenty seconds to be rendered and labelled.
        for (page in listOf("PDF 第 1 页", "PDF 第 2 页"))
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(page).fetchSemanticsNodes().isNotEmpty() }
    }
}
