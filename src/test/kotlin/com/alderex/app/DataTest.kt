/*
 * Drives MainActivity's data-management and About screens end to end under Robolectric, checking
 * results both in the database and in what is shared. Each test launches the activity, sometimes
 * after setting the VIP preference, and navigates by visible text. Exports are caught as the next
 * started intent, unwrapped from the chooser down to the FileProvider Uri, and read back as PDF
 * text or zip entries. waitMessage and settle step the Compose clock past timed result messages so
 * later steps don't wait on them.
 */
package com.alderex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alderex.app.data.DbHelper
import com.alderex.app.security.AppLock
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Data management and About: reached from the Me tab on the seeded member 李叔. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class DataTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** FileProvider caches its roots statically; each Robolectric test has a new data dir. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** VIP is a licence flag: only test code sets it, before the activity starts. */
    private fun openData(vip: Boolean) {
        // commit writes synchronously, so the flag is stored before the activity launches and
        // reads it.
        app.getSharedPreferences("hk_prefs", 0).edit().putBoolean("is_vip_member", vip).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("我的")
        rule.onNodeWithText("我的").performClick()
        click("数据管理")
        waitText("本机数据概览")
    }

    private fun waitText(t: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(t, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(t: String) = rule.onNode(hasText(t, substring = true)).performScrollTo().performClick()

    /**
     * Reads the first member's data straight from the database, bypassing the UI.
     */
    private fun db() = DbHelper(app).let { it.readAll(it.readMembers().first().id) }

    /** The next activity the app started (a chooser or the document picker). */
    private fun started(): Intent {
        var next: Intent? = null
        rule.waitUntil(10_000) {
            // nextStartedActivity removes the intent it returns, so successive calls yield
            // successive started activities.
            scenario.onActivity { next = shadowOf(it).nextStartedActivity }
            next != null
        }
        return next!!
    }

    /** The file a chooser shares: FileProvider content Uri with a read grant. */
    private fun sharedFile(chooser: Intent): Uri {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual ACTION_SEND intent as EXTRA_INTENT, and the read grant
        // and the stream are checked on that inner intent.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.alderex.app.fileprovider", uri.authority)
        return uri
    }

    /** The result pill hides itself after 2.6 s; its timer keeps Compose from idling, so the clock is stepped by hand. */
    private fun waitMessage(t: String) {
        // With autoAdvance off, each poll advances one frame until the message appears. settle
        // then jumps 3 s, past the 2.6 s hide timer, before handing the clock back.
        rule.mainClock.autoAdvance = false
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeByFrame(); rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        settle()
    }

    private fun settle() {
        rule.mainClock.advanceTimeBy(3_000)
        rule.mainClock.autoAdvance = true
    }

    /**
     * The shared content is read back through the ContentResolver, so the FileProvider Uri itself
     * must resolve.
     */
    private fun pdfText(uri: Uri): String =
        Loader.loadPDF(app.contentResolver.openInputStream(uri)!!.readBytes()).use { PDFTextStripper().getText(it) }

    private fun pickFile(uri: Uri) {
        rule.onNodeWithText("📥 导入备份包").performScrollTo().performClick()
        rule.onNodeWithText("选择文件").performClick()
        val picker = started()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // While the picker is open the app must not relock on going to the background, and the
        // check after receiveResult confirms relocking is turned back on.
        assertFalse(AppLock.shouldRelockOnBackground())   // no relock while the picker is in front
        scenario.onActivity { shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri)) }
        assertTrue(AppLock.shouldRelockOnBackground())
    }

    private fun clear() {
        click("清空全部健康数据")
        rule.onNodeWithText("确认清空").performClick()
        // Polls the database rather than the screen, so the wait ends only once the deletion is
        // stored.
        rule.waitUntil(10_000) { db().records.isEmpty() }
    }

    /**
     * The seeded member has 4 records, 6 metrics, 3 diseases and 2 medications. The two inserts
     * below bring allergies and surgeries to 1 each, and the confirm text must show all six
     * counts. After clearing, every list is empty but the member 李叔 remains, and Home shows its
     * empty state.
     */
    @Test
    fun statsThenConfirmedClearEmptiesMembersHealthData() {
        DbHelper(app).let { h ->
            val id = h.readMembers().first().id
            h.insertAllergy(id, "青霉素", "皮疹", "")
            h.insertSurgery(id, "阑尾切除术", "2010-05-01", "")
        }
        openData(vip = false)
        rule.onNodeWithText("导出全部数据", substring = true).assertDoesNotExist()   // behind the VIP gate
        click("清空全部健康数据")
        waitText("将删除 4 条记录、6 项指标、3 条疾病、2 条用药、1 条过敏与 1 条手术档案。此操作不可撤销。")
        rule.onNodeWithText("确认清空").performClick()
        rule.waitUntil(10_000) { db().records.isEmpty() }
        val s = db()
        assertTrue(s.metrics.isEmpty() && s.diseases.isEmpty() && s.medications.isEmpty())
        assertTrue(s.allergies.isEmpty() && s.surgeries.isEmpty())
        assertEquals("李叔", s.member.name)

        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("首页").performClick()
        waitText("还没有检验或影像检查记录，点右下角 ＋ 添加")
        waitText("👋 你好，李叔")
    }

    /**
     * Both the digest and the full export must be real PDFs whose extracted text contains the
     * member's name and items from the seeded data.
     */
    @Test
    fun vipPdfExportsAreRealPdfsSharedThroughChooser() {
        openData(vip = true)
        click("分享健康摘要（PDF）")
        val digest = pdfText(sharedFile(started()))
        settle()
        assertTrue(digest, digest.contains("李叔") && digest.contains("血红蛋白 HGB") && digest.contains("氨氯地平"))

        click("导出全部数据（PDF）")
        val full = pdfText(sharedFile(started()))
        assertTrue(full, full.contains("李叔") && full.contains("血常规") && full.contains("高血压复诊"))
    }

    /**
     * Exports a backup and clears the data. It then imports a zip without manifest.json, which
     * must be refused and leave the database empty. Finally it imports the real backup, which must
     * bring back all 4 records.
     */
    @Test
    fun memberBackupRestoresAfterClearAndNonBackupIsRefused() {
        openData(vip = true)
        click("导出当前成员备份包")
        val backup = sharedFile(started())
        settle()
        val manifest = ZipInputStream(app.contentResolver.openInputStream(backup)!!).use { zin ->
            generateSequence { zin.nextEntry }.first { it.name == "manifest.json" }
            zin.readBytes().toString(Charsets.UTF_8)
        }
        assertTrue(manifest.contains("血常规") && manifest.contains("李叔"))

        clear()
        val junk = File(File(app.cacheDir, "exports"), "notes.zip")
        ZipOutputStream(junk.outputStream()).use { it.putNextEntry(ZipEntry("notes.txt")); it.write("hi".toByteArray()) }
        pickFile(FileProvider.getUriForFile(app, "com.alderex.app.fileprovider", junk))
        waitMessage("备份文件缺少 manifest.json，可能不是有效备份")
        assertTrue(db().records.isEmpty())

        pickFile(backup)
        waitMessage("解析成功：共 1 名成员")
        rule.waitUntil(10_000) { db().records.size == 4 }
    }

    @Test
    fun aboutShowsVersion() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("我的")
        rule.onNodeWithText("我的").performClick()
        click("关于 悦泽健康")
        waitText("版本 1.0 (1)")
    }
}
