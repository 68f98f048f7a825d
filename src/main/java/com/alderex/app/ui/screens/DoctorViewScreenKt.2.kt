package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AppState
import com.alderex.app.data.ProjectStatus
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary

// Read-only summary for the doctor: member profile, status cards, abnormal metrics and ongoing medications.
@Composable
private fun PresentationView(state: AppState, onClick: () -> Unit) {
    val member = state.member
    // Any metric whose flag is not exactly "正常" counts as abnormal, including an empty or
    // differently spelled flag.
    val abnormal = state.metrics.filter { it.flag != "正常" }
    // Only medications marked ongoing reach the medication card, and its header counts only those.
    val ongoingMeds = state.medications.filter { it.ongoing }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Weight is truncated, not rounded, so 72.9 kg shows as 72kg. Gender is translated first,
        // and then the whole assembled line goes through L10n.t again.
        SoftCard { Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { Text(L10n.t(member.name), fontSize = fs(22f, true), fontWeight = FontWeight.Bold, color = ink); Text(L10n.t("${L10n.t(member.gender)} · ${member.age}岁 · ${member.heightCm}cm · ${member.weightKg.toInt()}kg · BMI ${member.bmiText}（${L10n.t(member.bmiCategory)}）"), fontSize = fs(13f, true), color = ink2) } }
        SoftCard {
            SectionHeader("施工/在建项目", "${state.projects.count { it.status == ProjectStatus.Ongoing }} 个在案")
            // At most four ongoing projects are listed, but the header counts them all. For
            // example, 6 ongoing projects show "6 个在案" with four rows.
            state.projects.filter { it.status == ProjectStatus.Ongoing }.take(4).forEach { Text("• ${L10n.t(it.projectName)}（${L10n.t(it.projectTypeTag)}）", fontSize = 12.sp, color = ink2, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            if (state.projects.none { it.status == ProjectStatus.Ongoing }) Text("暂无在建项目", fontSize = 12.sp, color = ink2)
        }
        SoftCard {
            SectionHeader("当前状态", "基线/预警/干预")
            // A null baseline shows a placeholder line in place of the index and explanation.
            state.baseline?.let { Text("基线指数 ${it.index}（${L10n.t(it.statusDesc)}）", fontSize = 13.sp, color = ink); Text(L10n.t(it.explanation), fontSize = 12.sp, color = ink2, maxLines = 3, overflow = TextOverflow.Ellipsis) } ?: Text("暂无基线指数", fontSize = 12.sp, color = ink2)
        }
        SoftCard {
            SectionHeader("异常指标", "${abnormal.size} 项")
            // The semi-quantitative suffix is joined to the flag before translation, so L10n.t
            // receives the combined string.
            if (abnormal.isEmpty()) Text("暂无异常指标", fontSize = 12.sp, color = ink2) else abnormal.forEach { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(L10n.t("${it.indicatorTag}：${it.valueText}"), fontSize = 13.sp, color = ink); Text(L10n.t(it.flag + if (it.semi) "（半定量）" else ""), fontSize = 12.sp, color = Color(it.flagColor)) } }
        }
        SoftCard {
            SectionHeader("检查指标", "${state.metrics.size} 项")
        }
        SoftCard {
            SectionHeader("团队签字", "${state.signatures.size} 条（岗位+角色化操作）")
            // Only the first five signatures are listed, while the header still reports the full
            // count.
            if (state.signatures.isEmpty()) Text("暂无签字记录", fontSize = 12.sp, color = ink2) else state.signatures.take(5).forEach { Text("${L10n.t(it.signerPosition)}（${L10n.t(it.actionKind)}）·${it.signerLabel}", fontSize = 12.sp, color = ink2, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        SoftCard {
            SectionHeader("正在服用药物", "${ongoingMeds.size} 项")
            if (ongoingMeds.isEmpty()) Text("暂无在用药物", fontSize = 12.sp, color = ink2) else ongoingMeds.forEach { Text("• ${L10n.t(it.name)} ${L10n.t(it.dosage)}", fontSize = 13.sp, color = ink) }
        }
        Button(onClick, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = primary), shape = RoundedCornerShape(12.dp)) { Icon(Icons.Outlined.QrCode2, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(L10n.t("生成脱敏分享包（本次就诊）")) }
        Text(L10n.t("仅供就诊参考，不作为诊断依据。"), fontSize = 11.sp, color = ink2, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
    }
}
