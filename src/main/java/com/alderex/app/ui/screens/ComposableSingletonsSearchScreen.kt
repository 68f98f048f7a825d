package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line

/**
 * Holds the search screen's fixed slot contents as shared instances, so their identity stays
 * stable between recompositions.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SearchScreenKt` {

    internal val `lambda$-2043575010`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -2043575010,
            false,
        ) { composer: Composer, changed: Int ->
            if ((changed and 0x3) == 0x2 && composer.skipping) {
                // With the force bit clear and no reported change, the previous output is kept
                // instead of running the body again.
                composer.skipToGroupEnd()
            } else {
                Text(L10n.t("搜指标、疾病、用药、医院…"), color = ink2, fontSize = 13.sp)
            }
        } as Function2<Composer, Int, Unit>

    internal val `lambda$445888991`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            445888991,
            false,
        ) { composer: Composer, changed: Int ->
            if ((changed and 0x3) == 0x2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // Passes a null description because the icon is decorative and the hint text
                // already says what the field is for.
                Icon(Icons.Filled.Search, null, Modifier.size(18.dp), ink2)
            }
        } as Function2<Composer, Int, Unit>

    internal val `lambda$2059336285`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            2059336285,
            false,
        ) { scope: LazyItemScope, composer: Composer, changed: Int ->
            if ((changed and 0x11) == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                Spacer(Modifier.height(8.dp))
                // The divider gets 8 dp above and 4 dp below, so 12 dp of space plus the line
                // itself.
                HorizontalDivider(color = line)
                Spacer(Modifier.height(4.dp))
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>
}
