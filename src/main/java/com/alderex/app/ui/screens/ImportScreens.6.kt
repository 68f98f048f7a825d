package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.text.ParsedMetric
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.theme.ink2

// Metrics section of the import screen: the header row, the editable metric rows,
// the add button and the toggle for the raw recognised text.
@Composable
private fun ImportMetricsSection(
  metrics: SnapshotStateList<ParsedMetric>,
  rawText: MutableState<String>,
  rawText2: MutableState<String>,
  rawExpanded: MutableState<Boolean>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      SectionHeader(L10n.t("识别到的指标（" + metrics.size + "）"))
      Text(L10n.t("可逐项修改"), color = ink2, fontSize = 11.sp)
    }
    // When the list is empty only the hint shows, but the add button below stays available.
    if (metrics.isEmpty()) {
      // Both text fields blank means nothing was extracted; otherwise the report is descriptive text only.
      val emptyHint = if (rawText.value.isBlank() && rawText2.value.isBlank())
        L10n.t("没有匹配到结构化指标。可以：① 点「增强重识别」，对灰暗/倾斜的照片再试一次；") +
        L10n.t("② 展开原文手动对照；③ 改用模板录入。")
      else L10n.t("本报告为文字类描述（已提取检查所见/结论），无需结构化指标。")
      Text(emptyHint, color = ink2, fontSize = 12.sp)
    }
    metrics.forEachIndexed { i, m ->
      val change = remember(i) { { v: ParsedMetric -> metrics[i] = v } }
      val del: () -> Unit = remember(i) { { metrics.removeAt(i) } }
      MetricRow(metric = m, onChange = change, onRemove = del)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Remembered without a key, so it is built once. It appends a placeholder with empty strings
      // and two nulls.
      val addNew: () -> Unit = remember {
        { metrics.add(ParsedMetric(L10n.t("新指标"), "", "", null, null)) }
      }
      TextButton(
        onClick = addNew,
        content = { Text("＋ 添加一条指标") },
      )
      // The weighted spacer takes the leftover width and pushes the raw-text toggle to the right
      // end.
      Spacer(Modifier.weight(1f))
      val toggle = remember {
        { rawExpanded.value = !rawExpanded.value }
      }
      TextButton(onClick = toggle) {
        Text(
          L10n.t(if (rawExpanded.value) "收起原文" else "查看识别原文"),
          color = ink2,
          fontSize = 12.sp,
        )
      }
    }
  }
}
