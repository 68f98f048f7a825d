package com.alderex.app.analysis

/** 一个覆盖项：名称、是否已覆盖、说明 */
data class CoverageItem(val name: String, val covered: Boolean, val label: String)
