/*
 * Renders a tappable field that shows a date or date-time string and walks the user through a
 * two-step Material 3 picker flow to replace it. The current value is parsed into a LocalDate and
 * a LocalTime to preselect the pickers. A single integer state chooses which dialog, if any, is
 * shown. The field keeps no copy of the text: each confirm calls onChange with a freshly formatted
 * string, so the caller must pass that string back as value for the display and the second step to
 * see it.
 */
package com.alderex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.primary
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

// Shared composable lambdas for the date/time picker dialog in DateTimeField.kt
private val cancelLabel: @Composable RowScope.() -> Unit =
        {
            Text(L10n.t("取消"), color = ink2)
        }

private val confirmLabel: @Composable RowScope.() -> Unit =
        {
            Text(L10n.t("确定"), color = primary, fontWeight = FontWeight.Bold)
        }

/**
 * Serves as the dismiss button content of the time dialog, next to the confirm button.
 */
private val dateOnlyLabel: @Composable RowScope.() -> Unit =
        {
            Text(L10n.t("仅日期"), color = ink2)
        }

/**
 * Title shown above the TimePicker in the time step.
 */
private val timeTitle: @Composable () -> Unit =
        {
            Text(L10n.t("选择时间"), fontWeight = FontWeight.Bold)
        }

/** 把既有值（"yyyy-MM-dd" 或 "yyyy-MM-dd HH:mm"）拆成日期和时间，便于预选。 */
fun parseDate(value: String): LocalDate {
    // Only the part before the first space is kept, and slashes and dots become dashes, so
    // "yyyy/M/d HH:mm" reduces to "yyyy-M-d".
    val c = value.trim().substringBefore(" ").replace('/', '-').replace('.', '-')
    if (c.isBlank()) return LocalDate.now()
    // The return inside runCatching leaves the function on success; a parse exception just falls
    // through to the next attempt. ISO parsing needs a two-digit month and day.
    runCatching { return LocalDate.parse(c) }
    // Fallback for unpadded parts: three pieces such as a year, 3 and 5 go to LocalDate.of.
    // Non-numeric pieces or an impossible value such as month 13 throw, and the function ends at
    // today.
    c.split("-").takeIf { it.size == 3 }?.let {
        runCatching { return LocalDate.of(it[0].toInt(), it[1].toInt(), it[2].toInt()) }
    }
    return LocalDate.now()
}

/**
 * Takes what follows the first space; a value without a space yields "" and so the current time,
 * truncated to whole minutes.
 */
private fun parseTime(value: String): LocalTime {
    val c = value.trim().substringAfter(" ", "")
    if (c.isBlank()) return LocalTime.now().withSecond(0).withNano(0)
    // take(5) drops seconds, so "08:30:15" parses as 08:30. An unpadded hour such as "8:30" fails
    // and falls back to now.
    runCatching { return LocalTime.parse(c.take(5)) } // HH:mm
    return LocalTime.now().withSecond(0).withNano(0)
}

/**
 * Zero-pads both parts, so hour 8 and minute 5 give "08:05".
 */
private fun fmtTime(t: LocalTime): String = "%02d:%02d".format(t.hour, t.minute)

/**
 * 日期（和时间）选择输入。点击打开系统日期选择器，再弹时间选择器；
 * 通过 [onChange] 回传一行人读字符串，以 [dateOnly] 控制只取日期：
 * - 带时间：  "yyyy-MM-dd HH:mm"
 * - 仅日期：  "yyyy-MM-dd"
 */
@Composable
fun DateTimeField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** true = 仅日期，不记时分；false = 日期 + 时分。 */
    dateOnly: Boolean = false,
    /** false 时灰色、不可点击。 */
    active: Boolean = true,
    /** 为空时显示的灰色默认文案（例："自动取今天"）。 */
    placeholder: String = "",
) {
    // 选择器分步推进：0 关闭，1 日期，2 时间。
    var picker by remember { mutableStateOf(0) }
    // Keyed on value, so both are re-parsed only when the caller passes a new string. A blank
    // value fixes today and the current minute until value changes.
    val date = remember(value) { parseDate(value) }
    val time = remember(value) { parseTime(value) }

    Column(modifier) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (active) Color.White else Color(0xFFF7F9FC), RoundedCornerShape(12.dp))
                .border(1.dp, line, RoundedCornerShape(12.dp))
                .clickable(enabled = active) { picker = 1 }
                .padding(horizontal = 14.dp, vertical = 9.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(L10n.t(label), color = ink2, fontSize = 11.sp)
                    // Precedence: the actual value, then the caller's placeholder, then a generic
                    // hint that depends on dateOnly.
                    val shown = when {
                        value.isNotBlank() -> value
                        placeholder.isNotBlank() -> placeholder
                        dateOnly -> L10n.t("点选日期")
                        else -> L10n.t("点选日期与时间")
                    }
                    Text(
                        shown,
                        color = if (value.isBlank()) ink2 else ink,
                        fontSize = 15.sp,
                        fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.SemiBold,
                    )
                }
                Text(if (dateOnly) "📅" else "🕒", fontSize = 15.sp)
            }
        }
    }

    if (picker == 1) {
        val state = rememberDatePickerState(
            initialSelectedDateMillis = date.toEpochDay() * 86_400_000L,
        )
        DatePickerDialog(
            onDismissRequest = { picker = 0 },
            confirmButton = {
                TextButton(onClick = {
                    val picked = state.selectedDateMillis
                        ?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                        ?: date
                    if (dateOnly) {
                        // 仅日期，不记时分 → 直接完成。
                        onChange(picked.toString())
                        picker = 0
                    } else {
                        // 先落日期（保留时分），再让用户选时间。
                        onChange("$picked ${fmtTime(time)}")
                        // The date is committed at once with the previous time, so dismissing the
                        // time dialog afterwards still keeps the new date.
                        picker = 2
                    }
                }) {
                    Text(L10n.t(if (dateOnly) "确定" else "下一步：时间"), color = primary, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { picker = 0 }, content = cancelLabel) },
        ) { DatePicker(state = state, showModeToggle = false) }
    }

    if (picker == 2) {
        // Starts from time, parsed from value, which after step one holds the time that was
        // written together with the picked date.
        val tState = rememberTimePickerState(
            initialHour = time.hour,
            initialMinute = time.minute,
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = { picker = 0 },
            confirmButton = {
                TextButton(onClick = {
                    val t = LocalTime.of(tState.hour, tState.minute)
                    onChange("$date ${fmtTime(t)}")
                    picker = 0
                }, content = confirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { onChange("$date ${fmtTime(time)}"); picker = 0 }, content = dateOnlyLabel)
            },
            title = timeTitle,
            text = { TimePicker(state = tState) },
        )
    }
}
