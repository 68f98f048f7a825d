package com.alderex.app.ui.screens

import androidx.compose.ui.graphics.Color

/** Resolved series: the actual metric name + colour + reference range. */
internal data class SeriesView(
    val name: String,
    val color: Color,
    val refLow: Double?,
    val refHigh: Double?,
)
