/*
 * Holds one parsed metric with its reference range, and derives an abnormality flag, range text
 * and a MetricItem from these fields.
 */
package com.alderex.app.text

import com.alderex.app.data.MetricItem
import com.alderex.app.data.Repository

data class ParsedMetric(
    val name: String,
    var value: String,
    var unit: String,
    val low: Double?,
    val high: Double?,
    val sourceLine: String = "",
) {
    val flag: String
        get() {
            // Non-numeric values such as "阳性" skip range checks and count as 正常.
            val v = value.toDoubleOrNull() ?: return "正常"
            return Repository.computeFlag(v, low, high)
        }

    val refText: String
        get() =
            when {
                // For example, low 3.5 and high 5.0 give "3.5 - 5.0".
                low != null && high != null -> "$low - $high"
                high != null -> "< $high"
                low != null -> "> $low"
                else -> ""
            }

    fun toMetricItem(): MetricItem =
        MetricItem(name = name, value = value, unit = unit, refLow = low, refHigh = high, flag = flag)
}
