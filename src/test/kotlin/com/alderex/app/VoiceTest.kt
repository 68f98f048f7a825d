/*
 * Tests voice entry from the add sheet in two ways. In one test a speech recognition service is
 * registered and a spoken result is injected; in the other there is no service, so typed text is
 * parsed instead. Each test opens the screen with openVoice, brings it to the structured
 * extraction, and ends with saveAsLab, which saves a lab record and reads its stored metrics back
 * from the database. The expected flags show how readings are classed: systolic 145 is 临界,
 * diastolic 95 is 异常, and 120/80 and heart rate 88 are 正常.
 */
package com.alderex.app

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alderex.app.data.AppState
import com.alderex.app.data.DbHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp")
class VoiceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is the same Application the launched activity runs in, so the permission grant and
     * package-manager shadows set on it reach the app.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Opens a fresh DbHelper on each call, reads the first member's whole state and closes the
     * helper. This lets waitUntil poll repeatedly for what the app wrote.
     */
    private fun db(): AppState {
        val h = DbHelper(app)
        return h.readAll(h.readMembers().first().id).also { h.close() }
    }

    /**
     * Matches exact text, unlike the substring wait in StartTest, and times out after 10 seconds.
     */
    private fun waitText(t: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    private fun openVoice() {
        waitText("首页")
        rule.onNodeWithContentDescription("新增").performClick()
        waitText("语音录入")
        rule.onNodeWithText("语音录入").performClick()
    }

    /** Picks 检验 (so Home lists the record), saves, and returns the stored metrics of the new voice record. */
    private fun saveAsLab(): List<Triple<String, String, String>> {
        // onFirst takes the first of possibly several 检验 nodes, and performScrollTo brings it into
        // view before the click.
        rule.onAllNodesWithText("检验").onFirst().performScrollTo().performClick()
        rule.onNodeWithText("保存为记录").performScrollTo().performClick()
        waitText("语音记录")
        // Polls the database itself until the record can be read, rather than relying on the title
        // being shown on screen.
        rule.waitUntil(10_000) { db().records.any { it.title == "语音记录" } }
        val s = db()
        val rec = s.records.first { it.title == "语音记录" }
        assertEquals("检验", rec.category)
        // Each metric becomes a triple of name, value plus unit, and flag, for example (收缩压, "145
        // mmHg", 临界).
        return s.metrics.filter { it.recordId == rec.id }.map { Triple(it.name, it.value + " " + it.unit, it.flag) }
    }

    @Test
    fun spokenResultFillsMetricsAndSaves() {
        // Granting RECORD_AUDIO and registering a service that answers
        // RecognitionService.SERVICE_INTERFACE makes recognition available. The screen then starts
        // listening instead of falling back to manual input.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ComponentName("com.example.asr", "com.example.asr.AsrService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        openVoice()
        waitText("正在聆听…")
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // Delivers the result on the UI thread, as recognizer callbacks arrive.
        rule.runOnUiThread {
            shadowOf(recognizer).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("血压 145 95，心率 88"))
            })
        }
        waitText("结构化提取（可修改）")
        for (t in listOf("收缩压", "舒张压", "心率", "145", "95", "88", "次/分", "临界", "异常"))
            assertTrue(t, rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty())
        // Expects exactly two mmHg units, one each for systolic and diastolic.
        assertEquals(2, rule.onAllNodesWithText("mmHg").fetchSemanticsNodes().size)

        assertEquals(
            listOf(Triple("收缩压", "145 mmHg", "临界"), Triple("舒张压", "95 mmHg", "异常"), Triple("心率", "88 次/分", "正常")),
            saveAsLab()
        )
    }

    @Test
    fun withoutServiceTypedTextIsParsed() {
        // There is no grant and no service here, so the screen opens in manual input mode.
        openVoice()
        waitText("手动输入模式")
        // Text with no numbers gives the hint message instead of an extraction.
        rule.onNodeWithText("文本").performTextReplacement("今天感觉不错")
        rule.onNodeWithText("解析文本").performScrollTo().performClick()
        waitText("没有解析出数值，请检查文本（示例：血压 128 82）")

        // The slash form 120/80 yields both pressures.
        rule.onNodeWithText("文本").performTextReplacement("血压 120/80")
        rule.onNodeWithText("解析文本").performScrollTo().performClick()
        waitText("结构化提取（可修改）")
        assertEquals(
            listOf(Triple("收缩压", "120 mmHg", "正常"), Triple("舒张压", "80 mmHg", "正常")),
            saveAsLab()
        )
    }
}
