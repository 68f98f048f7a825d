/*
 * Drives MainActivity under Robolectric through the Compose test rule, in Chinese on a tall
 * screen. The first test walks through the greeting for 李叔, the four tabs, the ＋ add sheet and its
 * options, search, and system back. The second test writes twenty records straight into the
 * database with DbHelper and then checks that the photo import option is refused with a toast.
 * Both tests wait for visible text with waitText, because content appears only after loading, and
 * press system back with back.
 */
package com.alderex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alderex.app.data.DbHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The start: Home for 李叔, the four tabs, the ＋ add sheet, search and system back. A tall
 * screen, so the half-open add sheet shows its first options.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp")
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 seconds for any node whose text contains t as a substring. It returns as
     * soon as the text shows and fails the test on timeout.
     */
    private fun waitText(t: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Runs on the UI thread because OnBackPressedDispatcher is a main-thread API.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun startsIntoTabsSheetSearchAndBack() {
        waitText("你好，李叔")
        waitText("血常规")

        rule.onNodeWithText("分类").performClick()
        waitText("大类归档 · 小类细分")
        rule.onNodeWithText("影像检查").assertExists()
        rule.onNodeWithText("分析").performClick()
        waitText("🔍 健康分析")
        waitText("分析结论（")
        rule.onNodeWithText("我的").performClick()
        waitText("安全与隐私")

        rule.onNodeWithText("首页").performClick()
        rule.onNodeWithContentDescription("新增").performClick()
        waitText("如何添加记录？")
        for (o in listOf("模板录入", "文字录入", "拍照录入", "相册选择", "PDF 导入", "语音录入", "疾病记录", "用药记录"))
            rule.onNodeWithText(o).assertExists()
        // Choosing an option closes the sheet and pushes its screen; system back returns to Home.
        rule.onNodeWithText("文字录入").performClick()
        // First waits for the sheet title to disappear. The missing 新增 button then shows that a
        // pushed screen now covers Home.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("如何添加记录？").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithContentDescription("新增").assertDoesNotExist()
        back()
        waitText("你好，李叔")

        rule.onNodeWithText("🔍 搜索").performClick()
        waitText("输入关键词开始搜索")
        back()
        waitText("你好，李叔")
        rule.onNodeWithText("🔍 搜索").assertExists()
    }

    @Test fun importOptionsStopAtTheFreeDocumentLimit() {
        waitText("你好，李叔")
        val db = DbHelper(rule.activity)
        val member = db.readMembers().first().id
        // Adds twenty records for the first member, each with an attachment path. This reaches the
        // 20 named in the expected toast, so the next photo import is over the limit.
        repeat(20) { db.insertRecord(member, "报告 $it", "检验", "", "相册", "2026-01-01 08:00", "", "", emptyList(), "attachments/r$it.jpg") }
        rule.onNodeWithContentDescription("新增").performClick()
        rule.onNodeWithText("拍照录入").performClick()
        rule.waitForIdle()
        // The newest toast must carry the limit message.
        assertEquals("每位成员最多可导入 20 份图片 / PDF 检查报告", ShadowToast.getTextOfLatestToast())
        // The sheet closed and no import screen was pushed.
        rule.onNodeWithText("如何添加记录？").assertDoesNotExist()
        rule.onNodeWithContentDescription("新增").assertExists()
    }
}
