package com.alderex.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.IntSize

private const val MAX_ZOOM = 5f

/** Pinch zooms (1x..MAX_ZOOM) and pans the page. One-finger drags pan while the page
 *  is zoomed or after a pinch; a lone tap is left unconsumed. Letting go near 1x
 *  snaps back to the unzoomed page. */
internal suspend fun AwaitPointerEventScope.handlePdfPageGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    boxSize: MutableState<IntSize>,
) {
    // requireUnconsumed = false so the gesture starts even when another handler already consumed
    // the down.
    awaitFirstDown(requireUnconsumed = false)
    // Read once per gesture, so a one-finger drag pans only if the page was zoomed when the touch
    // began.
    val zoomedAtStart = scale.floatValue > 1f
    var pinched = false
    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        if (pressed >= 2) {
            val zoom = calculateZoom(event)
            val pan = calculatePan(event)
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, MAX_ZOOM)
            offset.value += pan
            clampPdfPageOffset(boxSize, scale, offset)
            // Consumed so outer handlers do not also act on the pinch.
            event.changes.forEach { it.consume() }
            pinched = true
        } else if (pinched || zoomedAtStart) {
            val pan = calculatePan(event)             // single finger pans when zoomed or after a pinch
            offset.value += pan
            clampPdfPageOffset(boxSize, scale, offset)
            event.changes.forEach { it.consume() }
        }
        // a lone tap (not pinched, not zoomed) is left unconsumed
    } while (event.changes.any { it.pressed })
    // Zoom at or below 1.05x counts as unzoomed, so offset returns to zero along with the scale.
    if (scale.floatValue <= 1.05f) {            // barely zoomed → snap back to home
        scale.floatValue = 1f
        offset.value = Offset.Zero
    }
}

/** Keeps the zoomed page over its box: the offset moves at most half the overflow either way. */
internal fun clampPdfPageOffset(
    boxSize: MutableState<IntSize>,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    val maxX = boxSize.value.width * (scale.floatValue - 1f) / 2f
    val maxY = boxSize.value.height * (scale.floatValue - 1f) / 2f
    offset.value = Offset(offset.value.x.coerceIn(-maxX, maxX), offset.value.y.coerceIn(-maxY, maxY))
}

private fun calculateZoom(event: PointerEvent): Float = event.calculateZoom()
private fun calculatePan(event: PointerEvent): Offset = event.calculatePan()
