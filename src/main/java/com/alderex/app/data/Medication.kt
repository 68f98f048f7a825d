/*
 * Holds one member's medication entry, optionally linked to a disease by id and name.
 */
package com.alderex.app.data

data class Medication(
    val id: Long = 0,
    val memberId: Long = 1,
    val name: String,
    val dosage: String,
    val frequency: String,
    val startDate: String,
    val endDate: String? = null,
    val diseaseId: Long? = null,
    val diseaseName: String = "",
    val imagePath: String = ""
) {
    // 没有结束日期即视为仍在服用
    val ongoing: Boolean get() = endDate.isNullOrBlank()
    /**
     * Any non-blank end date, even a future one, gives the ended label.
     */
    val statusText: String get() = if (ongoing) "服用中" else "已结束"
}
