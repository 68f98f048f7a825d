/*
 * Immutable value grouping an indicator's key, display text, unit, emoji and series specs.
 */
package com.alderex.app.ui.screens

internal data class CoreIndicator(
    val key: String,
    val label: String,
    val unit: String,
    val emoji: String,
    val series: List<SeriesSpec>,
)
