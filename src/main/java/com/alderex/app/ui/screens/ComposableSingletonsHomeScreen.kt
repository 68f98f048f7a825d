package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.theme.ink2

// ── HomeScreen：依赖 L10n 的区块头 / 空态文案，拆出 trailing 单例 ──
@Suppress("ClassName", "LocalVariableName", "ParameterName")
object `ComposableSingletons$HomeScreenKt` {
  /**
   * Item content for a lazy list; the L10n.t lookups run each time this item composes, not once
   * when the object is created.
   */
  internal val `lambda$931314337`: @Composable LazyItemScope.() -> Unit = @Composable {
    // SpaceBetween pins the header to the left and the order hint to the right; Top aligns both by
    // their top edges when their heights differ.
    Row(
      Modifier
        .fillMaxWidth()
        .padding(bottom = 10.dp),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      SectionHeader(L10n.t("检验 · 影像时间轴"))
      Text(L10n.t("按时间倒序"), fontSize = 12.sp, color = ink2)
    }
  }

  internal val `lambda$1511039006`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
      L10n.t("还没有检验或影像检查记录，点右下角 ＋ 添加"),
      modifier = Modifier.padding(vertical = 40.dp),
      fontSize = 13.sp,
      color = ink2,
    )
  }
}
