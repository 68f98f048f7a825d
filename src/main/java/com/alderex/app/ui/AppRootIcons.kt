/*
 * Holds one reusable composable lambda that draws the filled Add icon with a localized content
 * description.
 */
package com.alderex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.alderex.app.i18n.L10n

object AppRootIcons {
    internal val addIcon: @Composable () -> Unit = @Composable {
        // The second argument is the content description, so screen readers announce the localized
        // label.
        Icon(Icons.Filled.Add, L10n.t("新增"))
    }
}
