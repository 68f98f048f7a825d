/*
 * Builds a list row whose content slides left under a horizontal drag to reveal edit and delete
 * buttons placed behind it. The drag offset is an Animatable that the gesture handler moves
 * directly and then settles to fully open or closed when the drag ends. The opened flag decides
 * whether a tap on the content closes the row or calls onClick. Delete goes through a confirmation
 * dialog that showDelete controls, so onDelete runs only after the user confirms.
 */
package com.alderex.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.screens.ConfirmDialog
import com.alderex.app.ui.theme.badSoft
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun SwipeableRow(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    title: String = L10n.t("删除这条数据？"),
    message: String = L10n.t("删除后不可恢复。"),
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val actionWidth = 136.dp
    // Stays 0 until the effect below converts actionWidth; until then the clamp range is 0..0 and
    // the row cannot move.
    val actionWidthPx = remember { mutableFloatStateOf(0f) }
    // Horizontal offset of the content in pixels, kept between -actionWidthPx and 0; more negative
    // uncovers more of the buttons.
    val drag = remember { Animatable(0f) }
    val opened = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Used with a null indication so taps on the content show no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // Clears opened right away, while the slide back to 0 runs in its own coroutine.
    fun close() {
        opened.value = false
        scope.launch { drag.animateTo(0f) }
    }

    // Keyed on Unit, so the pixel width is computed once, on first composition, with the density
    // at that time.
    LaunchedEffect(Unit) {
        actionWidthPx.floatValue = with(density) { actionWidth.toPx() }
    }

    Box(modifier.fillMaxWidth()) {
        // Declared before the content box, so it is drawn underneath it and is only visible where
        // the content has slid away.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(actionWidth)
                .padding(end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Closes the row before handing control to onEdit.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFE8F1FF),
                modifier = Modifier.size(56.dp),
                onClick = {
                    close()
                    onEdit()
                },
                content = {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Edit, contentDescription = null, tint = Color(0xFF2455D8))
                    }
                },
            )
            // Does not delete directly; it closes the row and raises the confirmation dialog.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = badSoft,
                modifier = Modifier.size(56.dp),
                onClick = {
                    close()
                    showDelete.value = true
                },
                content = {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Delete, contentDescription = null, tint = Color(0xFFD72641))
                    }
                },
            )
        }

        // Foreground layer: the offset moves it by the rounded drag value at placement time,
        // without recomposing.
        Box(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(drag.value.roundToInt(), 0) }
                .pointerInput(Unit) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            // Snap fully open past half the action width, otherwise back to closed
                            scope.launch {
                                // With a 272 px action width the threshold is -136: releasing at
                                // -150 opens to -272, releasing at -100 returns to 0.
                                if (drag.value < -actionWidthPx.floatValue / 2f) {
                                    drag.animateTo(-actionWidthPx.floatValue)
                                    opened.value = true
                                } else {
                                    drag.animateTo(0f)
                                    opened.value = false
                                }
                            }
                        },
                    ) { _, delta ->
                        val next = (drag.value + delta).coerceIn(-actionWidthPx.floatValue, 0f)
                        // Each drag delta is clamped before snapping, e.g. drag -260 plus delta
                        // -30 gives -290, which becomes -272.
                        scope.launch { drag.snapTo(next) }
                    }
                }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                ) {
                    // A tap on an open row only closes it; onClick fires only while the row is
                    // closed.
                    if (opened.value) close() else onClick()
                },
        ) {
            content()
        }
    }

    // Confirm hides the dialog before calling onDelete; dismiss only hides it.
    if (showDelete.value) {
        ConfirmDialog(
            title = title,
            message = message,
            onDismiss = { showDelete.value = false },
            onConfirm = {
                showDelete.value = false
                onDelete()
            },
        )
    }
}
