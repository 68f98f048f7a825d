/*
 * Offers preset entry templates and a form to fill one in. TemplatePickerScreen groups
 * Templates.all by category into a lazy list and reports the tapped template's id through onPick.
 * TemplateFormScreen takes the resolved TemplateSpec and keeps one text value per field in a list
 * indexed like template.fields. It checks numeric fields and the all-blank case before calling
 * onSaved with the values and the record details.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.Categories
import com.alderex.app.data.Clock
import com.alderex.app.data.RecordSource
import com.alderex.app.data.TemplateSpec
import com.alderex.app.data.Templates
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.CategorySelector
import com.alderex.app.ui.components.DateTimeField
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.LabeledField
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.SourceSelector
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.primary

/**
 * Keeping each template-screen lambda in a top-level val means item and button slots compare equal
 * between recompositions.
 */
private val templateHintItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        L10n.t("选一个模板，字段与参考区间已预设，少打字、少出错。"),
        color = ink2,
        fontSize = 12.sp,
    )
    // Leaves a 12 dp gap below the hint text, inside the same list item.
    Spacer(Modifier.height(12.dp))
}

/**
 * Placed after each group's cards, so consecutive groups are separated by this gap plus the last
 * card's bottom padding.
 */
private val templateGapItem: @Composable LazyItemScope.() -> Unit = {
    // This item holds only a spacer, so it adds 6 dp of vertical gap and draws
    // nothing.
    Spacer(Modifier.height(6.dp))
}

/**
 * The save button content for TemplateFormScreen, shared as one instance.
 */
private val templateSaveLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.t("保存记录"), fontWeight = FontWeight.Bold)
}

/** 模板列表：按分类分组，点选后进入该模板的录入表单。 */
@Composable
fun TemplatePickerScreen(onBack: () -> Unit, onPick: (String) -> Unit) {
    // Templates are grouped once and kept. groupBy keeps the order in which each group first
    // appears in Templates.all, and the template order within each group, so the list follows that
    // source order.
    val groups = remember { Templates.all.groupBy { it.group } }
    Scaffold(topBar = { DetailTopBar(L10n.t("📋 选择录入模板"), onBack) }, containerColor = bg) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            // The hint item and the header items have no key, so they are placed by position. Only
            // template rows carry a key.
            item(content = templateHintItem)
            groups.forEach { (category, specs) ->
                item { SectionHeader(Categories.titleOf(category)); Spacer(Modifier.height(8.dp)) }
                specs.forEach { spec ->
                    item(key = spec.id) {
                        // Modifier order matters here. The bottom padding comes before background,
                        // so the 8 dp gap lies outside the card. clickable comes before the inner
                        // padding, so the whole card, padding included, responds to taps.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .background(Color.White, RoundedCornerShape(14.dp))
                                .border(1.dp, line, RoundedCornerShape(14.dp))
                                .clickable { onPick(spec.id) }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(40.dp).background(bg, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                                Text(spec.emoji, fontSize = 20.sp)
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(L10n.t(spec.title), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text(L10n.t(spec.hint), color = ink2, fontSize = 12.sp)
                            }
                            Text("›", color = ink2, fontSize = 18.sp)
                        }
                    }
                }
                item(content = templateGapItem)
            }
        }
    }
}

/** 参考区间的数字：整数不带小数点。 */
private fun refNum(v: Double?): String =
    if (v == null) "-" else if (v == v.toLong().toDouble()) "${v.toLong()}" else "$v"

/**
 * 按模板录入：每个字段一行（单位、参考区间），另有标题、时间、医院、来源、分类与备注。
 * onSaved 的 values 与 template.fields 一一对应（留空的项由仓库丢弃）。
 */
@Composable
fun TemplateFormScreen(
    template: TemplateSpec,
    onBack: () -> Unit,
    onSaved: (
        title: String, whenText: String, note: String, hospital: String, values: List<String>,
        source: String, category: String, subCategory: String
    ) -> Unit
) {
    // The values list is keyed on template.id and filled from Templates.emptyValues, and values[i]
    // is read for every field index. It therefore needs at least template.fields.size entries, or
    // the field loop throws.
    val values = remember(template.id) { mutableStateListOf<String>().apply { addAll(Templates.emptyValues(template)) } }
    var title by remember { mutableStateOf("") }
    var whenText by remember { mutableStateOf(Clock.nowStamp()) }
    var hospital by remember { mutableStateOf("") }
    var source by remember { mutableStateOf(RecordSource.SELF) }
    // The category defaults to the template's group and the subcategory to its metricName, so a
    // record saved without touching the selector is filed under the template.
    var category by remember { mutableStateOf(template.group) }
    var subCategory by remember { mutableStateOf(template.metricName) }
    var note by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }

    Scaffold(topBar = { DetailTopBar("${template.emoji} ${L10n.t(template.title)}", onBack) }, containerColor = bg) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(L10n.t(template.hint), color = ink2, fontSize = 12.sp)
            SoftCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionHeader(L10n.t("指标"))
                    // Field i always reads and writes values[i], which keeps the values list in
                    // step with template.fields as onSaved expects.
                    template.fields.forEachIndexed { i, f ->
                        LabeledField(
                            f.label, values[i], { values[i] = it },
                            keyboardType = if (f.isNumeric) KeyboardType.Decimal else KeyboardType.Text,
                            singleLine = f.isNumeric,
                            placeholder = f.placeholder,
                            suffix = f.unit.ifBlank { null },
                        )
                        // The range line appears if either bound exists, and refNum turns a
                        // missing bound into "-". For example, low null, high 5.0 and unit
                        // "mmol/L" give "参考 -–5 mmol/L".
                        if (f.low != null || f.high != null) {
                            Text(L10n.t("参考 ${refNum(f.low)}–${refNum(f.high)} ${f.unit}"), color = ink2, fontSize = 11.sp)
                        }
                    }
                    Text(L10n.t("留空的指标不会保存。"), color = ink2, fontSize = 11.sp)
                }
            }
            // The placeholder joins the translated template title and "记录". It is only a hint: an
            // untouched title is still saved as "".
            LabeledField(L10n.t("记录标题"), title, { title = it }, placeholder = L10n.t(template.title) + L10n.t("记录"))
            DateTimeField(L10n.t("记录时间"), whenText, { whenText = it })
            LabeledField(L10n.t("医院名称"), hospital, { hospital = it }, placeholder = L10n.t("如：市人民医院"))
            SourceSelector(source, { source = it }, Modifier.fillMaxWidth())
            CategorySelector(category, subCategory, { category = it }, { subCategory = it })
            LabeledField(L10n.t("备注（可选）"), note, { note = it }, singleLine = false, placeholder = L10n.t(template.placeholder))
            if (error.isNotBlank()) Text(error, color = bad, fontSize = 12.sp)
            Button(
                onClick = {
                    // 数值字段填了非数字时提示；全部留空时不保存。
                    val wrong = template.fields.indices.firstOrNull {
                        // This finds the first numeric field holding text that does not parse
                        // after trimming. For example, " 5.2 " passes while "5,2" fails. Blank
                        // fields are skipped here.
                        template.fields[it].isNumeric && values[it].isNotBlank() && values[it].trim().toDoubleOrNull() == null
                    }
                    error = when {
                        // The bad-number check wins over the all-blank check, and only the first
                        // bad field is named.
                        wrong != null -> L10n.t("「${template.fields[wrong].label}」需要填写数字")
                        values.all { it.isBlank() } -> L10n.t("请至少填写一项指标")
                        else -> ""
                    }
                    if (error.isEmpty()) onSaved(title, whenText, note, hospital, values.toList(), source, category, subCategory)
                },
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary),
                content = templateSaveLabel
            )
        }
    }
}
