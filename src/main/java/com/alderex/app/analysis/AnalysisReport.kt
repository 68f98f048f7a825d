/*
 * Holds one analysis result for the UI; both counts are recomputed from insights on every read,
 * and INFO insights fall in neither count.
 */
package com.alderex.app.analysis

/** 一次分析的完整结果，供 UI 渲染。 */
data class AnalysisReport(
    val headline: String,
    val summary: String,
    val insights: List<Insight>,
    val suggestions: List<String>,
    val coverage: List<CoverageItem>,
    val dataFreshness: String,      // 数据新鲜度概览
    val hasData: Boolean,
) {
    val warningCount get() = insights.count { it.severity == Severity.WARNING }
    val attentionCount get() = insights.count { it.severity == Severity.ATTENTION }
}
