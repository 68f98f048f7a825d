package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.bad

// ── 表单页（录入）：不捕获状态的按钮 / 选项文案闭包，拆出单例段 ──
@Suppress("ClassName", "LocalVariableName", "ParameterName")
object `ComposableSingletons$FormsKt` {
  /**
   * Captures no state, so one shared instance serves every use; L10n.t runs inside the body, so
   * the label is looked up on each composition.
   */
  internal val `lambda$2129640595`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      L10n.t("保存记录"),
      fontWeight = FontWeight.Bold,
    )
  }

  internal val `lambda$-982614585`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      L10n.t("删除此疾病"),
      fontWeight = FontWeight.Bold,
    )
  }

  internal val `lambda$-1828487517`: @Composable RowScope.() -> Unit = @Composable {
    // White is fixed here rather than taken from the theme.
    Text(
      L10n.t("📷 拍照识别"),
      color = Color.White,
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  internal val `lambda$-670249307`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      L10n.t("🖼 选择图片"),
      fontSize = 13.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }

  internal val `lambda$-1641950433`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      L10n.t("移除图片"),
      color = bad,
      fontSize = 12.sp,
    )
  }

  /**
   * Plain () -> Unit with no RowScope receiver, so it fits only a slot typed that way.
   */
  internal val `lambda$884895294`: @Composable () -> Unit = @Composable {
    Text(
      L10n.t("不关联"),
      fontSize = 12.sp
    )
  }

  internal val `lambda$1517060402`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      L10n.t("删除此用药"),
      fontWeight = FontWeight.Bold,
    )
  }
}
