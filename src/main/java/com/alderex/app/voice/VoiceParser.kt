/*
 * Extracts vital-sign readings from one spoken sentence using a fixed set of regexes, producing
 * one MetricItem for each kind found. parse tries each pattern once in a fixed order, so only the
 * first occurrence of each kind counts. item builds every result and derives its flag from the
 * number and the reference range.
 */
package com.alderex.app.voice

import com.alderex.app.data.MetricItem
import com.alderex.app.data.Repository

/**
 * 把口述文本拆成结构化指标，如「今天早上血压 128 82，心率 72」「血压 138/88」。
 * 指标名、单位与参考区间和模板 / 血压录入一致，判定用 Repository.computeFlag。
 */
object VoiceParser {

    private const val NUM = "(\\d+(?:\\.\\d+)?)"

    // 血压：两个数之间可用空格、斜杠、逗号或「比」分隔
    private val bp = Regex("(?:血压|高低压)[^\\d]{0,4}?(\\d{2,3})\\s*(?:/|／|比|,|，|、|\\s)\\s*(\\d{2,3})")
    private val systolic = Regex("(?:收缩压|高压)[^\\d]{0,4}?(\\d{2,3})")
    private val diastolic = Regex("(?:舒张压|低压)[^\\d]{0,4}?(\\d{2,3})")
    private val heartRate = Regex("(?:心率|脉搏|心跳)[^\\d]{0,4}?(\\d{2,3})")
    private val temperature = Regex("体温[^\\d]{0,4}?$NUM")
    private val glucose = Regex("(餐后[^血\\d]{0,2}(?:\\d[^血\\d]{0,3})?|空腹)?血糖[^\\d]{0,4}?$NUM")
    private val weight = Regex("体重[^\\d]{0,4}?$NUM")
    private val oxygen = Regex("血氧(?:饱和度)?[^\\d]{0,4}?$NUM")

    fun parse(text: String): List<MetricItem> {
        val out = mutableListOf<MetricItem>()
        // The combined pair wins. For example, 血压 138/88 gives 收缩压 138 and 舒张压 88, and the
        // separate systolic and diastolic patterns are tried only when no pair is found.
        val bpMatch = bp.find(text)
        if (bpMatch != null) {
            out += item("收缩压", bpMatch.groupValues[1], "mmHg", 90.0, 139.0)
            out += item("舒张压", bpMatch.groupValues[2], "mmHg", 60.0, 89.0)
        } else {
            systolic.find(text)?.let { out += item("收缩压", it.groupValues[1], "mmHg", 90.0, 139.0) }
            diastolic.find(text)?.let { out += item("舒张压", it.groupValues[1], "mmHg", 60.0, 89.0) }
        }
        heartRate.find(text)?.let { out += item("心率", it.groupValues[1], "次/分", 60.0, 100.0) }
        temperature.find(text)?.let { out += item("体温", it.groupValues[1], "℃", 36.0, 37.2) }
        glucose.find(text)?.let {
            // Group 1 holds the optional prefix. 餐后2小时血糖 8.5 captures 餐后2小时 and becomes 餐后2h血糖
            // 8.5, while 空腹 or no prefix at all gives 空腹血糖.
            if (it.groupValues[1].startsWith("餐后")) out += item("餐后2h血糖", it.groupValues[2], "mmol/L", 3.9, 7.8)
            else out += item("空腹血糖", it.groupValues[2], "mmol/L", 3.9, 6.1)
        }
        weight.find(text)?.let { out += item("体重", it.groupValues[1], "kg", null, null) }
        oxygen.find(text)?.let { out += item("血氧饱和度", it.groupValues[1], "%", 95.0, 100.0) }
        return out
    }

    private fun item(name: String, value: String, unit: String, low: Double?, high: Double?): MetricItem {
        // A value that doesn't parse as a number gets 正常 without computeFlag being called.
        val flag = value.toDoubleOrNull()?.let { Repository.computeFlag(it, low, high) } ?: "正常"
        return MetricItem(name = name, value = value, unit = unit, refLow = low, refHigh = high, flag = flag)
    }
}
