package com.alderex.app.data

/**
 * 手术经历：以“单条手术”为一条记录，自由填写，不强制结构化。
 */
data class SurgeryItem(
    val id: Long = 0,
    val name: String = "",     // 手术名称，如「阑尾切除术」
    val date: String = "",     // 手术日期（可不填）
    val note: String = ""      // 自由填写的手术情况说明（可不填）
) {
    /** 忽略主键，只比较内容，用来判断某条手术有没有被修改。 */
    fun sameContent(other: SurgeryItem): Boolean =
        name == other.name && date == other.date && note == other.note
}
