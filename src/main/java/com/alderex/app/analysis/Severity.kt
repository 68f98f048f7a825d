package com.alderex.app.analysis

/**
 * Declaration order sets ordinal and compareTo order: INFO lowest, WARNING highest.
 */
enum class Severity { INFO, ATTENTION, WARNING }  // 信息 / 建议关注 / 需留意
