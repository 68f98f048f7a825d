package com.alderex.app.ui.screens

import androidx.compose.ui.graphics.Color

/** A plotted line: label, colour, reference range and its points. */
internal data class TrendLine(
    val label: String,
    val color: Color,
    val refLow: Double?,
    val refHigh: Double?,
    val points: List<Triple<Long, Double, String>>,
)
