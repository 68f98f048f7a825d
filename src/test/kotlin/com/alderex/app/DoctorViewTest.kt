/*
 * Exercises MainActivity's doctor view end to end under Robolectric for the seeded member 李叔. It
 * covers the summary and its tabs, adding, editing and deleting allergies and surgeries, deleting
 * diseases and medications, presentation mode, and the VIP share and export. Each test opens the
 * view from Home, acts through visible text and content descriptions, and checks the database
 * directly through db. Share and export are compared with buildDoctorDigest from a fresh
 * Repository once its state has loaded.
 */
package com.alderex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alderex.app.data.AppState
import com.alderex.app.data.DbHelper
import com.alderex.app.data.Repository
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The doctor view: from Home's 🩺 button on the seeded member 李叔. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class DoctorViewTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** VIP is a licence flag: only test code sets it, before the activity starts. */
    private fun openDoctorView(vip: Boolean = false) {
        // Committed before launch, so the doctor view renders with or without the VIP-only share
        // and export buttons.
        app.getSharedPreferences("hk_prefs", 0).edit().putBoolean("is_vip_member", vip).commit()
        ActivityScenario.launch(MainActivity::class.java)
        waitText("🩺 就医视图")
        rule.onNodeWithText("🩺 就医视图").performClick()
        waitText("👤 李叔 · 健康摘要")
    }

    private fun waitText(t: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(t: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }

    /**
     * Reads the first member's full state from the database, independent of what the screen shows.
     */
    private fun db(): AppState {
        val h = DbHelper(app)
        return h.readAll(h.readMembers().first().id)
    }

    /**
     * Scrolls to the node first, so items below the fold can still be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun digest(): String {
        val repo = Repository(app)
        rule.waitUntil(10_000) {
            // Running the main looper's queued tasks lets the new Repository load, and the wait
            // ends once 李叔 and his records are in its state.
            shadowOf(Looper.getMainLooper()).idle()
            repo.state.value.member.name == "李叔" && repo.state.value.records.isNotEmpty()
        }
        return repo.buildDoctorDigest()
    }

    @Test
    fun showsDiseasesMedicationsAndAbnormalMetrics() {
        openDoctorView()
        waitText("血红蛋白 HGB")
        rule.onNodeWithText("108 g/L").assertExists()           // abnormal, flag 异常
        rule.onNodeWithText("白细胞 WBC").assertDoesNotExist()   // normal metrics stay out
        rule.onNodeWithText("氨氯地平").assertExists()            // current medication
        rule.onNodeWithText("📤 分享摘要").assertDoesNotExist()  // share/export are VIP only
        rule.onNodeWithText("疾病史").performClick()
        waitText("社区获得性肺炎")
        rule.onNodeWithText("2 型糖尿病").assertExists()
        rule.onNodeWithText("已康复").assertExists()
        rule.onNodeWithText("用药史").performClick()
        waitText("氨氯地平 5mg")
        rule.onNodeWithText("二甲双胍 0.5g").assertExists()
        rule.onNodeWithText("关联：2 型糖尿病").assertExists()
    }

    @Test
    fun allergyAddedEditedDeleted() {
        openDoctorView()
        rule.onAllNodesWithText("＋ 添加")[0].performScrollTo().performClick()   // allergy card
        waitText("添加过敏")
        rule.onNodeWithText("过敏原").performTextInput("青霉素")
        rule.onNodeWithText("过敏反应 / 表现（选填）").performTextInput("皮疹")
        rule.onNodeWithText("保存").performClick()
        // The save is confirmed in the database first, then on screen.
        rule.waitUntil(10_000) { db().allergies.any { it.name == "青霉素" && it.reaction == "皮疹" } }
        waitText("青霉素")

        click("青霉素")
        waitText("编辑过敏")
        rule.onNodeWithText("过敏原").performTextReplacement("头孢")
        rule.onNodeWithText("保存").performClick()
        // singleOrNull also proves the edit replaced the entry rather than adding a second one.
        rule.waitUntil(10_000) { db().allergies.singleOrNull()?.name == "头孢" }
        waitText("头孢")

        // With one allergy listed, the only 删除 content description belongs to its row.
        rule.onNodeWithContentDescription("删除").performScrollTo().performClick()
        waitText("删除这条过敏史？")
        confirmDelete()
        rule.waitUntil(10_000) { db().allergies.isEmpty() }
        // waitGone confirms the deleted entry also leaves the list on screen.
        waitGone("头孢")
    }

    @Test
    fun surgeryAddedEditedDeleted() {
        openDoctorView()
        rule.onAllNodesWithText("＋ 添加")[1].performScrollTo().performClick()   // surgery card
        waitText("添加手术")
        rule.onNodeWithText("手术名称").performTextInput("阑尾切除术")
        rule.onNodeWithText("备注（选填）").performTextInput("腹腔镜")
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(10_000) { db().surgeries.any { it.name == "阑尾切除术" && it.note == "腹腔镜" } }
        waitText("阑尾切除术")

        click("阑尾切除术")
        waitText("编辑手术")
        rule.onNodeWithText("手术名称").performTextReplacement("胆囊切除术")
        rule.onNodeWithText("保存").performClick()
        // As with allergies, exactly one surgery must remain after the edit, now under its new
        // name.
        rule.waitUntil(10_000) { db().surgeries.singleOrNull()?.name == "胆囊切除术" }
        waitText("胆囊切除术")

        rule.onNodeWithContentDescription("删除").performScrollTo().performClick()
        waitText("删除这条手术史？")
        confirmDelete()
        rule.waitUntil(10_000) { db().surgeries.isEmpty() }
        waitGone("胆囊切除术")
    }

    /**
     * Each tab's edit button must open that item's full form, recognised by its delete button, and
     * back must return to the summary. Then one entry per tab is deleted, and the database must
     * keep the rest in order: diseases 2 型糖尿病 then 高血压, and medications only 氨氯地平.
     */
    @Test
    fun diseaseAndMedicationTabsOpenTheFormsAndDelete() {
        openDoctorView()
        rule.onNodeWithText("疾病史").performClick()
        waitText("社区获得性肺炎")
        rule.onAllNodesWithContentDescription("编辑")[0].performClick()   // 2 型糖尿病, newest onset
        waitText("删除此疾病")
        // Back lands on the summary tab, so the disease tab is chosen again before deleting.
        rule.onAllNodesWithContentDescription("返回")[0].performClick()
        waitText("👤 李叔 · 健康摘要")
        rule.onNodeWithText("疾病史").performClick()
        waitText("社区获得性肺炎")
        rule.onAllNodesWithContentDescription("删除")[1].performScrollTo().performClick()   // 社区获得性肺炎 (onset order)
        waitText("删除这条疾病记录？")
        confirmDelete()
        rule.waitUntil(10_000) { db().diseases.map { it.name } == listOf("2 型糖尿病", "高血压") }

        rule.onNodeWithText("用药史").performClick()
        waitText("二甲双胍 0.5g")
        rule.onAllNodesWithContentDescription("编辑")[0].performClick()
        waitText("删除此用药")
        rule.onAllNodesWithContentDescription("返回")[0].performClick()
        waitText("👤 李叔 · 健康摘要")
        rule.onNodeWithText("用药史").performClick()
        waitText("二甲双胍 0.5g")
        rule.onAllNodesWithContentDescription("删除")[0].performClick()   // 二甲双胍, newest start
        waitText("删除这条用药记录？")
        confirmDelete()
        rule.waitUntil(10_000) { db().medications.map { it.name } == listOf("氨氯地平") }
    }

    /** The confirm button of ConfirmDialog: the last 删除 node is the dialog's. */
    private fun confirmDelete() {
        // Counting the nodes first keeps the index valid however many entries are listed.
        rule.onAllNodesWithText("删除").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    /**
     * Presentation mode hides the 概览 tab and shows the disease count, 3 here, and each of the
     * three ways out must return to the normal summary.
     */
    @Test
    fun presentationModeOpensAndCloses() {
        openDoctorView()
        val enter = "👉 展示模式（放大字号 / 隐藏编辑）"
        click(enter)
        waitText("健康摘要 · 展示模式")
        rule.onNodeWithText("疾病史（3）").assertExists()
        rule.onNodeWithText("概览").assertDoesNotExist()
        // the big exit button, the top bar's 退出展示 and its back arrow each only leave the mode
        click("退出展示模式")
        waitText("概览")
        click(enter)
        waitText("健康摘要 · 展示模式")
        rule.onNodeWithText("退出展示").performClick()
        waitText("👤 李叔 · 健康摘要")
        click(enter)
        waitText("健康摘要 · 展示模式")
        rule.onAllNodesWithContentDescription("返回")[0].performClick()
        waitText("👤 李叔 · 健康摘要")
        rule.onNodeWithText("概览").assertExists()
    }

    /**
     * The shared text must equal, character for character, the digest a fresh Repository builds.
     */
    @Test
    fun shareStartsChooserWithDigestText() {
        openDoctorView(vip = true)
        click("📤 分享摘要")
        rule.waitForIdle()
        // Read from the application's shadow once the UI is idle; the chooser must wrap an
        // ACTION_SEND intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(digest(), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun exportLeavesDigestPdfAndStartsChooser() {
        openDoctorView(vip = true)
        click("📄 导出文件")
        rule.waitForIdle()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Opens the file by the Uri's last path segment in cache/exports, so the PDF must be
        // written there under that name.
        val pdf = File(File(app.cacheDir, "exports"), uri.lastPathSegment!!)
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        // Whitespace is dropped on both sides before comparing, so line breaks and spacing from
        // the PDF layout don't matter.
        val squeeze = { s: String -> s.filterNot { it.isWhitespace() } }
        assertTrue(text, squeeze(text).contains(squeeze(digest())))
    }
}
