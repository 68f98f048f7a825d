package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n

/**
 * Holds icon and hint content for the attachment viewer, each built once and shared.
 */
object `ComposableSingletons$AttachmentViewerKt` {
    /**
     * White tint suits a dark bar; the description gives screen readers a localized label.
     */
    internal val `lambda$826401369`: @Composable () -> Unit = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = L10n.t("返回"),
                    tint = Color.White,
                )
        }

    internal val `lambda$1983717418`: @Composable () -> Unit = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                    contentDescription = L10n.t("用其他应用打开"),
                    tint = Color.White,
                )
        }

    /**
     * Hint row at half-opacity white so it stays secondary to the page content.
     */
    internal val `lambda$_701006955`: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = L10n.t("双指捏合或双击可缩放页面；右上角「用其他应用打开」可全屏批注、搜索。"),
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(12.dp).fillMaxWidth(),
                )
        }
}
