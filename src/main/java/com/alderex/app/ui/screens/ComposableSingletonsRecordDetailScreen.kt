package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary

/**
 * Each entry is built once and reused, so callers get the same lambda instance on every
 * recomposition and can skip when comparing it.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$RecordDetailScreenKt` {

    /**
     * The integer key must stay unique and unchanged so composition can match this group across
     * recompositions. The false flag turns off change tracking, since the body reads no state.
     */
    internal val `lambda$-289636453`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -289636453,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            if ((changed and 0x11) == 0x10 && composer.skipping) {
                // Skips only when the force bit 0x1 is clear, the caller reports no change, and
                // the composer allows skipping.
                composer.skipToGroupEnd()
            } else {
                val text = L10n.t("取消")
                Text(text, color = ink2)
            }
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$365832922`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            365832922,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            if ((changed and 0x11) == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // No description here because the Text beside the icon already labels it.
                Icon(Icons.Filled.Add, null, Modifier.size(16.dp), primary)
                Text(L10n.t("添加"), color = primary, fontSize = 12.sp)
            }
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-1741296328`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1741296328,
            false,
        ) { composer: Composer, changed: Int ->
            if ((changed and 0x3) == 0x2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // This icon stands alone, so unlike the Add icon it carries a description for
                // accessibility services.
                Icon(Icons.Filled.Delete, L10n.t("删除指标"), Modifier.size(17.dp), bad)
            }
        } as Function2<Composer, Int, Unit>

    internal val `lambda$1276663562`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1276663562,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            if ((changed and 0x11) == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                Text(L10n.t("保存修改"), fontWeight = FontWeight.Bold)
            }
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-1267321599`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1267321599,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            if ((changed and 0x11) == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                Text(L10n.t("删除此记录"), fontWeight = FontWeight.Bold)
            }
        } as Function3<RowScope, Composer, Int, Unit>
}
