/*
 * Bundles a parsed report's title, hospital, metrics, raw text and optional text sections, with
 * hasResult derived from metrics and rawText.
 */
package com.alderex.app.text

data class ParsedReport(
    val title: String,
    val hospital: String,
    val metrics: List<ParsedMetric>,
    val rawText: String,
    val findings: String = "",
    val conclusion: String = "",
    val kind: String = "",
    val testTime: String = "",
) {
    /** true：已解析出指标，或原始正文非空白；否则为 false */
    val hasResult: Boolean
        get() = metrics.isNotEmpty() || rawText.isNotBlank()
}
