/*
 * A fixed catalog of structured entry templates, each pairing an id, a display group and a list of
 * fields with a name, unit, optional reference low and high bounds and a sample hint. byId looks a
 * template up by id and falls back to the first entry when nothing matches. emptyValues yields one
 * empty string per field, so a list of entered values stays index-aligned with spec.fields.
 */
package com.alderex.app.data

/**
 * 结构化录入模板。
 * 参考维度：生命体征（血压/体温/体重）·血糖 · 血常规 · 血脂四项 · 肝功能 · 肾功能 · 影像；
 * 字段结构为「指标名 / 单位 / 参考下限 / 参考上限」。
 */
object Templates {

    /**
     * List order matters: byId returns the first element on a miss, and find returns the first
     * match, so a duplicate id would make later entries unreachable. Each shown id is distinct.
     * Weight and both imaging fields pass null for both bounds, so they carry no reference range.
     * Imaging is also the only template with an empty metricName and non-numeric fields. The lipid
     * fields use 0.0 rather than null as their lower bound.
     */
    val all: List<TemplateSpec> = listOf(
        TemplateSpec(
            id = "bp", emoji = "🩸", title = "血压", group = "生命体征", metricName = "血压",
            hint = "收缩压 / 舒张压 / 心率",
            fields = listOf(
                TemplateField("收缩压", "mmHg", 90.0, 139.0, "如 128"),
                TemplateField("舒张压", "mmHg", 60.0, 89.0, "如 82"),
                TemplateField("心率", "次/分", 60.0, 100.0, "如 72"),
            ),
            placeholder = "如：晨起空腹、服药后"
        ),
        TemplateSpec(
            id = "glucose", emoji = "🍬", title = "血糖", group = "检验", metricName = "血糖",
            hint = "空腹血糖 / 餐后 2 小时",
            fields = listOf(
                TemplateField("空腹血糖", "mmol/L", 3.9, 6.1, "如 6.4"),
                TemplateField("餐后2h血糖", "mmol/L", 3.9, 7.8, "如 8.2"),
            ),
            placeholder = "如：早餐后 2 小时"
        ),
        TemplateSpec(
            id = "cbc", emoji = "🧪", title = "血常规", group = "检验", metricName = "血常规",
            hint = "白细胞 / 红细胞 / 血红蛋白 / 血小板",
            fields = listOf(
                TemplateField("白细胞 WBC", "10⁹/L", 3.5, 9.5),
                TemplateField("红细胞 RBC", "10¹²/L", 4.3, 5.8),
                TemplateField("血红蛋白 HGB", "g/L", 130.0, 175.0),
                TemplateField("血小板 PLT", "10⁹/L", 125.0, 350.0),
                TemplateField("红细胞压积 HCT", "%", 40.0, 50.0),
            ),
        ),
        TemplateSpec(
            id = "lipid", emoji = "🥑", title = "血脂四项", group = "检验", metricName = "血脂",
            hint = "总胆固醇 / 甘油三酯 / LDL / HDL",
            fields = listOf(
                TemplateField("总胆固醇 TC", "mmol/L", 0.0, 5.2),
                TemplateField("甘油三酯 TG", "mmol/L", 0.0, 1.7),
                TemplateField("低密度脂蛋白 LDL-C", "mmol/L", 0.0, 3.4),
                TemplateField("高密度脂蛋白 HDL-C", "mmol/L", 1.0, 1.6),
            ),
        ),
        TemplateSpec(
            id = "liver", emoji = "🫀", title = "肝功能", group = "检验", metricName = "肝功能",
            hint = "ALT / AST / 胆红素 / 白蛋白",
            fields = listOf(
                TemplateField("谷丙转氨酶 ALT", "U/L", 9.0, 50.0),
                TemplateField("谷草转氨酶 AST", "U/L", 15.0, 40.0),
                TemplateField("总胆红素 TBIL", "μmol/L", 5.0, 21.0),
                TemplateField("白蛋白 ALB", "g/L", 40.0, 55.0),
            ),
        ),
        TemplateSpec(
            id = "kidney", emoji = "💧", title = "肾功能", group = "检验", metricName = "肾功能",
            hint = "肌酐 / 尿素氮 / 尿酸",
            fields = listOf(
                TemplateField("肌酐 Cr", "μmol/L", 57.0, 97.0),
                TemplateField("尿素氮 BUN", "mmol/L", 3.1, 8.0),
                TemplateField("尿酸 UA", "μmol/L", 150.0, 430.0),
            ),
        ),
        TemplateSpec(
            id = "temp", emoji = "🌡", title = "体温", group = "生命体征", metricName = "体温",
            hint = "单次体温测量",
            fields = listOf(TemplateField("体温", "℃", 36.0, 37.2, "如 36.8")),
            placeholder = "如：晨起、腋下"
        ),
        TemplateSpec(
            id = "weight", emoji = "⚖", title = "体重", group = "生命体征", metricName = "体重",
            hint = "体重记录（无参考区间）",
            fields = listOf(TemplateField("体重", "kg", null, null, "如 75.0")),
        ),
        TemplateSpec(
            id = "imaging", emoji = "🩻", title = "影像检查", group = "影像检查", metricName = "",
            hint = "CT / B超 / MR / X光 / 心电图 结论",
            fields = listOf(
                TemplateField("检查部位", "", null, null, "如：胸部 CT", isNumeric = false),
                TemplateField("影像结论", "", null, null, "如：双肺纹理清晰，未见明显异常", isNumeric = false),
            ),
            placeholder = "如：市人民医院 放射科"
        ),
    )

    /**
     * An unknown id such as "xyz" returns the "bp" blood-pressure spec instead of failing. first()
     * only throws on an empty list, and the list above is non-empty.
     */
    fun byId(id: String): TemplateSpec = all.find { it.id == id } ?: all.first()

    /** 该模板的初始字段值（全部为空串，等用户输入）。 */
    fun emptyValues(spec: TemplateSpec): List<String> = spec.fields.map { "" }
}
