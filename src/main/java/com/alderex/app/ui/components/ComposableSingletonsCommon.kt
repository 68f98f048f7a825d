package com.alderex.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.alderex.app.i18n.L10n

// Shared composable lambdas for the components in Common.kt
internal object `ComposableSingletons$CommonKt` {
    /**
     * Kept in an object so every use shares one lambda. L10n.t runs each time the icon is
     * composed.
     */
    internal val `lambda$1306308715`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = L10n.t("返回"),
            )
        }
}
