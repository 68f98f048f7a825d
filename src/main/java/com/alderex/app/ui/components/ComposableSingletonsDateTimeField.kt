package com.alderex.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary

// Shared composable lambdas for the date/time picker dialog in DateTimeField.kt
internal object `ComposableSingletons$DateTimeFieldKt` {
    /**
     * The RowScope receiver limits this to row slots. Cancel uses the muted ink2 colour.
     */
    internal val `lambda$294946301`: @Composable RowScope.() -> Unit =
        {
            Text(L10n.t("取消"), color = ink2)
        }

    /**
     * Confirm is primary and bold so it stands apart from the muted cancel and date-only actions.
     */
    internal val `lambda$533369214`: @Composable RowScope.() -> Unit =
        {
            Text(L10n.t("确定"), color = primary, fontWeight = FontWeight.Bold)
        }

    /**
     * This is a third action beside cancel and confirm, styled muted like cancel.
     */
    internal val `lambda$_969729092`: @Composable RowScope.() -> Unit =
        {
            Text(L10n.t("仅日期"), color = ink2)
        }

    /**
     * There is no RowScope receiver, so this title label can go in a slot that takes a plain
     * composable.
     */
    internal val `lambda$_32696105`: @Composable () -> Unit =
        {
            Text(L10n.t("选择时间"), fontWeight = FontWeight.Bold)
        }
}
