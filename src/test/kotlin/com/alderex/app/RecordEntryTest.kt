/*
 * Fills in the add forms in the Chinese locale and checks what is stored: a template blood count
 * with one value left blank, and a free-text record. It also covers a disease with a linked
 * medication, which are then edited and deleted from the doctor view. Each flow starts from ＋ and
 * an option on the add sheet. Each check polls a fresh DbHelper read of the first member until the
 * expected rows appear, alongside waits on the screen.
 */
package com.alderex.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alderex.app.data.AppState
import com.alderex.app.data.DbHelper
import com.alderex.app.data.Repository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp")
class RecordEntryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun db(): AppState {
        val h = DbHelper(ApplicationProvider.getApplicationContext())
        // Reads the first member's state with a helper opened and closed on each call.
        return h.readAll(h.readMembers().first().id).also { h.close() }
    }

    private fun waitText(t: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Polls until check passes, then reads once more to return the state.
     */
    private fun waitDb(check: (AppState) -> Boolean): AppState {
        rule.waitUntil(10_000) { check(db()) }
        return db()
    }

    private fun add(option: String) {
        waitText("首页")
        rule.onNodeWithContentDescription("新增").performClick()
        waitText(option)
        rule.onNodeWithText(option).performClick()
    }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** DateTimeField (date only): open the picker and confirm the preselected day. */
    private fun pickDate(label: String) {
        click(label)
        rule.onNodeWithText("确定").performClick()
    }

    @Test
    fun templateRecordStoresFlagsAndSkipsBlankValues() {
        add("模板录入")
        // The template list scrolls, so the entry is brought into view before the click.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("血常规"))
        rule.onNodeWithText("血常规").performClick()
        type("白细胞 WBC", "12")       // 3.5–9.5
        type("红细胞 RBC", "5.0")      // 4.3–5.8
        type("血红蛋白 HGB", "128")    // 130–175
        type("红细胞压积 HCT", "45")   // 40–50; 血小板 PLT left blank
        type("记录标题", "血常规复查")
        click("保存记录")
        // The screen listing the record is checked first; the stored rows are checked next through
        // waitDb.
        waitText("血常规复查")

        val s = waitDb { st -> st.records.any { it.title == "血常规复查" } }
        val rec = s.records.first { it.title == "血常规复查" }
        val ms = s.metrics.filter { it.recordId == rec.id }
        // PLT was left blank and produces no metric; the rest keep the order in which they were
        // filled in.
        assertEquals(listOf("白细胞 WBC", "红细胞 RBC", "血红蛋白 HGB", "红细胞压积 HCT"), ms.map { it.name })
        assertEquals(
            listOf(
                Repository.computeFlag(12.0, 3.5, 9.5), Repository.computeFlag(5.0, 4.3, 5.8),
                Repository.computeFlag(128.0, 130.0, 175.0), Repository.computeFlag(45.0, 40.0, 50.0)
            ),
            ms.map { it.flag }
        )
        // Pins concrete results: WBC 12 above 9.5 is 异常, HGB 128 just under 130 is 临界, and the two
        // in-range values are 正常.
        assertEquals(listOf("异常", "正常", "临界", "正常"), ms.map { it.flag })
    }

    @Test
    fun textRecordIsListedOnHome() {
        add("文字录入")
        type("记录标题", "复诊小结")
        type("内容", "血压控制良好，继续服药")
        // Chooses the category chip, which the saved record is expected to carry.
        click("检验")
        click("保存记录")
        waitText("复诊小结")
        val s = waitDb { st -> st.records.any { it.title == "复诊小结" } }
        val rec = s.records.first { it.title == "复诊小结" }
        assertEquals("血压控制良好，继续服药", rec.note)
        assertEquals("检验", rec.category)
    }

    @Test
    fun diseaseAndLinkedMedicationAddEditDelete() {
        add("疾病记录")
        type("疾病名称", "痛风")
        pickDate("起病时间")
        click("保存记录")
        // Saving the disease first gives the medication form a disease to link.
        var s = waitDb { st -> st.diseases.any { it.name == "痛风" } }
        val gout = s.diseases.first { it.name == "痛风" }

        add("用药记录")
        type("药名", "别嘌醇")
        type("用量", "0.1g")
        type("频次", "每日 1 次")
        pickDate("开始日期")
        // Tapping the disease name links the medication to it by id.
        click("痛风")
        click("保存记录")
        s = waitDb { st -> st.medications.any { it.name == "别嘌醇" } }
        val med = s.medications.first { it.name == "别嘌醇" }
        assertEquals(gout.id, med.diseaseId)
        assertEquals("痛风", med.diseaseName)

        // Edit both through the doctor view's edit buttons (newest first in each tab).
        click("🩺 就医视图")
        editFirstIn("疾病史")
        rule.onNodeWithText("疾病名称").performTextReplacement("痛风性关节炎")
        click("保存记录")
        // The edit keeps the disease's id and only its name changes.
        waitDb { st -> st.diseases.any { it.id == gout.id && it.name == "痛风性关节炎" } }
        editFirstIn("用药史")
        rule.onNodeWithText("用量").performTextReplacement("0.2g")
        click("保存记录")
        s = waitDb { st -> st.medications.any { it.id == med.id && it.dosage == "0.2g" } }
        // The medication reports the disease's new name after the rename, since it stays linked by
        // id.
        assertEquals("痛风性关节炎", s.medications.first { it.id == med.id }.diseaseName)

        // Deleting the disease keeps its medication but unlinks it; then the medication goes.
        editFirstIn("疾病史")
        click("删除此疾病")
        rule.onNodeWithText("删除").performClick()
        s = waitDb { st -> st.diseases.none { it.id == gout.id } }
        // diseaseId becomes null while the medication row itself remains.
        assertEquals(null, s.medications.first { it.id == med.id }.diseaseId)
        editFirstIn("用药史")
        click("删除此用药")
        rule.onNodeWithText("删除").performClick()
        waitDb { st -> st.medications.none { it.id == med.id } }
    }

    /**
     * Opens the given tab of the doctor view, then the edit form of its first entry.
     */
    private fun editFirstIn(tab: String) {
        waitText(tab)
        rule.onNodeWithText(tab).performClick()
        rule.onAllNodesWithContentDescription("编辑")[0].performScrollTo().performClick()
    }
}
