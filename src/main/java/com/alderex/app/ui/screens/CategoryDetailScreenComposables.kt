/*
 * Holds three reusable composable lambdas for the category detail screen, a chip label, a search
 * hint and a search icon, each looking up its text through L10n.t whenever it composes.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink2

// ── Composable lambdas for the category detail screen ──────────────────────

private val allChipLambda: @Composable () -> Unit = {
    Text(L10n.t("全部"), fontSize = 12.sp)
}

/**
 * Shares ink2 with the icon below, at 13sp against the chip's 12sp.
 */
private val searchHintLambda: @Composable () -> Unit = {
    Text(
        L10n.t("搜索本类记录 / 指标"),
        color = ink2,
        fontSize = 13.sp,
    )
}

/**
 * A null content description leaves this icon unannounced by screen readers.
 */
private val searchIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Search, null,
        modifier = Modifier.size(18.dp), tint = ink2,
    )
}
