package com.alderex.app.ui.screens

import androidx.compose.ui.graphics.Color

/** Which metrics to chart together: name matcher + display label + colour (+ optional ref range). */
internal data class SeriesSpec(
    val label: String,
    val match: (String) -> Boolean,
    val color: Color,
    val refLow: Double? = null,
    val refHigh: Double? = null,
)
