/*
 * Builds the category tab as a lazy list with one tappable card per main category in
 * Categories.main, followed by a card for the doctor view. Record counts are computed once per
 * records list by grouping each record's normalised main category, and each card looks up its own
 * count. Icon and hint for each card come from Categories.meta. Taps do not navigate here; they
 * call onOpenCategory with the category or onOpenDoctor.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.data.AppState
import com.alderex.app.data.Categories
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue

/** 分类 tab：五个一级分类（点开分类详情）与就医视图入口。 */
@Composable
fun CategoryScreen(
    state: AppState,
    onOpenDoctor: () -> Unit,
    onOpenCategory: (String) -> Unit,
) {
    // Counted by normalised main category, the same test CategoryDetailScreen filters by.
    val counts = remember(state.records) {
        // For example, three records whose categories normalise to A, A and B give {A=2, B=1}.
        state.records.groupingBy { Categories.normalizeMain(it.category) }.eachCount()
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg),
        contentPadding = PaddingValues(16.dp),
    ) {
        item(content = categoryHeaderItem)
        // Cards appear in the order of Categories.main, and each passes its own main value to the
        // click handler.
        items(Categories.main.size) { index ->
            val main = Categories.main[index]
            // A category missing from meta gets an empty icon and an empty hint instead of
            // failing.
            val (icon, hint) = Categories.meta[main] ?: ("" to "")
            // The 10dp bottom padding lies outside the background, border and click area, so the
            // gap between cards does not respond to taps. clickable comes before the inner 14dp
            // padding, so that padding is inside the tappable card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .border(1.dp, line, RoundedCornerShape(14.dp))
                    .clickable { onOpenCategory(main) }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(softBlue, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center,
                ) { Text(icon, fontSize = 20.sp) }
                Spacer(Modifier.width(12.dp))
                // weight(1f) lets the name and hint take the width left over, which keeps the
                // count at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(L10n.t(main), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(L10n.t(hint), color = ink2, fontSize = 11.sp)
                }
                // A category with no records shows 0. The number is placed into the text before
                // L10n.t sees it.
                Text(L10n.t("${counts[main] ?: 0} 条"), color = primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        item {
            // This 6dp spacer adds to the last category card's 10dp bottom padding, giving 16dp
            // above the doctor card.
            Spacer(Modifier.height(6.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(primary, RoundedCornerShape(14.dp))
                    .clickable { onOpenDoctor() }
                    .padding(14.dp),
            ) {
                Text(L10n.t("🩺 就医视图"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(L10n.t("疾病史 · 用药史"), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

