/*
 * Holds the three accepted source labels; normalize maps any unlisted string to SELF.
 */
package com.alderex.app.data

/**
 * 记录来源：谁记录的这份数据。共三档——医院、机构、自测。
 */
object RecordSource {
    const val HOSPITAL = "医院"
    const val ORGANIZATION = "机构"
    const val SELF = "自测"

    val all = listOf(HOSPITAL, ORGANIZATION, SELF)

    /** 已知来源原样返回，未知值兜底为「自测」。 */
    fun normalize(raw: String): String = when {
        // Exact string match; any other spelling falls through to SELF.
        raw in all -> raw
        else -> SELF
    }

    /** 是否为支持的来源之一。 */
    fun isStored(raw: String): Boolean = raw in all
}
