package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.Ink
import com.alderex.app.ui.theme.Ink2
import com.alderex.app.ui.theme.PrimaryDark

/**
 * Each val is created once in this object and reused wherever the matching content is needed,
 * since none captures outer state.
 */
object `ComposableSingletons$AnalysisScreenKt` {
    /**
     * Header item for the analysis list; the trailing 14.dp spacer separates it from the first
     * result item.
     */
    internal val `lambda$1656725017`: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = L10n.t("🔍 健康分析"),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = Ink,
                )
                Text(
                    text = L10n.t("本机规则引擎 · 数据不出设备"),
                    fontSize = 12.sp,
                    color = Ink2,
                )
                Spacer(modifier = Modifier.height(14.dp))
        }

    /**
     * Disclaimer card. Padding comes after background in the chain, so the 12.dp inset falls
     * inside the white rounded area.
     */
    internal val `lambda$1205110930`: @Composable LazyItemScope.() -> Unit = {
                Box(
                    modifier = Modifier.fillMaxWidth().background(color = Color.White, shape = RoundedCornerShape(12.dp)).padding(12.dp)
                ) {
                    Column {
                        Text(
                            text = L10n.t("⚠ 分析说明"),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = PrimaryDark,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // The two halves pass through L10n.t separately and are joined with no
                        // separator, so each half is looked up on its own.
                        Text(
                            text = L10n.t("以上结论由本机规则引擎依据国内成人常用诊疗口径生成，仅用于健康信息整理与就诊参考，") +
                                L10n.t("不构成医疗建议、诊断或治疗方案。任何解读与用药调整请以执业医师判断为准。"),
                            fontSize = 11.sp,
                            color = Ink2,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
        }
}
