package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2

// ── LazyList item ──────────────────────────────────────────────────────────

internal val categoryHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(L10n.t("🗂 分类"), color = ink, fontSize = 20.sp,
        fontWeight = FontWeight.Bold)
    Text(
        L10n.t("大类归档 · 小类细分，快速定位"),
        color = ink2, fontSize = 12.sp,
    )
    Spacer(Modifier.height(14.dp))
}
