package com.alderex.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary

// Shared composable lambdas for the member editor and member rows in MemberUi.kt
internal object `ComposableSingletons$MemberUiKt` {
    /**
     * Save is primary and bold, the one emphasised action beside the muted cancel.
     */
    internal val `lambda$_149565710`: @Composable RowScope.() -> Unit =
        {
            Text(L10n.t("保存"), color = primary, fontWeight = FontWeight.Bold)
        }

    internal val `lambda$_584071308`: @Composable RowScope.() -> Unit =
        {
            Text(L10n.t("取消"), color = ink2)
        }

    /**
     * The field labels take no receiver, so they fit plain composable label slots.
     */
    internal val `lambda$_1098348534`: @Composable () -> Unit =
        {
            Text(L10n.t("称呼 / 姓名"))
        }

    internal val `lambda$994895041`: @Composable () -> Unit =
        {
            Text(L10n.t("出生年份"))
        }

    /**
     * The unit appears only in the label text, so the label must stay in step with the value's
     * unit.
     */
    internal val `lambda$_563045211`: @Composable () -> Unit =
        {
            Text(L10n.t("身高 cm"))
        }

    internal val `lambda$1642729308`: @Composable () -> Unit =
        {
            Text(L10n.t("体重 kg"))
        }

    /**
     * Sized at 16dp to match the delete icon, so the two sit evenly in a row.
     */
    internal val `lambda$_1085076824`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = L10n.t("编辑成员信息"),
                modifier = Modifier.size(16.dp),
                tint = primary,
            )
        }

    /**
     * The bad tint marks delete as destructive, unlike the primary-tinted edit icon.
     */
    internal val `lambda$1160741379`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = L10n.t("删除"),
                modifier = Modifier.size(16.dp),
                tint = bad,
            )
        }
}
