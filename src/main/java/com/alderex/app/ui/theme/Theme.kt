/*
 * Declares the app palette as top-level Color constants and maps some of them onto a Material 3
 * light scheme, which AldeRexTheme applies to the content it wraps.
 */
package com.alderex.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary and Teal become the primary and secondary scheme colours, and PrimaryDark becomes
 * onPrimaryContainer.
 */
val Primary = Color(0xFF1A8CFF)
val PrimaryDark = Color(0xFF0B6FD6)
val Teal = Color(0xFF14B8A6)

/**
 * Each status colour has a Soft counterpart; of these six, only Bad reaches LightColors, as error.
 */
val Ok = Color(0xFF22C55E)
val OkSoft = Color(0xFFE7F8EE)
val Warn = Color(0xFFF59E0B)
val WarnSoft = Color(0xFFFEF3E2)
val Bad = Color(0xFFEF4444)
val BadSoft = Color(0xFFFDECEC)

/**
 * SoftBlue and SoftTeal become the container colours, and Line becomes both outline slots.
 */
val Bg = Color(0xFFF4F7FB)
val Ink = Color(0xFF1F2A37)
val Ink2 = Color(0xFF5B6B7B)
val Line = Color(0xFFE6ECF3)
val CardBg = Color(0xFFFFFFFF)
val SoftBlue = Color(0xFFEAF3FF)
val SoftTeal = Color(0xFFEAFBF6)

/**
 * Slots not set here keep lightColorScheme defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = SoftBlue,
    onPrimaryContainer = PrimaryDark,
    secondary = Teal,
    onSecondary = Color.White,
    secondaryContainer = SoftTeal,
    onSecondaryContainer = Color(0xFF0B5F57),
    background = Bg,
    onBackground = Ink,
    surface = CardBg,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF2F7FC),
    onSurfaceVariant = Ink2,
    error = Bad,
    onError = Color.White,
    outline = Line,
    outlineVariant = Line
)

@Composable
fun AldeRexTheme(content: @Composable () -> Unit) {
    // No dark scheme exists, so every caller gets LightColors with default Typography.
    MaterialTheme(
        colorScheme = LightColors,
        typography = Typography(),
        content = content
    )
}
