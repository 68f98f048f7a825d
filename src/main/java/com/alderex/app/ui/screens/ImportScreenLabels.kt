package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.primary

/**
 * Shared, state-free button and icon contents used by the import screens.
 */
object ImportScreenLabels {
    /**
     * Text button content: open the source image with another app.
     */
    internal val openWithOtherAppLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = L10n.t("用其他应用打开源图片"),
            color = primary,
            fontSize = 12.sp
        )
    }

    /**
     * Text button content: add an entry manually.
     */
    internal val addEntryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = L10n.t("手动添加一项"),
            color = primary,
            fontSize = 12.sp
        )
    }

    /**
     * Outlined button content: re-run recognition with contrast enhancement.
     */
    internal val enhancedRecognitionLabel: @Composable RowScope.() -> Unit = {
        Text(text = L10n.t("增强重识别（对比度增强）"), fontWeight = FontWeight.Bold)
    }

    /**
     * Button content: confirm archiving.
     */
    internal val confirmArchiveLabel: @Composable RowScope.() -> Unit = {
        Text(text = L10n.t("确认归档"), fontWeight = FontWeight.Bold)
    }

    /**
     * Small delete icon used to remove an entry.
     */
    internal val removeEntryIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Delete, contentDescription = L10n.t("移除"), modifier =
            Modifier.size(16.dp), tint = bad)
    }
}
