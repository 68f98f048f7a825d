/*
 * Shows a search screen that filters the in-memory AppState lists of records, metrics, diseases
 * and medications by a typed query and lists the matches in up to four sections. The text field
 * writes into a remembered query string, and each recomposition runs searchWithin against the
 * current state, so results follow both typing and later state changes without a separate load
 * step. A blank query shows a prompt, a query with no matches shows an empty message, and
 * otherwise a LazyColumn renders a header and cards for each non-empty section. Only record rows
 * forward ids to the caller's open, edit and delete callbacks; the other sections are
 * display-only.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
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

import com.alderex.app.data.AppState
import com.alderex.app.data.Repository
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.StatusPill
import com.alderex.app.ui.components.SwipeableRow
import com.alderex.app.ui.components.flagColor
import com.alderex.app.ui.theme.Bg
import com.alderex.app.ui.theme.Ink
import com.alderex.app.ui.theme.Ink2
import com.alderex.app.ui.theme.Primary
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line

/**
 * 全局搜索 - 同时检索 records / metrics / diseases / medications。
 */
@Composable
fun SearchScreen(
    state: AppState,
    onBack: () -> Unit,
    onOpenRecord: (Long) -> Unit,
    // Swipe actions on a record row (delete asks for confirmation first).
    onEditRecord: (Long) -> Unit = {},
    onDeleteRecord: (Long) -> Unit = {},
) {
    // The query lives only while this composable stays in composition; it starts empty, so the
    // screen first shows the prompt.
    var query by remember { mutableStateOf("") }
    // Keyed on query, so a fresh empty SearchResult is built whenever the text changes; it is only
    // used while the query is blank.
    val empty = remember(query) {
        Repository.SearchResult(emptyList(), emptyList(), emptyList(), emptyList())
    }
    // Re-run on every recomposition so changes in state show up immediately
    val results = if (query.isNotBlank()) state.searchWithin(query) else empty

    // The Scaffold's inner padding is applied to the Column so the field and list start below the
    // DetailTopBar.
    Scaffold(
        topBar = { DetailTopBar(title = L10n.t("搜索"), onBack = onBack) },
        containerColor = Bg,
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Transparent indicator colours with white containers and a rounded shape give a
            // card-like field with no underline; the placeholder and icon lambdas are file-level
            // values.
            TextField(
                value = query,
                onValueChange = { query = it },
                leadingIcon = searchLeadingIcon,
                placeholder = searchPlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    disabledContainerColor = Color.White,
                    cursorColor = Primary,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
                shape = RoundedCornerShape(12.dp),
            )

            // A blank or whitespace-only query shows the prompt and skips searching, matching the
            // isNotBlank check used to pick results.
            if (query.isBlank()) {
                Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                    Text(L10n.t("输入关键词开始搜索"), color = Ink2, fontSize = 13.sp)
                }
                // Returning from the Column lambda stops composition of everything below, so
                // neither the empty message nor the list appears.
                return@Column
            }
            // Sums all four lists: for example 2 matching records and no other matches gives total
            // 2, so only the records section is drawn.
            val total = results.records.size + results.metrics.size + results.diseases.size + results.medications.size
            // Reached only for a non-blank query that matched nothing in any of the four lists.
            if (total == 0) {
                Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                    Text(L10n.t("没有匹配「$query」的结果"), color = Ink2, fontSize = 13.sp)
                }
                return@Column
            }

            // Sections are emitted in a fixed order (records, metrics, diseases, medications), and
            // each is skipped entirely when its list is empty.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
            ) {
                // Header and spacer share one item so they scroll as a unit above the section's
                // rows.
                if (results.records.isNotEmpty()) {
                    item {
                        SectionHeader(L10n.t("记录（${results.records.size}）"))
                        Spacer(Modifier.height(8.dp))
                    }
                    // Ids from different lists may coincide, so each section prefixes its keys
                    // ("rec", "met", "dis", "med") to keep LazyColumn keys unique across sections.
                    items(results.records, key = { "rec${it.id}" }) { r ->
                        SwipeableRow(
                            onClick = { onOpenRecord(r.id) },
                            onEdit = { onEditRecord(r.id) },
                            onDelete = { onDeleteRecord(r.id) },
                        ) {
                            SoftCard(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                                Column {
                                    // With category "A" and blank subCategory the tag is just the
                                    // translated "A"; with subCategory "B" it becomes "A/B", each
                                    // part translated separately.
                                    val tag = if (r.subCategory.isNotBlank()) "${L10n.t(r.category)}/${L10n.t(r.subCategory)}" else L10n.t(r.category)
                                    Text(L10n.t(r.title), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    Text("$tag · ${r.recordedAt}", color = Ink2, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
                // The leading spacer separates this section from whatever section precedes it.
                if (results.metrics.isNotEmpty()) {
                    item {
                        Spacer(Modifier.height(8.dp))
                        SectionHeader(L10n.t("指标（${results.metrics.size}）"))
                        Spacer(Modifier.height(8.dp))
                    }
                    // Metric rows have no click or swipe handling; the value text is coloured by
                    // flagColor(m.flag).
                    items(results.metrics, key = { "met${it.id}" }) { m ->
                        SoftCard(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                Text(L10n.t(m.name), color = Ink2, fontSize = 13.sp)
                                Text("${m.value} ${m.unit}", color = flagColor(m.flag), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                if (results.diseases.isNotEmpty()) {
                    item {
                        Spacer(Modifier.height(8.dp))
                        SectionHeader(L10n.t("疾病（${results.diseases.size}）"))
                        Spacer(Modifier.height(8.dp))
                    }
                    // Each disease card shows name and onset date on the left and a status pill on
                    // the right driven by d.ongoing.
                    items(results.diseases, key = { "dis${it.id}" }) { d ->
                        SoftCard(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Column {
                                    Text(L10n.t(d.name), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    Text(L10n.t("起病 ${d.onsetDate}"), color = Ink2, fontSize = 11.sp)
                                }
                                // d.ongoing is passed with the "under continuing treatment" and
                                // "recovered" labels.
                                StatusPill(d.ongoing, L10n.t("持续治疗中"), L10n.t("已康复"))
                            }
                        }
                    }
                }
                if (results.medications.isNotEmpty()) {
                    item {
                        Spacer(Modifier.height(8.dp))
                        SectionHeader(L10n.t("用药（${results.medications.size}）"))
                        Spacer(Modifier.height(8.dp))
                    }
                    // Medication name and dosage are shown as given, without passing through
                    // L10n.t.
                    items(results.medications, key = { "med${it.id}" }) { m ->
                        SoftCard(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Column {
                                    Text("${m.name} ${m.dosage}", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    // For an ongoing medication the line reads frequency · start
                                    // date followed by the "起" suffix; otherwise it reads
                                    // frequency · start → end date.
                                    Text(L10n.t("${m.frequency} · ${m.startDate}${if (m.ongoing) " 起" else " → ${m.endDate}"}"), color = Ink2, fontSize = 11.sp)
                                }
                                StatusPill(m.ongoing, L10n.t("服用中"), L10n.t("已结束"))
                            }
                        }
                    }
                }
                // Trailing spacer leaves room below the last card.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

/** 把全量 AppState.records 等拆成 SearchResult，按 query 过滤 */
private fun AppState.searchWithin(qRaw: String): Repository.SearchResult {
    // Trimming and lowercasing makes matching case-insensitive and ignores surrounding spaces: "
    // BP " becomes "bp" and matches a title "Morning BP check".
    val q = qRaw.trim().lowercase()
    // Guards direct callers passing whitespace, returning four empty lists instead of matching
    // every item through contains("").
    if (q.isEmpty()) return Repository.SearchResult(emptyList(), emptyList(), emptyList(), emptyList())
    // Records match on title, note, hospital or category by plain substring; subCategory and
    // recordedAt are not searched.
    val recs = records.filter {
        it.title.lowercase().contains(q) ||
        it.note.lowercase().contains(q) ||
        it.hospital.lowercase().contains(q) ||
        it.category.lowercase().contains(q)
    }
    // value is lowercased like the text fields, so a query can match the metric's value and unit
    // text as well as its name.
    val ms = metrics.filter {
        it.name.lowercase().contains(q) ||
        it.value.lowercase().contains(q) ||
        it.unit.lowercase().contains(q)
    }
    // Diseases match only on name or note.
    val ds = diseases.filter { it.name.lowercase().contains(q) || it.note.lowercase().contains(q) }
    // Medications also match on diseaseName, so searching a disease name can list both the disease
    // and its medications.
    val meds = medications.filter {
        it.name.lowercase().contains(q) ||
        it.dosage.lowercase().contains(q) ||
        it.frequency.lowercase().contains(q) ||
        it.diseaseName.lowercase().contains(q)
    }
    // The screen reads the result as records, metrics, diseases and medications, so this argument
    // order must stay aligned with those fields.
    return Repository.SearchResult(recs, ms, ds, meds)
}

/**
 * Kept as a file-level lambda and passed as the TextField placeholder, shown while the query is
 * empty.
 */
private val searchPlaceholder: @Composable () -> Unit = {
    Text(L10n.t("搜指标、疾病、用药、医院…"), color = ink2, fontSize = 13.sp)
}

/**
 * Leading search icon with no content description, sized 18dp and tinted ink2.
 */
private val searchLeadingIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, null, Modifier.size(18.dp), ink2)
}

private val searchSectionDivider: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
    HorizontalDivider(color = line)
    Spacer(Modifier.height(4.dp))
}
