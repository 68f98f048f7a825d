/*
 * Holds reusable composable slot lambdas that each draw one string looked up through L10n.t; the
 * RowScope receivers let them be passed wherever a row-scoped content lambda is expected.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ink2

/**
 * The looked-up content description gives this 16 dp delete icon an accessible name, and the bad
 * tint sets it apart from neutral controls.
 */
internal val removeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, contentDescription = L10n.t("移除"), modifier = Modifier.size(16.dp), tint = bad)
}
internal val parseTextLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.t("解析文本"), fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
/**
 * The secondary ink color and smaller size, with no bold weight, make this fallback label read as
 * less prominent than the bold labels.
 */
internal val manualInputLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.t("识别不了？改手动输入"), color = ink2, fontSize = 12.sp)
}
internal val saveAsRecordLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.t("保存为记录"), fontWeight = FontWeight.Bold)
}
