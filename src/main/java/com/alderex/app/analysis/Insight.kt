package com.alderex.app.analysis

/** 一条洞察 */
data class Insight(val severity: Severity, val tag: String, val title: String, val detail: String)
