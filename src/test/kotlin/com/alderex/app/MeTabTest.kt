/*
 * Covers the Me tab in the Chinese locale: adding, limiting, editing, switching and deleting
 * family members, and setting, changing and switching off the PIN lock. It also covers the
 * lock-out after repeated wrong PINs, and copying the device ID before a refused activation. An
 * empty compose rule is used and each test launches MainActivity itself through ActivityScenario.
 * That way a PIN or device ID can be stored before launch and lifecycle states driven afterwards.
 * Outcomes are checked on screen and through DbHelper, AppLock and shared preferences.
 */
package com.alderex.app

import android.content.ClipboardManager
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alderex.app.data.DbHelper
import com.alderex.app.security.AppLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Me tab: members, app lock, VIP activation; driven from MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class MeTabTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Starts the app; with a PIN set it opens on the lock screen. */
    private fun launch(locked: Boolean = false): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { waitText(if (locked) "悦泽健康已锁定" else "我的") }

    private fun waitText(t: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(10_000, cond)

    /**
     * Scrolls first so entries below the fold of a scrolling column can be tapped.
     */
    private fun click(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()

    /**
     * Opens a new helper on each call, so every check reads the current rows.
     */
    private fun members() = DbHelper(app).readMembers()

    private fun meTab() { rule.onNodeWithText("我的").performClick(); waitText("🔐 安全与隐私") }

    /**
     * Taps one keypad button per character, so "1234" presses 1, 2, 3 and 4 in turn.
     */
    private fun pin(p: String) = p.forEach { rule.onNodeWithText(it.toString()).performClick() }

    private fun addMember(name: String) {
        click("＋ 添加家庭成员")
        rule.onNodeWithText("称呼 / 姓名").performTextInput(name)
        rule.onNodeWithText("保存").performClick()
        // Waits for the row in storage, not just for the dialog to close.
        waitFor { members().any { it.name == name } }
    }

    @Test
    fun membersAddedLimitedEditedSwitchedAndDeleted() {
        launch()
        meTab()
        // Two additions on top of the seeded member reach the three-member limit.
        addMember("小明")
        addMember("王阿姨")
        // free limit: a fourth member cannot be added and the card says so
        waitText("成员数量已达上限（3 位）")
        rule.onNodeWithText("＋ 添加家庭成员").assertDoesNotExist()

        // Index 1 is the second member card, the first one added here.
        rule.onAllNodesWithContentDescription("编辑成员信息")[1].performClick()
        rule.onNodeWithText("称呼 / 姓名").performTextReplacement("小明明")
        rule.onNodeWithText("身高 cm").performTextReplacement("150")
        rule.onNodeWithText("女").performClick()
        rule.onNodeWithText("保存").performClick()
        waitFor { members().any { it.name == "小明明" && it.heightCm == 150 && it.gender == "女" } }

        // switching: Home shows the chosen member's records
        click("李叔")
        rule.onNodeWithText("首页").performClick()
        // The seeded member has a 血常规 record on Home, while the edited member has none and Home
        // shows the empty hint.
        waitText("血常规")
        meTab()
        click("小明明")
        rule.onNodeWithText("首页").performClick()
        waitText("还没有检验或影像检查记录，点右下角 ＋ 添加")

        meTab()
        // Index 2 is the third card. After confirming, the first two members remain in order and
        // the add button returns.
        rule.onAllNodesWithContentDescription("删除")[2].performClick()
        rule.onNodeWithText("删除成员").performClick()
        waitFor { members().map { it.name } == listOf("李叔", "小明明") }
        waitText("＋ 添加家庭成员")
    }

    @Test
    @Config(qualifiers = "+w360dp-h640dp")    // a phone tall enough for the whole keypad
    fun pinSetRelocksAfterStopThenWrongAndRightPin() {
        val scenario = launch()
        meTab()
        // The first toggleable node on the tab is the lock switch; turning it on starts PIN setup.
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        waitText("设置新的 PIN（4 位）")
        pin("1234")
        waitText("再次输入以确认")
        pin("1234")
        waitText("首页")
        assertTrue(AppLock.isEnabled(app))

        // CREATED stops the activity and RESUMED restarts it, and this stop and start is expected
        // to lock the app again.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitText("悦泽健康已锁定")
        pin("0000")
        // After one wrong PIN, the message counts the attempts left.
        waitText("PIN 不正确，还可尝试 4 次")
        pin("1234")
        waitText("首页")
        rule.onNodeWithText("悦泽健康已锁定").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "+w360dp-h640dp")    // a phone tall enough for the whole keypad
    fun tooManyWrongPinsLockTheKeypad() {
        // Stores the PIN before launch so the app opens on the lock screen.
        AppLock.setPin(app, "1234")
        launch(locked = true)
        // MAX_ATTEMPTS − 1 wrong entries leave exactly one attempt.
        repeat(AppLock.MAX_ATTEMPTS - 1) { pin("9999") }
        waitText("PIN 不正确，还可尝试 1 次")
        rule.mainClock.autoAdvance = false    // the lock-out countdown keeps polling from here on
        pin("9999")
        // Advances one frame so the lock-out message is composed without running the countdown on.
        rule.mainClock.advanceTimeByFrame()
        rule.onNode(hasText("连续错误过多", substring = true)).assertExists()
        pin("1234")    // keypad is locked: the right PIN does not get through
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("悦泽健康已锁定").assertExists()
        // The lock-out time is still running after the right PIN was refused.
        assertTrue(AppLock.lockRemaining(app) > 0)
    }

    @Test
    @Config(qualifiers = "+w360dp-h640dp")    // a phone tall enough for the whole keypad
    fun pinChangedThenLockTurnedOff() {
        AppLock.setPin(app, "1234")
        launch(locked = true)
        pin("1234")
        meTab()
        click("🔑 修改 PIN")
        waitText("输入当前 PIN")
        pin("1234")
        waitText("设置新的 PIN（4 位）")
        pin("5678")
        pin("5679")    // mismatch starts the new PIN over
        waitText("两次输入不一致，请重新设置")
        // Entering and then confirming the same PIN completes the change.
        pin("5678")
        pin("5678")
        waitText("首页")
        assertTrue(AppLock.verifyPin(app, "5678"))

        meTab()
        // Switching the lock off asks for confirmation; after 关闭, AppLock is disabled and the
        // change-PIN entry is hidden.
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        rule.onNodeWithText("关闭").performClick()
        waitFor { !AppLock.isEnabled(app) }
        rule.onNodeWithText("🔑 修改 PIN").assertDoesNotExist()
    }

    @Test
    fun deviceIdCopiedAndActivationRefused() {
        // Sets a fixed ANDROID_ID before launch so the copied value is known.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val scenario = launch()
        meTab()
        // The ID is shown masked, and the raw value appears nowhere on screen.
        rule.onNodeWithText("••••••••••••••••").assertExists()
        rule.onNodeWithText("9774d56d682e549c").assertDoesNotExist()
        rule.onNodeWithText("⚙️ 更多").performScrollTo()    // keeps 复制 clear of the floating ＋
        rule.onNodeWithText("复制").performClick()
        scenario.onActivity {
            // The clipboard holds the unmasked ID; the !! calls fail the test if no clip was set.
            val clip = it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals("9774d56d682e549c", clip.getItemAt(0).text.toString())
        }

        click("🔑 输入 PIN 激活会员")
        rule.onNode(hasSetTextAction()).performTextInput("1234567890")
        rule.onNodeWithText("激活").performClick()
        // The code is refused with a decryption error. is_vip_member in hk_prefs stays false and
        // the activation entry stays visible.
        waitText("解密密码不正确，请核对后重试")
        assertFalse(app.getSharedPreferences("hk_prefs", 0).getBoolean("is_vip_member", false))
        rule.onNodeWithText("🔑 输入 PIN 激活会员").assertExists()
    }
}
