package com.alderex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: launches MainActivity under Robolectric, lets the app settle, taps the buttons
 * named in start.taps in turn (their text or content description; ＋ is the add button, BACK the
 * system back key) and
 * writes a PNG of the screen, every window drawn in turn, to start.png. Skipped unless start.png is
 * set:
 *   mvn -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.png=/tmp/start.png -Dstart.taps='分类'
 * NATIVE graphics draws real pixels; it is used for this picture only (x86 hosts), tests stay legacy.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val out = System.getProperty("start.png").orEmpty()
        assumeTrue("set -Dstart.png=<file> to run the start command", out.isNotBlank())
        settle()
        System.getProperty("start.taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { t ->
            if (t == "BACK") rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            else if (t == "＋" || t == "+") rule.onAllNodes(hasContentDescription("新增") or hasContentDescription("Add")).onFirst().performClick()
            else {
                val exact = rule.onAllNodes(hasText(t) or hasContentDescription(t), useUnmergedTree = true)
                val node = if (exact.fetchSemanticsNodes().isNotEmpty()) exact
                else rule.onAllNodes(hasText(t, substring = true), useUnmergedTree = true)
                node.onFirst().performClick()
            }
            settle()
        }
        val file = File(out).absoluteFile
        file.parentFile?.mkdirs()
        rule.runOnUiThread {
            val decor = rule.activity.window.decorView
            val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // Every window (activity, dialogs, bottom sheets) at its place on the screen.
            for (v in windows()) {
                if (!v.isShown) continue
                val at = IntArray(2).also { v.getLocationOnScreen(it) }
                canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
            }
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("start: wrote $file")
    }

    /** The repository loads on its own thread and posts to the main looper: give it time. */
    private fun settle() {
        repeat(30) {
            Thread.sleep(50)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            rule.waitForIdle()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val inst = wmg.getMethod("getInstance").invoke(null)
        val f = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        return (f.get(inst) as List<View>).toList()
    }
}
