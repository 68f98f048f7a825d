/*
 * Shows the app's single Compose screen: it locks the activity to portrait, builds one Repository
 * from the application context and hands it to AppRoot, inside the app theme on a full-screen
 * background surface.
 */
package com.alderex.app

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.alderex.app.data.Repository
import com.alderex.app.ui.AppRoot
import com.alderex.app.ui.theme.AldeRexTheme
import com.alderex.app.ui.theme.bg

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 仅竖屏，禁止横竖屏切换
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The repository gets the application context, not this activity, and a new instance is
        // built on every onCreate.
        val repo = Repository(applicationContext)
        setContent {
            AldeRexTheme {
                Surface(Modifier.fillMaxSize(), color = bg) { AppRoot(repo) }
            }
        }
    }
}
