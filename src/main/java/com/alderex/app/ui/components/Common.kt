/*
 * Shared Compose building blocks for the record screens: status and source colour rules, tag
 * pills, segmented selectors for data source and two-level category, a detail top bar, cards, form
 * fields and spacers. The colour functions map a flag or source string to a foreground and
 * background pair that TagPill draws, and FlagTag and SourceTag join the two, with SourceTag first
 * folding raw sources through displaySource. Most visible text goes through L10n.t at the point of
 * drawing, so callers pass untranslated keys. The selectors hold no state: they read the current
 * value from parameters and report taps through callbacks, so the caller must store the new value
 * for the highlight to move.
 */
package com.alderex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.Categories
import com.alderex.app.data.RecordSource
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.WarnSoft
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.badSoft
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.ok
import com.alderex.app.ui.theme.okSoft
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue
import com.alderex.app.ui.theme.softTeal
import com.alderex.app.ui.theme.teal
import com.alderex.app.ui.theme.warn

/** 标记（偏低/偏高/异常/临界…）对应的状态色。 */
fun flagColor(flag: String) = when (flag) {
    "偏低", "偏高", "异常" -> bad
    "临界" -> warn
    else -> ok
}

/**
 * Background twin of flagColor with the same three groups, so a pill's text and fill always come
 * from matching branches; an empty or unknown flag falls to the ok pair.
 */
fun flagBg(flag: String) = when (flag) {
    "偏低", "偏高", "异常" -> badSoft
    "临界" -> WarnSoft
    else -> okSoft
}

/**
 * 数据来源的着色规则：
 *  - OCR / PDF / 医院 → primary
 *  - 机构            → teal
 *  - 语音            → 紫色
 *  - 其余（含自测）   → ink2
 */
fun sourceColor(source: String) = when (source) {
    "OCR", "PDF", "医院" -> primary
    "机构" -> teal
    "自测" -> ink2
    "语音" -> Color(0xFF7C5CFF)
    else -> ink2
}

/**
 * Only 医院 and 机构 get their own fill; every other source, including OCR, PDF and 语音, shares one
 * light fill, so OCR shows primary text on that fill rather than on softBlue.
 */
fun sourceBg(source: String) = when (source) {
    "医院" -> softBlue
    "机构" -> softTeal
    else -> Color(0xFFEEF3F8)
}

/**
 * 通用"圆角小标签"，文字经 [L10n] 翻译后显示。
 */
@Composable
fun TagPill(text: String, color: Color, bg: Color, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so outer padding or sizing sits outside the
    // rounded background.
    Box(
        modifier
            .background(bg, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        // Translation happens here, so callers hand in the raw key rather than display text.
        Text(
            L10n.t(text),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** 按 [flagColor] / [flagBg] 着色的标记标签。 */
@Composable
fun FlagTag(flag: String) {
    // The raw flag is both the colour lookup key and the text, so it must stay untranslated when
    // passed in; translating it first would send every flag to the else branches.
    TagPill(flag, flagColor(flag), flagBg(flag))
}

/**
 * 把原始来源归并到展示用的三类（见 [sourceColor]）：
 * - 医院/机构/自测 原样返回；
 * - OCR/PDF/拍照/相册 → 医院；
 * - 空或其他 → 自测。
 */
fun displaySource(raw: String): String = when (raw) {
    "医院", "机构", "自测" -> raw
    "OCR", "PDF" -> "医院"
    "拍照", "相册" -> "医院"
    "" -> "自测"
    else -> "自测"
}

/**
 * Example: "拍照" becomes "医院" and draws primary text on softBlue; "" becomes "自测" and draws ink2 on
 * the shared light fill.
 */
@Composable
fun SourceTag(source: String) {
    // Normalising before colouring means only 医院, 机构 or 自测 reach sourceColor from here, so its
    // OCR, PDF and 语音 branches are not used by this tag.
    val s = displaySource(source)
    TagPill(s, sourceColor(s), sourceBg(s))
}

/* 取时间戳中空格前的日期 / 空格后的时间部分。 */
fun compactDate(stamp: String): String = stamp.substringBefore(' ').trim()
/**
 * The "" default gives an empty time when the stamp has no space, while compactDate then returns
 * the whole trimmed stamp; "D T" splits into "D" and "T".
 */
fun compactTime(stamp: String): String = stamp.substringAfter(' ', "").trim()

/**
 * 数据来源分段选择，选项取自 [RecordSource.all]。
 *
 * 当前值不在可选项中时按「自测」显示为选中。
 */
@Composable
fun SourceSelector(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = L10n.t("数据来源"),
) {
    // Only the highlight falls back; value itself is left alone and onChange is not called, so an
    // out-of-list value stays in the caller's state until the user taps a segment.
    val selected = if (value in RecordSource.all) value else "自测"
    Column(modifier) {
        Text(L10n.t(label), color = ink2, fontSize = 12.sp)
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFF2F7FC), RoundedCornerShape(12.dp))
                .padding(4.dp),
        ) {
            // Each option gets an equal-width segment through weight(1f), so the row width is
            // split evenly whatever the option count.
            for (s in RecordSource.all) {
                val isSel = s == selected
                // clickable comes before the vertical padding, so the whole padded segment is
                // tappable; only the selected one gets the white fill and primary border.
                Box(
                    Modifier
                        .weight(1f)
                        .background(if (isSel) Color.White else Color.Transparent, RoundedCornerShape(9.dp))
                        .then(if (isSel) Modifier.border(1.dp, primary, RoundedCornerShape(9.dp)) else Modifier)
                        .clickable { onChange(s) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        L10n.t(s),
                        color = if (isSel) primary else ink2,
                        fontSize = 13.sp,
                        fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/**
 * "进行中 / 已结束"两态状态胶囊。
 */
@Composable
fun StatusPill(ongoing: Boolean, ongoingLabel: String, finishedLabel: String) {
    // Ongoing uses the warn pair and finished the ok pair; both labels are translated by TagPill.
    if (ongoing) TagPill(ongoingLabel, warn, WarnSoft) else TagPill(finishedLabel, ok, okSoft)
}

/**
 * 二级分类选择器：顶部主类胶囊 + 其下当前主类的子类 chips。
 *
 * - 切主类时，若新主类有多个子类且现有 sub 不在其中，则重置为「其他」；
 * - sub chips 用 FilterChip。
 */
@Composable
fun CategorySelector(
    main: String,
    sub: String,
    onMainChange: (String) -> Unit,
    onSubChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = L10n.t("分类"),
) {
    // An unknown main has no entry in Categories.subs, so the list is empty and no sub chips are
    // drawn.
    val subs = Categories.subs[main] ?: emptyList()
    Column(modifier) {
        Text(L10n.t(label), color = ink2, fontSize = 12.sp)
        Spacer(Modifier.size(4.dp))

        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFF2F7FC), RoundedCornerShape(12.dp))
                .padding(4.dp),
        ) {
            for (m in Categories.main) {
                val isSel = m == main
                Box(
                    Modifier
                        .weight(1f)
                        .background(if (isSel) Color.White else Color.Transparent, RoundedCornerShape(9.dp))
                        .then(if (isSel) Modifier.border(1.dp, primary, RoundedCornerShape(9.dp)) else Modifier)
                        .clickable {
                            // The new main is reported first; ns is looked up from the tapped m,
                            // not from the main parameter, because the parameter still holds the
                            // old value during this click. Example: new subs [A, 其他] with sub "B"
                            // resets to "其他"; a new main with a single sub leaves sub unchanged
                            // even if it does not match.
                            onMainChange(m)
                            val ns = Categories.subs[m] ?: emptyList()
                            // 多子类主类下若当前 sub 不在其中，重置为「其他」
                            if (ns.size > 1 && sub !in ns) onSubChange("其他")
                        }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // maxLines = 1 keeps the narrow weighted cells one line tall so the segments
                    // stay level.
                    Text(
                        L10n.t(m),
                        color = if (isSel) primary else ink2,
                        fontSize = 12.sp,
                        fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                    )
                }
            }
        }

        Spacer(Modifier.size(6.dp))
        // A plain Row neither wraps nor scrolls, so every sub chip shares one line of the
        // available width.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (s in subs) {
                val sel = s == sub
                // Only the chip equal to sub is shown selected; tapping calls onSubChange alone
                // and leaves main untouched.
                FilterChip(
                    selected = sel,
                    onClick = { onSubChange(s) },
                    label = { Text(L10n.t(s), fontSize = 12.sp) },
                )
            }
        }
    }
}

/**
 * 详情页顶栏：返回键 + 标题，可选右侧「保存」文字按钮。
 *
 * [onSave] 为 null 时不渲染右侧动作。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailTopBar(
    title: String,
    onBack: () -> Unit,
    onSave: (() -> Unit)? = null,
    saveText: String = L10n.t("保存"),
) {
    // The title is translated here, while saveText is drawn as given because its default is
    // already translated; the back icon reuses the shared backIcon lambda.
    TopAppBar(
        title = { Text(L10n.t(title), fontWeight = FontWeight.Bold) },
        navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
        actions = {
            if (onSave != null) {
                // The action slot is filled only when onSave is non-null, so screens without
                // saving show no right-hand button.
                TextButton(onClick = onSave) {
                    Text(saveText, color = primary, fontWeight = FontWeight.Bold)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.White, titleContentColor = ink, navigationIconContentColor = ink,
        ),
    )
}

// Shared composable lambdas for the components in Common.kt
/**
 * Kept in one value so every use shares one lambda. L10n.t runs each time the icon is
 * composed.
 */
internal val backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = L10n.t("返回"),
            )
        }

/** 区块小标题：粗体、15sp、ink 色。 */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    // The text is translated before drawing, so callers pass the key.
    Text(L10n.t(text), modifier, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/**
 * 白底圆角描边卡片（边框 = [line]），内容纵向排列。
 */
@Composable
fun SoftCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(14.dp),
    content: @Composable () -> Unit,
) {
    // Padding is applied after the border, so the content sits inside the 1dp line rather than
    // under it.
    Column(
        modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(14.dp))
            .border(1.dp, line, RoundedCornerShape(14.dp))
            .padding(padding),
    ) {
        content()
    }
}

/** 居中展示的占位文案。 */
@Composable
fun EmptyHint(text: String) {
    // Vertical padding of 40dp gives the hint room even inside an otherwise empty list.
    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
        Text(L10n.t(text), color = ink2, fontSize = 13.sp)
    }
}

/**
 * 表单全宽 [OutlinedTextField]，统一到 [primary] 焦点色 + 圆角12 主题。
 *
 * [placeholder] 非空时作为占位文字；[supportingText] 非空时显示在框下；[suffix] 非空时在右侧展示，不改变 value。
 */
@Composable
fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    placeholder: String = "",
    suffix: String? = null,
    supportingText: String = "",
) {
    // The placeholder lambda is always passed but draws nothing when empty, whereas supportingText
    // and the suffix pass null to leave their slots out; the suffix lives in the trailing icon
    // slot, so it is never part of the value, and disabled borders and labels reuse the unfocused
    // colours.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier.fillMaxWidth(),
        enabled = enabled, label = { Text(L10n.t(label)) },
        placeholder = { if (placeholder.isNotEmpty()) Text(L10n.t(placeholder)) },
        supportingText = if (supportingText.isNotEmpty()) { { Text(L10n.t(supportingText)) } } else null,
        trailingIcon = if (suffix != null) { { Text(L10n.t(suffix), color = ink2, fontSize = 13.sp, modifier = Modifier.padding(end = 12.dp)) } } else null,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = primary, unfocusedBorderColor = line, disabledBorderColor = line,
            focusedLabelColor = primary, unfocusedLabelColor = ink2, disabledLabelColor = ink2,
        ),
    )
}

/** 垂直间距的省略写法（等价于 `Spacer(Modifier.size(N.dp))`）。 */
@Composable
fun VSpace(size: Int) = Spacer(Modifier.size(size.dp))

/** 水平间距的省略写法（与 [VSpace] 相同）。 */
@Composable
fun RowSpace(size: Int) = Spacer(Modifier.size(size.dp))
