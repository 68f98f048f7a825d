/*
 * Describes one report template: its display text plus the ordered fields to fill.
 */
package com.alderex.app.data

data class TemplateSpec(
    val id: String,
    val emoji: String,
    val title: String,
    val group: String,
    val metricName: String = "",
    val hint: String,
    val fields: List<TemplateField>,
    val placeholder: String = ""
)
