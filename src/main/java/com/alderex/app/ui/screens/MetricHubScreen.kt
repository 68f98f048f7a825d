package com.alderex.app.ui.screens

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.alderex.app.data.AppState
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.teal
import com.alderex.app.ui.theme.warn
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 一条曲线：标签 + 如何从一条 Metric.name 判定它属于本序列 + 颜色 + 正常区间 */
private class SeriesSpec(
    val label: String,
    val match: (String) -> Boolean,
    val color: Color,
    val refLow: Double? = null,
    val refHigh: Double? = null,
)

/** 一个核心指标 = 键 + 名称 + 单位 + 图标 + 一条/多条序列（多条 = 如血压的收缩压+舒张压同图） */
private class CoreIndicator(
    val key: String,
    val name: String,
    val unit: String,
    val emoji: String,
    val series: List<SeriesSpec>,
)

/**
 * Values holds only the series that had a numeric metric for that record, so a blood-pressure
 * sample may lack one of its two labels.
 */
private class Sample(
    val day: LocalDate,
    val stamp: String,
    val values: Map<String, Double>, // SeriesSpec.label -> 该条记录的数值
)

private fun indicators() = listOf(
    CoreIndicator(
        "weight", "体重", "kg", "⚖️",
        listOf(SeriesSpec("体重", { it.contains("体重") }, primary)),
    ),
    CoreIndicator(
        "bp", "血压", "mmHg", "🩸",
        listOf(
            SeriesSpec("收缩压", { it.contains("收缩压") }, bad, 90.0, 139.0),
            SeriesSpec("舒张压", { it.contains("舒张压") }, primary, 60.0, 89.0),
        ),
    ),
    CoreIndicator(
        "hr", L10n.t("心率"), L10n.t("次/分"), "❤️",
        listOf(SeriesSpec("心率", { it.contains("心率") || it.contains("脉搏") }, teal, 60.0, 100.0)),
    ),
    CoreIndicator(
        "spo2", L10n.t("血氧"), "%", "🫁",
        listOf(SeriesSpec("血氧饱和度", { it.contains("血氧") || it.contains("SpO2", true) || it.contains("SPO2", true) }, primary, 95.0, 100.0)),
    ),
    CoreIndicator(
        "temp", L10n.t("体温"), "℃", "🌡️",
        listOf(SeriesSpec("体温", { it.contains("体温") || it.contains("腋温") || it.contains("口温") || it.contains("温度") }, warn, 36.0, 37.2)),
    ),
    CoreIndicator(
        "glucose", L10n.t("血糖"), "mmol/L", "🍬",
        listOf(SeriesSpec("血糖", { it.contains("血糖") }, bad, 3.9, 6.1)),
    ),
)

private fun parseDay(s: String): LocalDate {
    // Keeps only the date part before any space and turns '/' and '.' into '-', so slash or dot
    // dates with a time attached still parse.
    val d = s.trim().substringBefore(" ").replace('/', '-').replace('.', '-')
    return runCatching { LocalDate.parse(d) }
        .getOrElse {
            // Handles months and days without a leading zero, which ISO parsing rejects; anything
            // still unparseable is dated today.
            runCatching { LocalDate.parse(d, DateTimeFormatter.ofPattern("yyyy-M-d")) }
                .getOrElse { LocalDate.now() }
        }
}

/** 某指标的多日样本（升序）。 */
private fun buildSamples(state: AppState, ind: CoreIndicator): List<Sample> {
    val out = mutableListOf<Sample>()
    for (r in state.records.sortedBy { it.recordedAt }) {
        val vm = mutableMapOf<String, Double>()
        for (s in ind.series) {
            // Each series takes the first matching metric of the record; values that are not
            // numbers are ignored.
            state.metrics.firstOrNull { it.recordId == r.id && s.match(it.name) }
                ?.value?.toDoubleOrNull()?.let { vm[s.label] = it }
        }
        // Records with no value for any series of this indicator add no sample.
        if (vm.isNotEmpty()) out += Sample(parseDay(r.recordedAt), r.recordedAt, vm)
    }
    return out.sortedBy { it.stamp }
}

/**
 * Whole numbers print without decimals, e.g. 72.0 gives "72"; others round to one place, e.g.
 * 36.54 gives "36.5".
 */
private fun fmtNum(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else "%.1f".format(Locale.CHINA, v)

/** 值是否落在该序列的正常范围内（无参照则视为正常）。 */
private fun SeriesSpec.inRef(v: Double): Boolean =
    (refLow == null || v >= refLow) && (refHigh == null || v <= refHigh)

// ── 页面 ─────────────────────────────────────────────────────────────────────

@Composable
fun MetricHubScreen(state: AppState, initialKey: String = "weight", onBack: () -> Unit) {
    val all = remember { indicators() }
    val currentKey = remember {
        // An unknown initialKey falls back to "weight", so the first() lookup below always finds a
        // match.
        mutableStateOf(all.firstOrNull { it.key == initialKey }?.key ?: "weight")
    }
    val showRef = remember { mutableStateOf(true) }

    val ind = all.first { it.key == currentKey.value }
    // Samples are rebuilt only when the selected indicator or the state changes.
    val samples = remember(currentKey.value, state) { buildSamples(state, ind) }

    Scaffold(topBar = { DetailTopBar(L10n.t("核心指标"), onBack) }, containerColor = bg) { p ->
        metricHubBody(all, samples, ind, currentKey, showRef, p)
    }
}
