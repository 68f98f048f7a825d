/*
 * Holds a pannable, zoomable window over a numeric range in two shared Compose states; pan and
 * zoom clamp start so the window stays inside [min, max].
 */
package com.alderex.app.ui.components

import androidx.compose.runtime.MutableState

/** Visible window (start, span) over the range [min, max]; the span never drops below minSpan. */
class ChartWindowState internal constructor(
    val min: Double,
    val max: Double,
    private val minSpan: Double,
    val start: MutableState<Double>,
    val span: MutableState<Double>,
) {
    val fullSpan: Double = (max - min).coerceAtLeast(minSpan)
    val end: Double get() = start.value + span.value

    /**
     * When the span exceeds the range, the upper bound falls back to min: min 0, max 10, span 12
     * gives start 0.
     */
    private fun clampStart(s: Double, sp: Double) = s.coerceIn(min, (max - sp).coerceAtLeast(min))

    fun panBy(fraction: Double) {
        start.value = clampStart(start.value + fraction * span.value, span.value)
    }

    fun zoomAt(factor: Float, anchorFraction: Float) {
        val f = factor.coerceIn(0.2f, 5f)
        val newSpan = (span.value / f).coerceIn(minSpan, fullSpan)
        val anchor = start.value + anchorFraction * span.value
        span.value = newSpan
        // Keeps the value under the anchor fixed: start 0, span 10, anchor 0.5, factor 2 gives
        // span 5, start 2.5.
        start.value = clampStart(anchor - anchorFraction * newSpan, newSpan)
    }

    fun zoomCenter(factor: Float) = zoomAt(factor, 0.5f)

    fun shiftPage(fraction: Double) = panBy(fraction)

    fun reset() {
        span.value = fullSpan
        start.value = min
    }
}
