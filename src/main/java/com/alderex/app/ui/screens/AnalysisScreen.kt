/*
 * Builds the analysis tab as one scrolling list from a report that HealthAnalyzer.analyze computes
 * from the AppState. Every item reads from that single remembered report object. The list shows
 * the headline, summary and data freshness in a tinted box, then the insight cards, the suggestion
 * bullets and the coverage rows, each group under an AnalysisSectionTitle. The header and closing
 * note are the shared lambdas defined at the bottom, so they are built once and reused on every
 * composition.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.analysis.HealthAnalyzer
import com.alderex.app.analysis.Insight
import com.alderex.app.analysis.Severity
import com.alderex.app.data.AppState
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.TagPill
import com.alderex.app.ui.theme.Ink
import com.alderex.app.ui.theme.Ink2
import com.alderex.app.ui.theme.PrimaryDark
import com.alderex.app.ui.theme.WarnSoft
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.badSoft
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.ok
import com.alderex.app.ui.theme.okSoft
import com.alderex.app.ui.theme.softBlue
import com.alderex.app.ui.theme.warn

/** 分析 tab：本机规则引擎 [HealthAnalyzer] 的结论、建议与体检项目覆盖。 */
@Composable
fun AnalysisScreen(state: AppState) {
    // Re-run only when the member's data changes.
    val report = remember(state) { HealthAnalyzer.analyze(state) }
    // contentPadding insets the content by 16dp on every side inside the scrolling area, so the
    // padding scrolls with the first and last items instead of staying fixed on screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg),
        contentPadding = PaddingValues(16.dp),
    ) {
        // The shared header lambda is passed in directly, so no new lambda is created for it on
        // each recomposition.
        item(content = analysisHeaderItem)
        // Background comes before padding in this chain, so the 14dp inset falls inside the tinted
        // rounded box. The trailing 14dp spacer sits outside the box but belongs to the same list
        // item.
        item {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(softBlue, RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Text(report.headline, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Ink)
                Spacer(Modifier.height(4.dp))
                Text(report.summary, fontSize = 12.sp, color = Ink2)
                Spacer(Modifier.height(4.dp))
                Text(report.dataFreshness, fontSize = 11.sp, color = PrimaryDark)
            }
            Spacer(Modifier.height(14.dp))
        }
        // The insights title and cards are left out entirely when there are no insights. The
        // suggestions and coverage titles below are always shown, even when their lists are empty.
        if (report.insights.isNotEmpty()) {
            // The count is placed into the text before it reaches L10n.t, so L10n.t receives a
            // different string for each count, for example one ending in （3） for three insights.
            item { AnalysisSectionTitle(L10n.t("分析结论（${report.insights.size}）")) }
            items(report.insights.size) { index -> InsightCard(report.insights[index]) }
        }
        item { AnalysisSectionTitle(L10n.t("建议动作")) }
        // Each suggestion becomes one lazy item with a bullet prefix. The text is shown as given,
        // without L10n.t.
        items(report.suggestions.size) { index ->
            Text("• " + report.suggestions[index], fontSize = 13.sp, color = Ink, modifier = Modifier.padding(bottom = 6.dp))
        }
        item { AnalysisSectionTitle(L10n.t("体检项目覆盖")) }
        items(report.coverage.size) { index ->
            val c = report.coverage[index]
            // The bottom padding here gives the 6dp gap between coverage rows, because the list
            // itself adds no spacing.
            Row(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
                // A covered item shows a check in the ok colour, and an uncovered one shows an
                // open circle in Ink2.
                Text(if (c.covered) "✓" else "○", color = if (c.covered) ok else Ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                // weight(1f) makes the name take the width the mark and label leave over, which
                // pushes the label to the right edge.
                Text(L10n.t(c.name), color = Ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text(L10n.t(c.label), color = Ink2, fontSize = 12.sp)
            }
        }
        // The disclaimer note is always the last item, after the coverage rows.
        item(content = analysisNoteItem)
    }
}

/**
 * Puts 6dp above and 8dp below each section header, so two consecutive sections sit 14dp apart
 * around the title.
 */
@Composable
private fun AnalysisSectionTitle(title: String) {
    Spacer(Modifier.height(6.dp))
    SectionHeader(title)
    Spacer(Modifier.height(8.dp))
}

/** 一条结论：严重程度着色的标签 + 标题 + 说明。 */
@Composable
private fun InsightCard(insight: Insight) {
    // The when is used as a value and has no else branch, so it must cover every Severity. A new
    // severity value will not compile until a colour pair is added here.
    val (color, soft) = when (insight.severity) {
        Severity.WARNING -> bad to badSoft
        Severity.ATTENTION -> warn to WarnSoft
        Severity.INFO -> ok to okSoft
    }
    // The 10dp bottom padding comes before the background and border, so it forms a gap between
    // cards outside the white area. The 12dp padding that comes after them is the inner inset.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(1.dp, line, RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        // The tag pill keeps its natural width. The title's weight(1f) takes the rest of the row,
        // so a long title wraps instead of pushing the pill out of view.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TagPill(insight.tag, color, soft)
            Text(insight.title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Ink, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(4.dp))
        Text(insight.detail, fontSize = 12.sp, color = Ink2)
    }
}

// ── LazyList items ─────────────────────────────────────────────────────────
/**
 * Header item for the analysis list; the trailing 14.dp spacer separates it from the first
 * result item.
 */
private val analysisHeaderItem: @Composable LazyItemScope.() -> Unit = {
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
private val analysisNoteItem: @Composable LazyItemScope.() -> Unit = {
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
