package com.alderex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

// 在協程中執行返回上一層（操作 backStack 頁面堆疊）
suspend fun appRootBack24(backStack: SnapshotStateList<Screen>) {
    // Adds nothing itself; any stack change happens inside appRootBack.
    appRootBack(backStack)
}
