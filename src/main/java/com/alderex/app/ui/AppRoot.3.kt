package com.alderex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.Repository
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue

/**
 * All five wrappers delegate to navigateBack with no difference in behaviour.
 */
internal fun backAction1(stack: SnapshotStateList<Screen>) = navigateBack(stack)
internal fun backAction2(stack: SnapshotStateList<Screen>) = navigateBack(stack)
internal fun backAction3(stack: SnapshotStateList<Screen>) = navigateBack(stack)
internal fun backAction4(stack: SnapshotStateList<Screen>) = navigateBack(stack)
internal fun backAction5(stack: SnapshotStateList<Screen>) = navigateBack(stack)
private fun closeSheet(showAddSheet: MutableState<Boolean>) = setSheetOpen(showAddSheet, false)

@Composable
private fun ColumnScope.modalSheetContent(repository: Repository, context: Context, showAddSheet: MutableState<Boolean>, stack: SnapshotStateList<Screen>) {
    // The sheet is closed before the limit check or any navigation, so it closes even when an
    // import is refused.
    AddSheetContent(
        { closeSheet(showAddSheet) },
        { action ->
            closeSheet(showAddSheet)
            // Document imports are limited per member
            if (action == "相册" || action == "拍照" || action == "PDF") {
                // Only the three import actions are gated. A refused import shows a toast and
                // returns before navigating, and the sheet is already closed by then.
                if (!repository.canImportDocument()) {
                    Toast.makeText(context, L10n.t("每位成员最多可导入 20 份图片 / PDF 检查报告"), Toast.LENGTH_LONG).show()
                    return@AddSheetContent
                }
            }
            // The import action string is carried into Screen.Import. Any unrecognised action
            // falls back to the templates screen.
            when (action) { "相册","拍照","PDF" -> navigateTo(stack, Screen.Import(action)); "文字" -> navigateTo(stack, Screen.Text); "模板" -> navigateTo(stack, Screen.Templates); "语音" -> navigateTo(stack, Screen.Voice); "用药" -> navigateTo(stack, Screen.Medication); "疾病" -> navigateTo(stack, Screen.Disease); else -> navigateTo(stack, Screen.Templates) }
        }
    )
}

@Composable
private fun BottomBar(tab: Int, onTab: (Int) -> Unit) {
    // Each label is an L10n key used for both the text and the content description. The third
    // value is the tab index passed to onTab and compared with tab.
    val items = listOf(Triple("首页", Icons.Filled.Home, 0), Triple("分类", Icons.Filled.GridView, 1), Triple("分析", Icons.Filled.Insights, 2), Triple("我的", Icons.Filled.Person, 3))
    NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
        items.forEach { (label, icon, index) ->
            NavigationBarItem(
                selected = tab == index,
                onClick = { onTab(index) },
                icon = { Icon(icon, contentDescription = L10n.t(label)) },
                label = { Text(L10n.t(label), fontSize = 11.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = primary,
                    selectedTextColor = primary,
                    indicatorColor = softBlue,
                    unselectedIconColor = ink2,
                    unselectedTextColor = ink2
                )
            )
        }
    }
}
