/*
 * Holds one illness episode from onset to an optional recovery; its status is derived from the
 * recovery date rather than stored.
 */
package com.alderex.app.data

/** 一段疾病历程（一次起病→康复）。同一疾病可多段。 */
data class DiseaseEpisode(
    val id: Long = 0,
    val memberId: Long = 1,
    val name: String,
    val onsetDate: String,             // 起病/诊断日期 yyyy-MM-dd
    val recoveryDate: String? = null,  // 康复日期，null 或空白=持续中
    val note: String = "",
) {
    /**
     * A blank string counts the same as null, so "" means the episode is still ongoing.
     */
    val ongoing get() = recoveryDate.isNullOrBlank()
    val statusText get() = if (ongoing) "持续治疗中" else "已康复"
}
