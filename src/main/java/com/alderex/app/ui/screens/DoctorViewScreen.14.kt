package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.Medication
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line

@Composable
private fun TimelineRow(
    color: Color,
    title: String,
    titleTrailing: @Composable () -> Unit,
    subtitle: String,
    isLast: Boolean,
    // 可选第三行：补充说明
    note: String = "",
    // 时间线标题字号，默认 14sp
    titleSize: TextUnit = 14.sp,
    content: @Composable () -> Unit = {},
) {
    val hasSubtitle = subtitle.isNotBlank()
    val hasNote = note.isNotBlank()
    // 中文：按实际副文行数拉长连接细线，避免固定高度在多行/无副文/短副文时出现
    //       细线折断、对不上下一个圆点
    // English: size the connecting line by actual sub-text lines instead of a fixed
    //          height, so it joins the next dot even with no/one/two trailing lines
    val subLines = (if (hasSubtitle) 1 else 0) + (if (hasNote) 1 else 0)
    Row(modifier = Modifier.fillMaxWidth()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // RoundedCornerShape(50) is 50 percent, which turns the 10dp box into a circle.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(color, RoundedCornerShape(50)),
            )
            // 最后一项不画下方细线
            // Skip the trailing connector on the last item
            if (!isLast) {
                // Connector height grows 18dp per shown sub-line over a 40dp base: no subtitle or
                // note gives 40dp, one gives 58dp, both give 76dp.
                Box(
                    modifier = Modifier
                        .size(width = 2.dp, height = (40 + subLines * 18).dp)
                        .background(line),
                )
            }
        }
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .padding(bottom = if (isLast) 0.dp else 4.dp)
                .weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the title goes through L10n; subtitle and note are shown as passed.
                // weight(1f) lets the trailing slot keep its natural width while a long title is
                // ellipsized.
                Text(
                    text = L10n.t(title),
                    fontSize = titleSize,
                    fontWeight = FontWeight.Bold,
                    color = ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                titleTrailing()
            }
            if (hasSubtitle) {
                Text(
                    text = subtitle,
                    fontSize = 12.sp,
                    color = ink2,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // 补充说明小字；无内容时整行不渲染
            if (hasNote) {
                Text(
                    text = note,
                    fontSize = 12.sp,
                    color = ink2,
                    modifier = Modifier.padding(top = 1.dp),
                )
            }
        }
        // Sits right of the weighted text column and is measured first, so it keeps its own width
        // and the text takes the rest.
        content()
    }
}

// =====================
//  下辖小部件
// =====================

// 用药药名+剂量单行：药名与剂量经 L10n 词典翻译；剂量为空时只显示药名
private fun medicationTitleLine(m: Medication): String {
    val name = L10n.t(m.name)
    val dosage = L10n.t(m.dosage)
    // The blank check runs on the translated dosage, so a dosage that translates to blank also
    // shows the name alone.
    return if (dosage.isBlank()) name else "$name $dosage"
}

// 用药时间+频次单行：开始日期，进行中标「起」，否则接结束日期；再接频次
private fun medicationDateLine(m: Medication): String = buildString {
    val since = L10n.t("起")
    // Ongoing gives "start 起" (translated); otherwise "start → end", with endDate appended even if
    // empty.
    append(m.startDate); append(if (m.ongoing) " $since" else " → ${m.endDate}")
    // Frequency and its " · " separator are added only when frequency is non-blank.
    if (m.frequency.isNotBlank()) { append(" · "); append(m.frequency) }
}
