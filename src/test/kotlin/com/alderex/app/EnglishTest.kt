/*
 * Runs MainActivity under an English locale at 411×891dp and checks that the translated UI still
 * writes Chinese flag values to storage. The one test notes the abnormal count on Analysis and
 * files a blood count through the template form with WBC 20. It then reads the saved metrics back
 * through DbHelper, opens the record to see the English flag label, and expects the Analysis count
 * to have risen by one.
 */
package com.alderex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alderex.app.data.DbHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The English UI, with the stored keys staying Chinese. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en-w411dp-h891dp")
class EnglishTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree for up to ten seconds until some node shows the text; with
     * substring set it also matches text that only contains it.
     */
    private fun waitText(t: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(t, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun abnormalCountOnAnalysis(): Int {
        rule.onNodeWithText("Analysis").performClick()
        waitText("outside reference range", substring = true)
        // A node's Text property is a list, so its entries are joined into one string before the
        // regex runs.
        val text = rule.onAllNodesWithText("outside reference range", substring = true).fetchSemanticsNodes()
            .first().config[SemanticsProperties.Text].joinToString()
        // Takes the number in parentheses, so "(2 outside reference range)" gives 2; the !! fails
        // the test if the text has no such part.
        return Regex("""\((\d+) outside reference range\)""").find(text)!!.groupValues[1].toInt()
    }

    @Test
    fun englishUiStoresChineseFlagKeys() {
        waitText("Home")
        listOf("Category", "Analysis", "Profile", "Labs · imaging timeline").forEach { waitText(it) }
        val before = abnormalCountOnAnalysis()
        rule.onNodeWithText("Home").performClick()

        rule.onNodeWithContentDescription("Add").performClick()
        waitText("Template entry")
        rule.onNodeWithText("Template entry").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Complete blood count"))
        rule.onNodeWithText("Complete blood count").performClick()
        rule.onNodeWithText("White blood cells WBC").performScrollTo().performTextInput("20")
        rule.onNodeWithText("Record title").performScrollTo().performTextInput("CBC check")
        rule.onNodeWithText("Save record").performScrollTo().performClick()

        // storedFlags returns null until the record exists, so it also serves as the wait
        // condition.
        rule.waitUntil(10_000) { storedFlags("CBC check") != null }
        assertEquals(listOf("异常"), storedFlags("CBC check"))
        waitText("CBC check")
        rule.onNodeWithText("CBC check").performClick()
        waitText("Abnormal")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("Home")
        assertEquals(before + 1, abnormalCountOnAnalysis())
    }

    private fun storedFlags(title: String): List<String>? {
        val h = DbHelper(ApplicationProvider.getApplicationContext())
        // A new helper is opened for the first member and closed right after reading, on every
        // call.
        val s = h.readAll(h.readMembers().first().id).also { h.close() }
        val rec = s.records.firstOrNull { it.title == title } ?: return null
        return s.metrics.filter { it.recordId == rec.id }.map { it.flag }
    }
}
