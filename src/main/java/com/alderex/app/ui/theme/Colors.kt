package com.alderex.app.ui.theme

// Lower-case names the screens import, on the colours of Theme.kt (a file of
// their own: Primary and primary would clash as getPrimary() in one class).
val primary = Primary
val primaryDark = PrimaryDark
val teal = Teal
val ok = Ok
val okSoft = OkSoft
val warn = Warn
val bad = Bad
val badSoft = BadSoft
val bg = Bg
val ink = Ink
val ink2 = Ink2
val line = Line
val softBlue = SoftBlue
val softTeal = SoftTeal
val ink3 = Ink2
val accent = Primary
val danger = Bad
val primary2 = PrimaryDark
val Brand = Primary
val TextSecondary = Ink2
