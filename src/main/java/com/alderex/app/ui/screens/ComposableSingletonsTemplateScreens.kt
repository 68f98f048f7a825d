package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink2

/**
 * Keeping each template-screen lambda in one object means item and button slots compare equal
 * between recompositions.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$TemplateScreensKt` {

    internal val `lambda$461158834`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            461158834,
            false,
        ) { scope: LazyItemScope, composer: Composer, changed: Int ->
            if ((changed and 0x11) == 0x10 && composer.skipping) {
                // Same skip rule as the other slots: the 0x11 bits must read exactly 0x10, and the
                // composer must be skipping.
                composer.skipToGroupEnd()
            } else {
                Text(
                    L10n.t("选一个模板，字段与参考区间已预设，少打字、少出错。"),
                    color = ink2,
                    fontSize = 12.sp,
                )
                // Leaves a 12 dp gap below the hint text, inside the same list item.
                Spacer(Modifier.height(12.dp))
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$1505504992`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1505504992,
            false,
        ) { scope: LazyItemScope, composer: Composer, changed: Int ->
            if ((changed and 0x11) == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // This item holds only a spacer, so it adds 6 dp of vertical gap and draws
                // nothing.
                Spacer(Modifier.height(6.dp))
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$1390506952`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1390506952,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            if ((changed and 0x11) == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                Text(L10n.t("保存记录"), fontWeight = FontWeight.Bold)
            }
        } as Function3<RowScope, Composer, Int, Unit>
}
