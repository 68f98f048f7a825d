/*
 * Provides a lazy-list header made of a bold title line over a smaller legend line, both looked up
 * through L10n.t and colored with theme inks.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2

/**
 * The LazyItemScope receiver lets this value be passed straight in as a list item's content.
 */
internal val trendListHeader: @Composable LazyItemScope.() -> Unit = {
    Text(L10n.t("最近 50 条数据"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Text(L10n.t("浅红底 = 该次测量有指标超出参考区间"), color = ink2, fontSize = 11.sp)
}
