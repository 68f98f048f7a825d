package com.alderex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.alderex.app.data.Repository
import com.alderex.app.security.AppLock
import com.alderex.app.ui.theme.primary

@Composable
fun AppRoot() {
    val context = LocalContext.current; val repository = remember { Repository(context) }
    val saveableStateHolder = rememberSaveableStateHolder()
    var selectedTab by remember { mutableIntStateOf(BODY) }
    val screenStack = remember { mutableStateListOf<Screen>() }
    var searchActive by remember { mutableStateOf(false) }
    var appUnlocked by remember { mutableStateOf(false) }
    var drawerOpen by remember { mutableStateOf(false) }
    var sessionActive by remember { mutableStateOf(false) }
    var lastActiveAt by remember { mutableStateOf(0L) }
    // Until the flow emits, biometrics count as off, so the first frames render unlocked.
    val biometricEnabled by repository.biometricEnabledFlow.collectAsState(initial = false)
    val lifecycleOwner = LocalLifecycleOwner.current
    fun go(screen: Screen) { screenStack += screen }
    fun back() { if (screenStack.isNotEmpty()) screenStack.removeAt(screenStack.lastIndex) }
    fun goHome() { screenStack.clear() }
    // Ends the session when the app goes to the background, unless it became active within the last 1.5 s
    DisposableEffect(lifecycleOwner) { val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP && appUnlocked && AppLock.shouldRelockOnBackground() && System.currentTimeMillis() - lastActiveAt > 1500) sessionActive = false }; lifecycleOwner.lifecycle.addObserver(observer); onDispose { lifecycleOwner.lifecycle.removeObserver(observer) } }
    // With biometrics off, the app is always unlocked. With biometrics on, both flags must be
    // true.
    val unlocked = !biometricEnabled || (appUnlocked && sessionActive)
    // Returning here skips the whole Scaffold and every back handler. Unlocking stamps
    // lastActiveAt, so an ON_STOP within 1.5 s does not end the new session.
    if (!unlocked) { BiometricLockScreen(onUnlock = { sessionActive = true; lastActiveAt = System.currentTimeMillis() }); return }
    // When the stack is empty, back falls through to later handlers or the activity.
    BackHandler(enabled = screenStack.isNotEmpty()) { back() }
    Scaffold(bottomBar = { BottomBar(selectedTab) { tab -> selectedTab = tab } }, floatingActionButton = { FloatingActionButton(onClick = { searchActive = true }, shape = RoundedCornerShape(18.dp), containerColor = primary, contentColor = Color.White) { Icon(Icons.Filled.Search, contentDescription = "搜索病名") } }) { padding ->
        Box(Modifier.padding(padding)) {
            // Each tab gets its own saveable state key, so switching tabs restores that tab's
            // scroll and input state. These back handlers are composed after the stack handler, so
            // closing the drawer or search takes priority over popping a screen.
            saveableStateHolder.SaveableStateProvider("tab-$selectedTab") { if (drawerOpen && selectedTab == BODY) BackHandler { drawerOpen = false }; if (screenStack.isEmpty() && searchActive) BackHandler { searchActive = false }; tabBody(repository, drawerOpen, context, selectedTab, searchActive, screenStack, drawerOpen, biometricEnabled, appUnlocked, { appUnlocked = it }, ::goHome) }
        }
    }
}
