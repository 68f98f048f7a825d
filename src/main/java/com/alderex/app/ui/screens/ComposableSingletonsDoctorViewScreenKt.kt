package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary

// Shared composable lambdas (button contents, field labels, edit/delete icons) used by DoctorViewScreen.
internal object `ComposableSingletons$DoctorViewScreenKt` {
  /**
   * The icon's description is null because the text beside it already names the action for
   * accessibility. Icon and text are both white, so they need a contrasting background behind
   * them.
   */
  val `lambda$-1705950535`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.Fullscreen,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color.White)
    Spacer(Modifier.size(6.dp))
    Text(text = L10n.t("👉 展示模式（放大字号 / 隐藏编辑）"),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold)
  }

  /**
   * The RowScope receiver lets this fill a button content slot, which lays its children out in a
   * row.
   */
  val `lambda$2146028507`: @Composable RowScope.() -> Unit = {
    Text(text = L10n.t("＋ 添加"),
        color = primary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold)
  }

  /**
   * With no text beside this icon, contentDescription is the only label a screen reader gets. All
   * edit and delete icons here are 16dp.
   */
  val `lambda$2006522683`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Edit,
        contentDescription = L10n.t("编辑"),
        modifier = Modifier.size(16.dp),
        tint = primary)
  }

  /**
   * Delete takes the bad tint so it reads apart from the primary-tinted edit icon next to it.
   */
  val `lambda$-328862172`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Delete,
        contentDescription = L10n.t("删除"),
        modifier = Modifier.size(16.dp),
        tint = bad)
  }

  val `lambda$-969741050`: @Composable RowScope.() -> Unit = {
    Text(text = L10n.t("＋ 添加"),
        color = primary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold)
  }

  val `lambda$-1261784879`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Edit,
        contentDescription = L10n.t("编辑"),
        modifier = Modifier.size(16.dp),
        tint = primary)
  }

  val `lambda$697797562`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Delete,
        contentDescription = L10n.t("删除"),
        modifier = Modifier.size(16.dp),
        tint = bad)
  }

  /**
   * Save is bold primary and cancel plain ink2, so the confirming action stands out.
   */
  val `lambda$1654474742`: @Composable RowScope.() -> Unit = {
    Text(text = L10n.t("保存"),
        color = primary,
        fontWeight = FontWeight.Bold)
  }

  val `lambda$37034292`: @Composable RowScope.() -> Unit = {
    Text(text = L10n.t("取消"),
        color = ink2)
  }

  /**
   * Field labels for the allergy form. The optional fields say so in their own label text.
   */
  val `lambda$762618846`: @Composable () -> Unit = {
    Text(text = L10n.t("过敏原"))
  }

  val `lambda$-1169695929`: @Composable () -> Unit = {
    Text(text = L10n.t("过敏反应 / 表现（选填）"))
  }

  val `lambda$-1654641178`: @Composable () -> Unit = {
    Text(text = L10n.t("备注（选填）"))
  }

  val `lambda$-1829641312`: @Composable RowScope.() -> Unit = {
    Text(text = L10n.t("保存"),
        color = primary,
        fontWeight = FontWeight.Bold)
  }

  val `lambda$847885534`: @Composable RowScope.() -> Unit = {
    Text(text = L10n.t("取消"),
        color = ink2)
  }

  /**
   * Field labels for the surgery form.
   */
  val `lambda$1573470088`: @Composable () -> Unit = {
    Text(text = L10n.t("手术名称"))
  }

  val `lambda$-358844687`: @Composable () -> Unit = {
    Text(text = L10n.t("备注（选填）"))
  }

  /**
   * No color is set here, so the text takes the content color of the enclosing button. Only the
   * close icon is tinted primary explicitly.
   */
  val `lambda$-1744456104`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.Close,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = primary)
    Spacer(Modifier.size(6.dp))
    Text(text = L10n.t("退出展示模式"),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold)
  }

  /**
   * Emits no UI.
   */
  val `lambda$-2019032626`: @Composable () -> Unit = {
  }

  val `lambda$-1479358360`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Edit,
        contentDescription = L10n.t("编辑"),
        modifier = Modifier.size(16.dp),
        tint = primary)
  }

  val `lambda$1808684305`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Delete,
        contentDescription = L10n.t("删除"),
        modifier = Modifier.size(16.dp),
        tint = bad)
  }

  val `lambda$-2032466278`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Edit,
        contentDescription = L10n.t("编辑"),
        modifier = Modifier.size(16.dp),
        tint = primary)
  }

  val `lambda$483414403`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Delete,
        contentDescription = L10n.t("删除"),
        modifier = Modifier.size(16.dp),
        tint = bad)
  }
}
