package com.alderex.app.ui.screens

/** One metric row: name, value, unit and reference range. */
internal data class MetricDraft(
    val name: String,
    val value: String,
    val unit: String,
    val low: Double?,
    val high: Double?,
)
