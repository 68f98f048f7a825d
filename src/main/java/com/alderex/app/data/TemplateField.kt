package com.alderex.app.data

/**
 * 报告模板里的一个指标。low/high 是参考范围上下限。
 * numeric=false 表示文字字段。
 */
data class TemplateField(
    val label: String,
    val unit: String,
    val low: Double? = null,
    val high: Double? = null,
    val placeholder: String = "",
    val isNumeric: Boolean = true
)
