/*
 * Defines the five top-level record categories, an icon and subtitle for each, and the sub-tags
 * under each, plus helpers that map sub-tags and older category names onto the current top level.
 */
package com.alderex.app.data

/** 记录分类：一级分类与子标签。 */
object Categories {
    const val VITALS = "生命体征"
    const val LAB = "检验"
    const val IMAGING = "影像检查"
    const val TREATMENT = "诊断治疗"
    const val OTHER = "其他"

    val main = listOf(VITALS, LAB, IMAGING, TREATMENT, OTHER)

    /** 1 级 → (图标, 副标题)。 */
    val meta = mapOf(
        VITALS to ("🩺" to "体温 · 血压 · 血糖 · 体重"),
        LAB to ("🧪" to "血 · 尿 · 生化 · 肝肾"),
        IMAGING to ("🩻" to "CT · B超 · MR · X光 · 心电图"),
        TREATMENT to ("📋" to "门诊 · 住院 · 复诊 · 手术"),
        OTHER to ("📎" to "自由记录"),
    )

    /** 1 级 → 子标签列表。 */
    val subs = mapOf(
        VITALS to listOf("体温", "血压", "血糖", "体重", "心率", "其他"),
        LAB to listOf("血常规", "尿常规", "生化", "肝功能", "肾功能", "血脂", "其他"),
        IMAGING to listOf("CT", "B超", "MR", "X光", "心电图", "其他"),
        TREATMENT to listOf("门诊", "住院", "复诊", "手术", "其他"),
        OTHER to listOf("其他"),
    )

    /**
     * Searches the sub-tag lists in declaration order, so a tag found in several lists, such as
     * "其他", resolves to VITALS; a tag found in no list falls back to OTHER.
     */
    fun mainOf(sub: String): String = subs.entries.firstOrNull { sub in it.value }?.key ?: OTHER

    /** 旧版 1 级值 → 当前的一级分类；无法识别时归为“其他”。*/
    fun normalizeMain(raw: String): String = when (raw) {
        VITALS, "体征" -> VITALS
        LAB, "化验" -> LAB
        // Older short labels for imaging records are folded into IMAGING.
        IMAGING, "影像", "心电" -> IMAGING
        TREATMENT, "诊断", "治疗" -> TREATMENT
        OTHER -> OTHER
        in main -> raw
        else -> OTHER
    }

    /**
     * For example, LAB gives "🧪 检验"; a name with no meta entry is returned unchanged.
     */
    fun titleOf(main: String): String {
        val icon = meta[main]?.first.orEmpty()
        return if (icon.isBlank()) main else "$icon $main"
    }
}
