package com.alderex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line

// Content of the add-record bottom sheet: the input options, the structured
// archive options and the notes below them.
@Composable
private fun AddSheetContent(
    onCancel: () -> Unit,
    onOptionSelected: (String) -> Unit,
) {
    // The first value of each option is the only one not passed through L10n.t, so it stays the
    // same in every locale, while the label and hint are translated.
    val inputOptions = listOf(
        AddOption("模板", L10n.t("模板录入"), L10n.t("血压 / 血糖 / 血常规 / 血脂 / 肝肾功能…"), Icons.Filled.Description),
        AddOption("文字", L10n.t("文字录入"), L10n.t("随手记一段话或自由填写"), Icons.Filled.EditNote),
        AddOption("拍照", L10n.t("拍照录入"), L10n.t("拍报告单，端侧 OCR 自动识别"), Icons.Filled.PhotoCamera),
        AddOption("相册", L10n.t("相册选择"), L10n.t("导入已有报告图片并识别"), Icons.Filled.PhotoLibrary),
        AddOption("PDF", L10n.t("PDF 导入"), L10n.t("体检报告 PDF 逐页识别"), Icons.Filled.PictureAsPdf),
        AddOption("语音", L10n.t("语音录入"), L10n.t("口述血压 / 血糖，自动结构化"), Icons.Filled.Mic),
    )
    val archiveOptions = listOf(
        AddOption("疾病", L10n.t("疾病记录"), L10n.t("起病 / 康复时间，自动判定是否持续治疗"), Icons.Filled.MonitorHeart),
        AddOption("用药", L10n.t("用药记录"), L10n.t("药名 / 用量 / 频次，可关联疾病"), Icons.Filled.Medication),
    )
    Column(
        modifier = Modifier
            .padding(horizontal = 18.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(L10n.t("如何添加记录？"), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = ink)
            Text(
                L10n.t("取消"),
                fontSize = 13.sp,
                color = ink2,
                modifier = Modifier.clickable(onClick = onCancel),
            )
        }
        Spacer(Modifier.height(10.dp))
        // Both groups report through the same onOptionSelected, so the caller tells the choices
        // apart only by the String it receives.
        inputOptions.forEach { OptionRow(it, onOptionSelected) }
        Spacer(Modifier.height(8.dp))
        // A 1 dp full-width box in the line colour divides the input options from the structured
        // archive options.
        Box(Modifier.fillMaxWidth().height(1.dp).background(line))
        Spacer(Modifier.height(8.dp))
        Text(L10n.t("结构化档案"), fontSize = 11.sp, color = ink2)
        Spacer(Modifier.height(4.dp))
        archiveOptions.forEach { OptionRow(it, onOptionSelected) }
        Spacer(Modifier.height(8.dp))
        // This note names the photo, album, PDF and voice inputs and says where each is
        // recognised. Keep it matching inputOptions whenever an input is added, removed or changes
        // how it recognises content.
        Text(
            L10n.t("拍照 / 相册 / PDF 均为端侧 OCR（ML Kit 离线模型），语音为系统识别，图片与音频都不上传。"),
            fontSize = 11.sp,
            color = ink2,
        )
    }
}
