package com.alderex.app.data

/** 过敏史。 */
data class AllergyItem(
    val id: Long = 0,
    val name: String = "",         // 过敏原：青霉素、花生…
    val reaction: String = "",     // 反应：皮疹、呼吸困难（可空）
    val note: String = "",
) {
    /** 内容是否相同（忽略 id）。 */
    fun sameContent(other: AllergyItem): Boolean =
        name == other.name && reaction == other.reaction && note == other.note
}
