/*
 * Runs a rule-based health analysis over an AppState and packages the result as an AnalysisReport.
 * analyze returns a placeholder report when records, metrics, diseases and medications are all
 * empty. Otherwise it calls a fixed sequence of private analyzers, each appending to two shared
 * mutable lists: graded Insight objects and suggestion strings. It then derives the headline from
 * the severity counts and writes a count-based summary, coverage items and freshness text. Most
 * analyzers read values through seriesOf and latestValue, which join metrics to records by
 * recordId and order them by the recordedAt string. Day counts come from a shared date parser, and
 * visible text passes through L10n.t.
 */
package com.alderex.app.analysis

import com.alderex.app.data.AppState
import com.alderex.app.data.Categories
import com.alderex.app.i18n.L10n
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

/**
 * 本机健康分析引擎：对全部档案做规则化分析，输出分级洞察 + 行动建议。
 */
object HealthAnalyzer {

    /**
     * Parses only the date part, so daysSince feeds it the text before the first space; day counts
     * are measured from local midnight of that date.
     */
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /**
     * Builds one report per call, using local lists; the only object-level state is dayFmt. The
     * order of the analyzer calls decides the order of suggestions, because distinct keeps each
     * first occurrence. It also decides the order of same-severity insights.
     */
    fun analyze(state: AppState): AnalysisReport {
        val insights = mutableListOf<Insight>()
        val suggestions = mutableListOf<String>()

        // Only these four lists are checked, so a state holding metrics but no records still goes
        // through the full analysis.
        if (state.records.isEmpty() && state.metrics.isEmpty() &&
            state.diseases.isEmpty() && state.medications.isEmpty()
        ) {
            // coverageOf still runs here; with no records or metrics every CoverageItem comes out
            // uncovered. hasData = false separates this case from a real analysis.
            return AnalysisReport(
                headline = L10n.t("还没有健康数据"),
                summary = L10n.t("添加第一条记录后，这里会自动生成本机分析结论。"),
                insights = emptyList(),
                suggestions = listOf(L10n.t("先记一次血压或体重，1 分钟就能建立基线")),
                coverage = coverageOf(state),
                dataFreshness = L10n.t("暂无数据"),
                hasData = false
            )
        }

        // Each analyzer returns early or adds nothing when its inputs are absent, so any subset of
        // them may contribute insights and suggestions.
        analyzeBloodPressure(state, insights, suggestions)
        analyzeGlucose(state, insights, suggestions)
        analyzeLipid(state, insights, suggestions)
        analyzeLiver(state, insights, suggestions)
        analyzeKidney(state, insights, suggestions)
        analyzeBloodRoutine(state, insights, suggestions)
        analyzeVitals(state, insights, suggestions)
        analyzeWeight(state, insights, suggestions)
        analyzeClustering(state, insights, suggestions)
        analyzeMedicationDisease(state, insights, suggestions)
        analyzeFreshness(state, insights, suggestions)

        // The generic advice is added only when no analyzer produced a suggestion. INFO insights
        // never add suggestions. Some ATTENTION ones also add none, such as low pulse pressure or
        // a slow heart rate, so a report can hold attention items and still fall back to these
        // three lines.
        if (suggestions.isEmpty()) {
            suggestions.addAll(
                listOf(
                    L10n.t("保持规律作息与适量运动，每周至少 150 分钟中等强度活动"),
                    L10n.t("监测以固定时间、固定条件为准（晨起空腹、同一设备），数据才有可比性"),
                    L10n.t("按医嘱服药，切勿自行停药或调整剂量")
                )
            )
        }

        // 摘要
        val abnormalCount = state.metrics.count { it.flag != "正常" }
        // Metrics not flagged "正常" count toward the summary's abnormal number. The headline,
        // though, depends only on insight severities.
        val warningCount = insights.count { it.severity == Severity.WARNING }
        val attentionCount = insights.count { it.severity == Severity.ATTENTION }
        // The first matching branch wins. With 1 WARNING and 2 ATTENTION insights the headline
        // shows the warning count, and the ATTENTION count is not mentioned.
        val headline = when {
            warningCount > 0 -> L10n.t("有 $warningCount 项指标建议尽快就诊核实")
            attentionCount > 0 -> L10n.t("整体平稳，有 $attentionCount 项需要留意")
            else -> L10n.t("各项指标在参考范围内，继续保持")
        }
        // Counts come straight from the state. Diseases and medications are counted only when
        // ongoing is true.
        val summary = buildString {
            append(
                L10n.t("已分析 ${state.metrics.size} 项指标（$abnormalCount 项超出参考区间），")
            )
            append(L10n.t("${state.records.size} 条记录，"))
            append(L10n.t("${state.diseases.count { it.ongoing }} 个疾病在治、"))
            append(L10n.t("${state.medications.count { it.ongoing }} 种药物在服。"))
            if (state.records.isNotEmpty()) {
                // The first record is treated as the most recent. analyzeFreshness and
                // freshnessText use the same rule, while the metric-based analyzers sort by
                // recordedAt instead.
                val latest = state.records.first()
                append(L10n.t(" 最近一次记录：${latest.recordedAt}。"))
            }
        }
        // sortedBy orders by the Severity enum's declared order and is stable. reversed()
        // therefore also reverses insertion order within one severity, so among equal severities
        // the analyzer called last appears first.
        return AnalysisReport(
            headline = headline,
            summary = summary,
            insights = insights.sortedBy { it.severity }.reversed(),
            suggestions = suggestions.distinct(),
            coverage = coverageOf(state),
            dataFreshness = freshnessText(state),
            hasData = true
        )
    }

    // ---------- 血压 ----------

    private data class BpReading(val sys: Int, val dia: Int, val at: String)

    /**
     * Grades on the average of the last up-to-three readings. It also flags a narrow average pulse
     * pressure and a large jump between the two most recent readings. Each grade branch adds
     * exactly one insight.
     */
    private fun analyzeBloodPressure(
        state: AppState, insights: MutableList<Insight>, suggestions: MutableList<String>
    ) {
        /**
         * Readings are in ascending recordedAt order, so takeLast and last() refer to the newest
         * ones.
         */
        val readings = state.bpReadings()
        if (readings.isEmpty()) return

        /**
         * With one or two readings, the average and max cover only those. A single reading of
         * 150/85 gives avg 150/85 and max 150/85.
         */
        val latest3 = readings.takeLast(3)
        val avgSys = latest3.map { it.sys }.average()
        val avgDia = latest3.map { it.dia }.average()
        val maxSys = latest3.maxOf { it.sys }
        val maxDia = latest3.maxOf { it.dia }

        // 分级均按最近几次的平均值判断
        val isGrade3 = avgSys >= 180 || avgDia >= 110
        val isGrade2 = avgSys >= 160 || avgDia >= 100
        val isGrade1 = avgSys >= 140 || avgDia >= 90
        /**
         * The first true grade wins and each grade is met by either value alone. Average 165/95 is
         * grade 2 because systolic ≥160, and 130/102 is also grade 2 because of the diastolic.
         */
        when {
            isGrade3 -> {
                insights.add(
                    Insight(
                        Severity.WARNING, "血压", L10n.t("血压达到 3 级高血压范围"),
                        L10n.t("最近 ${latest3.size} 次平均 ${fmt(avgSys)}/${fmt(avgDia)} mmHg（最高 $maxSys/${maxDia}）。") +
                        L10n.t("已达 3 级范围（≥180/110），请尽快到心内科就诊，不要自行加减降压药。")
                    )
                )
                suggestions.add(L10n.t("血压达到 3 级范围，建议尽快就诊并带上完整用药记录"))
            }
            isGrade2 -> {
                insights.add(
                    Insight(
                        Severity.WARNING, "血压", L10n.t("血压处于 2 级高血压范围"),
                        L10n.t("最近 ${latest3.size} 次平均 ${fmt(avgSys)}/${fmt(avgDia)} mmHg（最高 $maxSys/${maxDia}）。") +
                        L10n.t("已达 2 级范围（≥160/100），建议尽快就诊评估。")
                    )
                )
                suggestions.add(L10n.t("血压处于 2 级范围，建议尽快就诊评估用药方案"))
            }
            isGrade1 -> {
                insights.add(
                    Insight(
                        Severity.ATTENTION, "血压",
                        L10n.t("血压达到 1 级高血压范围"),
                        L10n.t("最近 ${latest3.size} 次平均 ${fmt(avgSys)}/${fmt(avgDia)} mmHg（最高 $maxSys/${maxDia}）。") +
                        L10n.t("已达 1 级范围（≥140/90），建议连续 7 天早晚各测一次后带记录就诊。")
                    )
                )
                suggestions.add(L10n.t("血压偏高，建议固定时间连测 7 天（早晚各一次）后就诊"))
            }
            else -> {
                insights.add(
                    Insight(
                        Severity.INFO, "血压", L10n.t("血压在正常范围"),
                        L10n.t("最近 ${latest3.size} 次平均 ${fmt(avgSys)}/${fmt(avgDia)} mmHg（最高 $maxSys/${maxDia}），保持在正常区间。")
                    )
                )
            }
        }

        // 脉压差：收缩压 - 舒张压，偏小（<30）时提示
        val pulsePressure = avgSys - avgDia
        /**
         * Uses the averaged values from the same three readings. Average 120/95 gives 25 and is
         * flagged. Zero or negative differences fall outside the range and are ignored.
         */
        if (pulsePressure in 1.0..29.9) {
            insights.add(
                Insight(
                    Severity.ATTENTION, "血压", L10n.t("脉压差偏小"),
                    L10n.t("最近平均脉压差 ${fmt(pulsePressure)} mmHg（<30）。") +
                    L10n.t("常见于老年人或服用降压药者，若伴头晕、乏力需向医生说明。")
                )
            )
        }

        // 血压波动大（最近两次差值）
        if (readings.size >= 2) {
            // Compares the two newest readings of the whole series, not their averages. 150/90
            // followed by 128/88 differs by 22 systolic, so it is flagged.
            val last = readings.last()
            val prev = readings[readings.size - 2]
            if (abs(last.sys - prev.sys) >= 20 || abs(last.dia - prev.dia) >= 15) {
                insights.add(
                    Insight(
                        Severity.ATTENTION, "血压", L10n.t("血压波动偏大"),
                        L10n.t("最近两次为 ${prev.sys}/${prev.dia} → ${last.sys}/${last.dia} mmHg，") +
                        L10n.t("波动幅度较大，建议复测并记录测量条件（是否服药、是否活动后）。")
                    )
                )
            }
        }
    }

    /**
     * Pairs systolic and diastolic metrics that share a recordId. A group is dropped when its
     * record is missing from records, or when either value is absent or non-numeric. Values are
     * parsed as Double and truncated, so "135.8" becomes 135. The result is sorted by the
     * recordedAt string, not a parsed time.
     */
    private fun AppState.bpReadings(): List<BpReading> {
        val recById = records.associateBy { it.id }
        val bpMetrics = metrics.filter { it.name == "收缩压" || it.name == "舒张压" }
        return bpMetrics.groupBy { it.recordId }.mapNotNull { (recId, ms) ->
            val rec = recById[recId] ?: return@mapNotNull null
            // If a record holds two systolic metrics, only the first in metrics order is used.
            val sys = ms.firstOrNull { it.name == "收缩压" }?.value?.toDoubleOrNull()?.toInt()
            val dia = ms.firstOrNull { it.name == "舒张压" }?.value?.toDoubleOrNull()?.toInt()
            if (sys != null && dia != null) BpReading(sys, dia, rec.recordedAt) else null
        }.sortedBy { it.at }
    }

    // ---------- 血糖 ----------

    private fun analyzeGlucose(
        state: AppState, insights: MutableList<Insight>, suggestions: MutableList<String>
    ) {
        // Each value is the numerically parsable reading from the record with the greatest
        // recordedAt, or null when none exists.
        val fasting = state.latestValue("空腹血糖")
        val pp = state.latestValue("餐后2h血糖")

        if (fasting != null) {
            when {
                // Checked from the highest threshold down. 6.5 skips ≥7.0, matches ≥6.1 and is
                // reported as impaired fasting glucose with a suggestion.
                fasting >= 7.0 -> {
                    insights.add(
                        Insight(
                            Severity.WARNING, "血糖",
                            L10n.t("空腹血糖达到糖尿病诊断阈值"),
                            L10n.t("最近一次空腹血糖 ${fmt(fasting)} mmol/L（≥7.0）。") +
                            L10n.t("该值已达糖尿病诊断阈值，需正规医院复查（含糖化血红蛋白）后由医生确诊。")
                        )
                    )
                    suggestions.add(L10n.t("空腹血糖已达诊断阈值，请尽快到医院复查并明确诊断"))
                }
                fasting >= 6.1 -> {
                    insights.add(
                        Insight(
                            Severity.ATTENTION, "血糖",
                            L10n.t("空腹血糖受损（糖尿病前期）"),
                            L10n.t("最近一次空腹血糖 ${fmt(fasting)} mmol/L（参考 3.9–6.1）。") +
                            L10n.t("处于空腹血糖受损区间，通过控制体重、饮食与运动可明显改善。")
                        )
                    )
                    suggestions.add(L10n.t("空腹血糖处于受损区间，建议控制体重、减少精制碳水并增加运动"))
                }
                else -> {
                    insights.add(
                        Insight(
                            Severity.INFO, "血糖", L10n.t("空腹血糖正常"),
                            L10n.t("最近一次空腹血糖 ${fmt(fasting)} mmol/L，在 3.9–6.1 参考范围内。")
                        )
                    )
                }
            }
        }
        if (pp != null) {
            when {
                // The ≥11.1 branch adds only an insight. Values below 7.8 add nothing, not even an
                // INFO line.
                pp >= 11.1 -> insights.add(
                    Insight(
                        Severity.WARNING, "血糖",
                        L10n.t("餐后 2 小时血糖达到糖尿病诊断阈值"),
                        L10n.t("最近一次餐后 2 小时血糖 ${fmt(pp)} mmol/L（≥11.1），已达诊断阈值，建议就医复查。")
                    )
                )
                pp >= 7.8 -> {
                    insights.add(
                        Insight(
                            Severity.ATTENTION, "血糖",
                            L10n.t("餐后 2 小时血糖偏高"),
                            L10n.t("最近一次餐后 2 小时血糖 ${fmt(pp)} mmol/L（参考 <7.8），提示糖耐量下降。")
                        )
                    )
                    suggestions.add(L10n.t("餐后血糖偏高，建议减少高糖高脂饮食并增加餐后散步"))
                }
                else -> Unit
            }
        }

        // 空腹血糖波动大
        val series = state.seriesOf("空腹血糖")
        // Compares only the last two fasting readings in time order. 5.8 followed by 7.5 differs
        // by 1.7 and is flagged.
        if (series.size >= 2) {
            val last = series.last().second
            val prev = series[series.size - 2].second
            if (abs(last - prev) >= 1.5) {
                insights.add(
                    Insight(
                        Severity.ATTENTION, "血糖", L10n.t("空腹血糖波动较大"),
                        L10n.t("最近两次空腹血糖 ${fmt(prev)} → ${fmt(last)} mmol/L，") +
                        L10n.t("波动超过 1.5，可能与饮食、用药或测量条件有关，建议规范复测。")
                    )
                )
            }
        }
    }

    // ---------- 血脂 ----------

    private fun analyzeLipid(
        state: AppState, insights: MutableList<Insight>, suggestions: MutableList<String>
    ) {
        // The coded name is tried first; the plain Chinese name is used only when no value
        // exists under the coded name.
        val tc = state.latestValue("总胆固醇 TC") ?: state.latestValue("总胆固醇")
        val tg = state.latestValue("甘油三酯 TG") ?: state.latestValue("甘油三酯")
        val ldl = state.latestValue("低密度脂蛋白 LDL-C") ?: state.latestValue("低密度脂蛋白")
        val hdl = state.latestValue("高密度脂蛋白 HDL-C") ?: state.latestValue("高密度脂蛋白")

        // Each lipid above or below its cutoff adds one line to the detail text. The lines are
        // joined with "；" into a single insight.
        val abnormal = mutableListOf<String>()
        if (tg != null && tg >= 1.7) abnormal.add(L10n.t("甘油三酯 ${fmt(tg)} mmol/L（参考 <1.7）"))
        if (ldl != null && ldl >= 3.4) abnormal.add(L10n.t("低密度脂蛋白 ${fmt(ldl)} mmol/L（参考 <3.4）"))
        if (tc != null && tc >= 5.2) abnormal.add(L10n.t("总胆固醇 ${fmt(tc)} mmol/L（参考 <5.2）"))
        if (hdl != null && hdl < 1.0) abnormal.add(L10n.t("高密度脂蛋白 ${fmt(hdl)} mmol/L（参考 ≥1.0）"))

        if (abnormal.isEmpty()) {
            // The normal INFO insight appears only if at least one of the four lipid values
            // exists.
            if (tc != null || tg != null || ldl != null || hdl != null) {
                insights.add(
                    Insight(
                        Severity.INFO, "血脂", L10n.t("血脂四项在参考范围内"),
                        L10n.t("最近一次血脂检查未见异常，继续保持清淡饮食与规律运动。")
                    )
                )
            }
            return
        }
        // Severity rises to WARNING on TG ≥5.6, LDL ≥4.9 or TC ≥6.2. Low HDL alone can only give
        // ATTENTION: HDL 0.9 with everything else in range gives "血脂指标偏高".
        val severe = (tg != null && tg >= 5.6) || (ldl != null && ldl >= 4.9) || (tc != null && tc >= 6.2)
        insights.add(
            Insight(
                if (severe) Severity.WARNING else Severity.ATTENTION, "血脂",
                L10n.t(if (severe) "血脂明显异常" else "血脂指标偏高"),
                abnormal.joinToString("；") +
                L10n.t("。建议低脂低糖饮食、增加运动，并在 3 个月后复查血脂。")
            )
        )
        suggestions.add(L10n.t("血脂偏高，建议减少油炸与动物内脏，3 个月后复查血脂四项"))
    }

    // ---------- 肝功能 ----------

    private fun analyzeLiver(
        state: AppState, insights: MutableList<Insight>, suggestions: MutableList<String>
    ) {
        val alt = state.latestValue("谷丙转氨酶 ALT")
        val ast = state.latestValue("谷草转氨酶 AST")
        val tbil = state.latestValue("总胆红素 TBIL")

        val mild = mutableListOf<String>()
        val marked = mutableListOf<String>()
        // Each value is tested against a mild and a marked cutoff. The marked cutoff is always the
        // higher one, so any value in marked is also in mild. ALT 120 lands in both lists; AST 45
        // lands only in mild.
        alt?.let {
            if (it > 50) mild.add(L10n.t("谷丙转氨酶 ${fmt(it)} U/L")); if (it > 100) marked.add(L10n.t("谷丙转氨酶 ${fmt(it)} U/L"))
        }
        ast?.let {
            if (it > 40) mild.add(L10n.t("谷草转氨酶 ${fmt(it)} U/L")); if (it > 100) marked.add(L10n.t("谷草转氨酶 ${fmt(it)} U/L"))
        }
        tbil?.let {
            if (it > 21) mild.add(L10n.t("总胆红素 ${fmt(it)} μmol/L")); if (it > 50) marked.add(L10n.t("总胆红素 ${fmt(it)} μmol/L"))
        }
        if (mild.isEmpty()) {
            // Bilirubin alone does not produce the normal INFO insight; ALT or AST must be
            // present.
            if (alt != null || ast != null) {
                insights.add(
                    Insight(
                        Severity.INFO, "肝功能", L10n.t("肝功能指标正常"),
                        L10n.t("最近一次肝功能检查未见异常。")
                    )
                )
            }
            return
        }
        val severe = marked.isNotEmpty()
        insights.add(
            Insight(
                if (severe) Severity.WARNING else Severity.ATTENTION, "肝功能",
                L10n.t(if (severe) "肝酶指标明显升高" else "肝酶指标轻度升高"),
                (if (severe) marked else mild).joinToString("；") +
                L10n.t("。建议近期就诊消化内科复查，并回想近期是否饮酒、服药或熬夜。")
            )
        )
        suggestions.add(L10n.t("肝酶升高，建议近期复查肝功能并回顾近期饮酒与用药情况"))
    }

    // ---------- 肾功能 ----------

    private fun analyzeKidney(
        state: AppState, insights: MutableList<Insight>, suggestions: MutableList<String>
    ) {
        val cr = state.latestValue("肌酐 Cr")
        val bun = state.latestValue("尿素氮 BUN")
        val ua = state.latestValue("尿酸 UA")

        val abnormal = mutableListOf<String>()
        // Only the upper bounds are checked; low creatinine, urea or uric acid values add nothing.
        cr?.let { if (it > 97) abnormal.add(L10n.t("肌酐 ${fmt(it)} μmol/L（参考 57–97）")) }
        bun?.let { if (it > 8) abnormal.add(L10n.t("尿素氮 ${fmt(it)} mmol/L（参考 3.1–8.0）")) }
        ua?.let { if (it > 430) abnormal.add(L10n.t("尿酸 ${fmt(it)} μmol/L（参考 150–430）")) }

        if (abnormal.isEmpty()) {
            // A urea value alone, with no creatinine or uric acid, gives no normal INFO insight.
            if (cr != null || ua != null) {
                insights.add(
                    Insight(
                        Severity.INFO, "肾功能", L10n.t("肾功能指标正常"),
                        L10n.t("最近一次肾功能检查未见异常。")
                    )
                )
            }
            return
        }
        // Severity depends on uric acid alone. Creatinine 150 with normal uric acid stays
        // ATTENTION, while uric acid 500 gives WARNING and the gout-specific suggestion.
        val severe = ua != null && ua >= 480
        insights.add(
            Insight(
                if (severe) Severity.WARNING else Severity.ATTENTION, "肾功能",
                L10n.t(if (severe) "尿酸明显升高，存在痛风风险" else "肾功能指标偏高"),
                abnormal.joinToString("；") + "。" +
                L10n.t(
                    if (severe) "尿酸 ≥480 已进入痛风高发区间，建议就诊评估。"
                    else "建议复查确认并保持足量饮水。"
                )
            )
        )
        suggestions.add(
            if (severe) L10n.t("尿酸明显升高，建议就诊评估并限制高嘌呤饮食（动物内脏、海鲜、浓汤）")
            else L10n.t("肾功能指标偏高，建议保持足量饮水并复查")
        )
    }

    // ---------- 血常规 ----------

    private fun analyzeBloodRoutine(
        state: AppState, insights: MutableList<Insight>, suggestions: MutableList<String>
    ) {
        val wbc = state.latestValue("白细胞 WBC")
        val plt = state.latestValue("血小板 PLT")
        val hgb = state.latestValue("血红蛋白 HGB")
        // Matches any gender text containing "女", which sets the hemoglobin cutoff to 110 instead
        // of 120.
        val isFemale = state.member.gender.contains("女")

        val abnormal = mutableListOf<String>()
        var severeRoutine = false
        // Low hemoglobin alone is enough to make the whole blood-routine insight a WARNING.
        hgb?.let {
            val low = if (isFemale) 110.0 else 120.0
            if (it < low) {
                abnormal.add(L10n.t("血红蛋白 ${fmt(it)} g/L（参考下限 $low）"))
                severeRoutine = true
            }
        }
        // Only counts above 11 or below 3 are flagged, even though the text cites 3.5–9.5. Only
        // the low side sets the severe flag.
        wbc?.let {
            if (it > 11) abnormal.add(L10n.t("白细胞 ${fmt(it)} 10⁹/L（参考 3.5–9.5）"))
            if (it < 3) {
                abnormal.add(L10n.t("白细胞 ${fmt(it)} 10⁹/L（参考 3.5–9.5）")); severeRoutine = true
            }
        }
        // Platelets below 100 mark the result severe; counts above 400 are listed but stay mild.
        plt?.let {
            if (it < 100) {
                abnormal.add(L10n.t("血小板 ${fmt(it)} 10⁹/L（参考 125–350）")); severeRoutine = true
            }
            if (it > 400) abnormal.add(L10n.t("血小板 ${fmt(it)} 10⁹/L（参考 125–350）"))
        }

        if (abnormal.isEmpty()) {
            // Platelets alone, with no hemoglobin or white-cell value, give no normal INFO
            // insight.
            if (hgb != null || wbc != null) {
                insights.add(
                    Insight(
                        Severity.INFO, "血常规", L10n.t("血常规未见异常"),
                        L10n.t("最近一次血常规检查未见明显异常。")
                    )
                )
            }
            return
        }
        insights.add(
            Insight(
                if (severeRoutine) Severity.WARNING else Severity.ATTENTION, "血常规",
                L10n.t(if (severeRoutine) "血常规存在明显异常" else "血常规指标轻度异常"),
                abnormal.joinToString("；") + L10n.t("。建议携带报告到血液科或内科就诊。")
            )
        )
        suggestions.add(L10n.t("血常规指标异常，建议带报告到血液科或内科就诊"))
    }

    // ---------- 生命体征 ----------

    private fun analyzeVitals(
        state: AppState, insights: MutableList<Insight>, suggestions: MutableList<String>
    ) {
        val pulse = state.latestValue("心率")
        if (pulse != null) {
            // The stricter bound is tested first in each direction. 45 matches <50, not <60. Only
            // the >120 branch adds a suggestion.
            when {
                pulse < 50 -> insights.add(
                    Insight(
                        Severity.WARNING, "心率", L10n.t("心率明显偏慢"),
                        L10n.t("最近一次心率 ${fmt(pulse)} 次/分（参考 60–100），若伴头晕、黑矇请及时就诊。")
                    )
                )
                pulse < 60 -> insights.add(
                    Insight(
                        Severity.ATTENTION, "心率", L10n.t("心率偏慢"),
                        L10n.t("最近一次心率 ${fmt(pulse)} 次/分，低于参考下限 60 次/分。")
                    )
                )
                pulse > 120 -> {
                    insights.add(
                        Insight(
                            Severity.WARNING, "心率", L10n.t("心率明显偏快"),
                            L10n.t("最近一次心率 ${fmt(pulse)} 次/分（参考 60–100）。若静息状态下仍偏快，建议就诊检查。")
                        )
                    )
                    suggestions.add(L10n.t("静息心率偏快，建议就诊评估甲状腺与心脏"))
                }
                pulse > 100 -> insights.add(
                    Insight(
                        Severity.ATTENTION, "心率", L10n.t("心率偏快"),
                        L10n.t("最近一次心率 ${fmt(pulse)} 次/分，高于参考上限 100 次/分。")
                    )
                )
                else -> Unit
            }
        }

        val temp = state.latestValue("体温")
        if (temp != null) {
            // 37.3 itself falls through to no insight, because the fever check uses strict >. 39.0
            // matches the first branch.
            when {
                temp >= 39 -> insights.add(
                    Insight(
                        Severity.WARNING, "体温", L10n.t("持续高热"),
                        L10n.t("最近一次体温 ${fmt(temp)} ℃（≥39），建议及时就医并注明伴随症状。")
                    )
                )
                temp > 37.3 -> insights.add(
                    Insight(
                        Severity.ATTENTION, "体温", L10n.t("体温偏高"),
                        L10n.t("最近一次体温 ${fmt(temp)} ℃（参考 36.0–37.2），属低热区间，建议观察并多饮水。")
                    )
                )
                temp < 35.5 -> insights.add(
                    Insight(
                        Severity.ATTENTION, "体温", L10n.t("体温偏低"),
                        L10n.t("最近一次体温 ${fmt(temp)} ℃，低于 35.5 ℃，注意保暖并观察是否伴随乏力。")
                    )
                )
                else -> Unit
            }
        }
    }

    // ---------- 体重 / BMI ----------

    private fun analyzeWeight(
        state: AppState, insights: MutableList<Insight>, suggestions: MutableList<String>
    ) {
        val member = state.member
        // bmi comes from the member object and is used only when both height and weight are
        // positive.
        val bmi = member.bmi
        if (member.heightCm > 0 && member.weightKg > 0) {
            // Returns severity, title and detail as one Triple. ≥28 is tested before ≥24, so BMI
            // 29 is reported as obese and not as overweight.
            val (sev, title, detail) = when {
                bmi >= 28 -> Triple(
                    Severity.ATTENTION, L10n.t("BMI 达到肥胖范围"),
                    L10n.t("当前 BMI ${member.bmiText}（${member.bmiCategory}）。体重指数 ≥28 属肥胖区间，") +
                    L10n.t("建议在医生指导下减重，目标先减 5%–10%。")
                )
                bmi >= 24 -> Triple(
                    Severity.ATTENTION, L10n.t("BMI 处于超重范围"),
                    L10n.t("当前 BMI ${member.bmiText}（${member.bmiCategory}）。建议控制精制碳水与油脂，配合每周 150 分钟运动。")
                )
                bmi < 18.5 -> Triple(
                    Severity.ATTENTION, L10n.t("BMI 低于正常范围"),
                    L10n.t("当前 BMI ${member.bmiText}（${member.bmiCategory}）。如近期体重下降明显或伴随乏力，建议就诊排查原因。")
                )
                else -> Triple(
                    Severity.INFO, L10n.t("BMI 在正常范围"),
                    L10n.t("当前 BMI ${member.bmiText}（${member.bmiCategory}），处于健康区间。")
                )
            }
            insights.add(Insight(sev, "体重", title, detail))
            // Applies to both the overweight and the obese ranges, so BMI 29 gets this suggestion
            // too.
            if (bmi >= 24) {
                suggestions.add(L10n.t("体重偏重，建议每周固定时间称重并记录，减少含糖饮料"))
            }
        }

        // 体重记录本身的趋势
        val weightSeries = state.seriesOf("体重")
        // This block does not depend on the profile guard above. The trend compares the first and
        // last logged weights, not consecutive ones. 70 kg then 72.5 kg gives +2.5 and an
        // upward-trend insight.
        if (weightSeries.size >= 2) {
            val first = weightSeries.first().second
            val last = weightSeries.last().second
            val diff = last - first
            if (abs(diff) >= 2.0) {
                insights.add(
                    Insight(
                        Severity.ATTENTION, "体重",
                        L10n.t(if (diff > 0) "体重呈上升趋势" else "体重呈下降趋势"),
                        L10n.t("从 ${fmt(first)} kg 变化到 ${fmt(last)} kg（${if (diff > 0) "+" else ""}${fmt(diff)} kg，") +
                        L10n.t("共 ${weightSeries.size} 次记录）。若非刻意减重/增重，建议关注。")
                    )
                )
            }
            // 档案体重与最近记录不一致
            if (abs(last - member.weightKg) >= 1.0) {
                // Reached when the newest logged weight differs from the profile weight by 1 kg or
                // more, for example profile 70 and latest 71.2. This also happens when the profile
                // weight is 0.
                insights.add(
                    Insight(
                        Severity.INFO, "体重", L10n.t("档案体重与最近记录不一致"),
                        L10n.t("档案体重 ${member.weightKg} kg，最近一次记录 ${fmt(last)} kg，就医视图按档案值展示，建议更新档案。")
                    )
                )
            }
        }
    }

    // ---------- 多指标聚集异常 ----------

    private fun analyzeClustering(
        state: AppState, insights: MutableList<Insight>, suggestions: MutableList<String>
    ) {
        // Metrics whose recordId matches no record in records are never examined here.
        val metricsByRecord = state.metrics.groupBy { it.recordId }
        // Each record is judged on its own: three or more non-"正常" metrics in one record give one
        // WARNING for that record. The repeated suggestion text is later collapsed by distinct().
        for (rec in state.records) {
            val ms = metricsByRecord[rec.id].orEmpty()
            val abnormal = ms.filter { it.flag != "正常" }
            if (abnormal.size >= 3) {
                insights.add(
                    Insight(
                        Severity.WARNING, L10n.t("整体"), L10n.t("一次检查中多项指标同时异常"),
                        L10n.t("「${rec.title}」（${rec.recordedAt}）中有 ${abnormal.size} 项超出参考区间：") +
                        abnormal.joinToString("、") { "${it.name} ${it.value}${it.unit}" } +
                        L10n.t("。多项同时偏离更提示系统性原因，建议整体复查而非单项处理。")
                    )
                )
                suggestions.add(L10n.t("同一次检查有多项异常，建议带完整报告做一次系统复查"))
            }
        }
    }

    // ---------- 用药与疾病一致性 ----------

    private fun analyzeMedicationDisease(
        state: AppState, insights: MutableList<Insight>, suggestions: MutableList<String>
    ) {
        // Only items with ongoing set take part. Stopped medications neither count as linked nor
        // get flagged as unlinked.
        val ongoingDiseases = state.diseases.filter { it.ongoing }
        val ongoingMeds = state.medications.filter { it.ongoing }

        // 在服用但未关联疾病的药物
        val unlinked = ongoingMeds.filter { it.diseaseName.isBlank() }
        // Each unlinked medication gets its own insight, but only one suggestion is added for all
        // of them.
        if (unlinked.isNotEmpty()) {
            for (m in unlinked) {
                insights.add(
                    Insight(
                        Severity.ATTENTION, L10n.t("用药"), L10n.t("「${m.name}」未关联疾病"),
                        L10n.t("该药正在服用（${m.frequency}），但没有关联到具体疾病，") +
                        L10n.t("就诊时医生难以判断用药目的，建议补充关联。")
                    )
                )
            }
            suggestions.add(L10n.t("为在服药物补充关联疾病，就医时医生能快速看明白"))
        }

        // 在治疾病但无在服药物
        for (d in ongoingDiseases) {
            // Linking is an exact string match between the medication's diseaseName and the
            // disease name. Differently written names count as unlinked.
            val linked = ongoingMeds.any { it.diseaseName == d.name }
            if (!linked) {
                insights.add(
                    Insight(
                        Severity.ATTENTION, L10n.t("用药"), L10n.t("「${d.name}」在治但无用药记录"),
                        L10n.t("该疾病标记为持续治疗中（起病 ${d.onsetDate}），但没有登记任何在服药物。") +
                        L10n.t("若确在服药请补录，若已停药请更新状态。")
                    )
                )
            }
        }

        // 持续治疗过久提示复查
        for (d in ongoingDiseases) {
            // Onset dates that fail to parse give null and are skipped silently. An onset 200 days
            // ago yields an INFO insight.
            val days = d.onsetDate.daysSince()
            if (days != null && days >= 180) {
                insights.add(
                    Insight(
                        Severity.INFO, L10n.t("疾病"), L10n.t("「${d.name}」已持续 ${days} 天"),
                        L10n.t("自 ${d.onsetDate} 起病已 ${days} 天，长期疾病建议定期复查并让医生评估长期方案。")
                    )
                )
            }
        }
    }

    // ---------- 数据时效 ----------

    private fun analyzeFreshness(
        state: AppState, insights: MutableList<Insight>, suggestions: MutableList<String>
    ) {
        // Uses the same first-record-is-latest rule as analyze. With no records, or an unparsable
        // date, nothing is added.
        val latest = state.records.firstOrNull() ?: return
        // Keeps only the part before the first space, so a date-time value is reduced to its date.
        val days = latest.recordedAt.substringBefore(" ").daysSince() ?: return
        if (days >= 90) {
            insights.add(
                Insight(
                    Severity.ATTENTION, L10n.t("记录"), L10n.t("已 ${days} 天没有更新记录"),
                    L10n.t("最近一次记录为 ${latest.recordedAt}。数据过于稀疏会让趋势判断失真，") +
                    L10n.t("建议至少每月补充一次血压或体重。")
                )
            )
            suggestions.add(L10n.t("超过 3 个月没有更新记录，建议每月至少补记一次血压或体重"))
        }
    }

    // ---------- 覆盖度 ----------

    private fun coverageOf(state: AppState): List<CoverageItem> {
        // Blood pressure counts as covered only if some record's category is literally "生命体征" and
        // a metric name contains "收缩压". The other items use substring matching on metric names, so
        // "血糖" covers both "空腹血糖" and "餐后2h血糖".
        val mainCats = state.records.map { it.category }.toSet()
        val metricNames = state.metrics.map { it.name }.toSet()
        // Categories are normalised before comparison, so only their normalised main category is
        // compared with "影像检查".
        val hasImaging = mainCats.any { Categories.normalizeMain(it) == "影像检查" }
        val imagingLabel = L10n.t("CT / B超 / MR / 心电图 结论")
        return listOf(
            CoverageItem(
                "血压",
                covered = mainCats.contains("生命体征") && metricNames.anyOf("收缩压"),
                label = L10n.t("记录收缩压 / 舒张压")
            ),
            CoverageItem(
                "血糖",
                covered = metricNames.anyOf("血糖"),
                label = L10n.t("空腹血糖或餐后血糖")
            ),
            CoverageItem(
                "血脂",
                covered = metricNames.anyOf("胆固醇", "甘油三酯", "脂蛋白"),
                label = L10n.t("血脂四项")
            ),
            CoverageItem(
                "血常规",
                covered = metricNames.anyOf("白细胞", "红细胞", "血红蛋白", "血小板"),
                label = L10n.t("血常规五项")
            ),
            CoverageItem(
                "肝功能",
                covered = metricNames.anyOf("转氨酶", "胆红素", "白蛋白"),
                label = L10n.t("肝功能四项")
            ),
            CoverageItem(
                "肾功能",
                covered = metricNames.anyOf("肌酐", "尿素氮", "尿酸"),
                label = L10n.t("肾功能三项")
            ),
            CoverageItem(
                "体重",
                covered = metricNames.anyOf("体重"),
                label = L10n.t("体重与 BMI")
            ),
            CoverageItem(
                "影像检查",
                covered = hasImaging,
                label = imagingLabel
            )
        )
    }

    /** 集合中是否有任一名称包含任一关键字 */
    private fun Set<String>.anyOf(vararg keys: String) =
        keys.any { k -> any { it.contains(k) } }

    // ---------- 工具 ----------

    private fun freshnessText(state: AppState): String {
        // The no-records branch returns the text without passing it through L10n.t.
        val latest = state.records.firstOrNull() ?: return "暂无数据"
        // When the date part cannot be parsed, the raw recordedAt text is shown instead of a day
        // count.
        val days = latest.recordedAt.substringBefore(" ").daysSince() ?: return L10n.t("最近更新：${latest.recordedAt}")
        // A record dated today is less than 24 hours past local midnight, so the truncating
        // division gives 0 and the "today" text. Yesterday's date gives 1 or more.
        return if (days == 0) L10n.t("今天更新过") else L10n.t("距上次更新 $days 天")
    }

    /** 指定指标的时间 → 值序列（按记录时间升序） */
    private fun AppState.seriesOf(name: String): List<Pair<String, Double>> {
        // Metrics are joined to their records by recordId. Metrics without a matching record, or
        // with non-numeric values, are dropped. sortedBy is stable, so two values with the same
        // recordedAt keep their order from metrics.
        val recById = records.associateBy { it.id }
        val ms = metrics.filter { it.name == name }
        return ms.mapNotNull { m ->
            val rec = recById[m.recordId] ?: return@mapNotNull null
            val v = m.value.toDoubleOrNull() ?: return@mapNotNull null
            Pair(rec.recordedAt, v)
        }.sortedBy { it.first }
    }

    /**
     * Takes the last element of the ascending series, so the value from the greatest recordedAt
     * string wins.
     */
    private fun AppState.latestValue(name: String): Double? =
        seriesOf(name).lastOrNull()?.second

    /**
     * Whole days between now and local midnight of the given date, truncated toward zero. A future
     * date gives a negative count, or 0 if it is less than a day ahead. Any exception during
     * parsing yields null. SimpleDateFormat is lenient by default, so out-of-range fields roll
     * over instead of failing.
     */
    private fun String.daysSince(): Int? = try {
        val d = dayFmt.parse(substringBefore(" ")) ?: return null
        ((System.currentTimeMillis() - d.time) / 86400000L).toInt()
    } catch (e: Throwable) {
        null
    }

    /**
     * Whole numbers print without decimals and other values are rounded to one decimal: 7.0
     * becomes "7" and 6.26 becomes "6.3". String.format uses the default locale, so the decimal
     * separator follows it.
     */
    private fun fmt(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else "%.1f".format(v)
}
