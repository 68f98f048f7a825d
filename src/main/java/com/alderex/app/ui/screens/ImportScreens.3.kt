package com.alderex.app.ui.screens

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n.t
import com.alderex.app.ui.components.CategorySelector
import com.alderex.app.ui.components.LabeledField
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.SourceSelector
import com.alderex.app.ui.components.TagChip
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Scrolling body of the import screen: status and warning cards, the recognition button and the
// manual entry form with its re-OCR and save buttons.
@Composable
fun ImportScreenContent(
    source: String,
    isRecognizing: MutableState<Boolean>,
    noticeText: MutableState<String>,
    items: SnapshotStateList<ParsedItem>,
    fileName: MutableState<String>,
    saveFlag: MutableState<Boolean>,
    isManualMode: MutableState<Boolean>,
    titleField: MutableState<String>,
    selectedSource: MutableState<String>,
    orgName: MutableState<String>,
    checkTime: MutableState<String>,
    category: MutableState<String>,
    categoryDetail: MutableState<String>,
    ocrText: MutableState<String>,
    ocrNote: MutableState<String>,
    showRecords: MutableState<Boolean>,
    warningInfo: State<String?>,
    warningTarget: MutableState<String?>,
    extraNote: MutableState<String>,
    selectedIds: Set<Long>,
    pageCount: MutableIntState,
    scope: CoroutineScope,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    onImport: (String, String, String, String, String, String, String, String, List<ParsedItem>) -> Unit,
    padding: PaddingValues,
) {
    // Scaffold padding goes outside the scroll and the 16.dp goes inside it, so the inner spacing
    // scrolls with the content.
    Column(
        modifier = Modifier.padding(padding).fillMaxSize()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (isRecognizing.value) {
            SoftCard { Text(recognizingStatusText(source), fontWeight = FontWeight.Bold, color = Color(0xFFCFE46A)) }
        }
        if (noticeText.value.isNotBlank()) {
            SoftCard { Text(noticeText.value, fontWeight = FontWeight.Bold, color = if (noticeText.value.isBlank()) Color.Unspecified else Color(0xFFCFE46A)) }
        }

        // ********** 加入正在对比 的集合提醒 **********
        warningInfo.value?.let { warning ->
            SoftCard(padding = PaddingValues(6.dp)) {
                // A null target is shown as the body-check set. Any value other than the three
                // codes gets the generic label.
                val currentTarget = warningTarget.value ?: "BODY"
                val targetLabel = when (currentTarget) {
                    "BLOOD" -> "血检对比集合"
                    "BODY" -> "体检对比集合"
                    "IMAGING" -> "影像对比集合"
                    else -> "对比集合"
                }
                Text(t("⚠️ 检测到重复检测：$warning"), color = Color(0xFFFF6B6B), fontWeight = FontWeight.Bold)
                Text(t("加入「$targetLabel」对比集合"), color = Color(0xFFFF6B6B), fontSize = 11.sp)

                // ********** 选择对比集合类型按钮 **********
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.spacedBy(4.dp)) {
                    // The button for the current target is disabled and filled, so it doubles as
                    // the selection marker. Tapping another button only changes warningTarget.
                    listOf("血检" to "BLOOD", "体检" to "BODY", "影像" to "IMAGING").forEach { (label, target) ->
                        Button(
                            onClick = { warningTarget.value = target },
                            modifier = Modifier.weight(1f), enabled = currentTarget != target,
                            shape = RoundedCornerShape(10.dp),
                            colors = if (currentTarget == target)
                                ButtonDefaults.buttonColors(containerColor = primary)
                            else
                                ButtonDefaults.outlinedButtonColors()
                        ) { Text(label, fontSize = 11.sp) }
                    }
                }
            }
        }

        // The recognize button is offered only when recognition is idle and manual mode is off.
        // The camera launcher is started with the camera permission string and returns a Boolean.
        // An unrecognised source only sets a notice and launches nothing.
        if (!isRecognizing.value && !isManualMode.value) { Button(onClick = {
            when (source) { "相机" -> cameraLauncher.launch(Manifest.permission.CAMERA); "图片" -> imageLauncher.launch("image/*"); "PDF" -> pdfLauncher.launch(arrayOf("application/pdf")); else -> noticeText.value = t("请选择导入来源") }
        }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = primary)) { Text(recognizeButtonText(source)) }
        Text(t("识别在你的手机上本地完成，图片与文字不会上传。"), color = ink2, fontSize = 11.sp)}

        if (isManualMode.value) {
            LabeledField(t("记录标题"), titleField.value, { titleField.value = it })
            SourceSelector(selectedSource.value, { selectedSource.value = it })
            // 机构名称：只有非自测才显示
            if (selectedSource.value != "自测") {
                // The label and example text switch between hospital and institution wording.
                // Self-test hides this field, but orgName keeps any earlier value.
                LabeledField(
                    if (selectedSource.value == "医院") t("医院名称") else t("机构名称"),
                    orgName.value, { orgName.value = it },
                    placeholder = if (selectedSource.value == "医院") t("如：市人民医院") else t("如：爱康国宾体检中心")
                )
            }

            LabeledField(
                label = t("检验时间"),
                value = checkTime.value,
                onValueChange = { checkTime.value = it },
                placeholder = t("如 2026-11-04 10:30，留空则记为录入时间")
            )
            CategorySelector(category.value, categoryDetail.value, { category.value = it }, { categoryDetail.value = it })
            // 影像检查，或已有识别文字/视觉说明时显示识别结果
            if (category.value == "影像检查" || ocrText.value.isNotBlank() || ocrNote.value.isNotBlank()) {
                SoftCard {
                    Text(t("文字识别结果"), fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    Text(t("CT/MRI 单页影像无法自动提取所见。请粘贴结果/报告中的「所见」原文（可空），再做 AI 评价。"), fontSize = 10.sp, color = ink2)
                    OutlinedTextField(
                        value = ocrText.value, onValueChange = { ocrText.value = it },
                        label = { Text(t("所见 / OCR 文本")) }, modifier = Modifier.fillMaxWidth().height(180.dp)
                    )
                    if (ocrNote.value.isNotBlank()) { Spacer(Modifier.height(4.dp)); Text(t("视觉说明：") + ocrNote.value, fontSize = 11.sp) }
                }
            }

            // The add-item card is hidden only when there are no items but OCR text or a visual
            // note exists. Because the draft fields are remembered inside the card, hiding it
            // discards anything typed there.
            if (items.isEmpty() && (ocrText.value.isNotBlank() || ocrNote.value.isNotBlank())) { } else {
                SoftCard {
                    Text(t("手动添加"))
                    var itemName by remember { mutableStateOf("") }; var itemValue by remember { mutableStateOf("") }; var itemReference by remember { mutableStateOf("") }; var itemResultStatus by remember { mutableStateOf("") }; var itemUnit by remember { mutableStateOf("") }
                    LabeledField(t("项目名称"), itemName, { itemName = it }); LabeledField(t("结果"), itemValue, { itemValue = it }); LabeledField(t("参考值"), itemReference, { itemReference = it })
                    Text(t("结果状态"), fontWeight = FontWeight.Bold); Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp)) {
                        listOf("偏低","正常","偏高","异常").forEach { s -> TagChip(s, selected = itemResultStatus == s, onClick = { itemResultStatus = s }, modifier = Modifier.weight(1f), containerColor = if(itemResultStatus==s) Color(0xFFF3A90A) else Color(0x1A45D37A)) }
                    }
                    LabeledField(t("单位（如 cm）"), itemUnit, { itemUnit = it })
                    // Adds only when both name and value are non-blank. Inserting at index 0 keeps
                    // the newest entry on top. A blank status falls back to normalStatus(). All
                    // draft fields are cleared afterwards so the next entry starts empty.
                    Button({ if (itemName.isNotBlank() && itemValue.isNotBlank()) { items.add(0, ParsedItem(itemName, itemValue, itemReference, itemResultStatus.ifBlank { normalStatus() }, "", unit = itemUnit)); itemName=""; itemValue=""; itemReference=""; itemResultStatus=""; itemUnit="" } }, shape=RoundedCornerShape(10.dp)){Text(t("识别出的结构化项目"))}
                }}
            // Hidden for PDF imports or when no file name is stored. Takes the first file from
            // readAll whose scaled bitmap (bound 2048) and kind bytes both load, and passes that
            // one bitmap as both OCR arguments. ocrText is replaced only when ocrImage returns
            // non-null, so an empty result keeps the current text. Any thrown error lands in
            // noticeText instead of escaping the coroutine.
            if (fileName.value.isNotBlank() && source != "PDF") OutlinedButton({ scope.launch { runCatching { val(r,bmp,_)=withContext(Dispatchers.IO){for(u in fileHandler.readAll(fileName.value)){val rr=fileHandler.loadScaledBitmap(u,2048);val d=fileHandler.fileKindBytes(u).first.toByteArray();if(rr!=null&&d!=null)return@withContext Triple(rr,rr,d)};Triple(null,null,null)};if(r!=null&&bmp!=null)ocrImage(r,bmp)?.let{ocrText.value=it} }.onFailure{noticeText.value="OCR 失败：${it.message}"} } }, modifier=Modifier.fillMaxWidth(), shape=RoundedCornerShape(12.dp)){Text(t("重新 OCR"))}
            // When extraNote is blank, a fixed message is shown in the muted colour instead of an
            // empty selectable area.
            if (showRecords.value) { SoftCard { Text(t("拍照 OCR 文字"), fontWeight = FontWeight.Bold); SelectionContainer { Text(extraNote.value.ifBlank { t("这段图片没有识别到可读文字。") }, color = if (extraNote.value.isBlank()) ink2 else Color.Unspecified ) } } }

            Text(t("OCR 只做辅助，保存前请对照原图核对数值。识别不到的项可以用「手动添加一项」补录。"), color = ink2, fontSize = 11.sp)
            Button(
                onClick = {
                    val parsedItems = items.filter { it.name.isNotBlank() && it.value.isNotBlank() }
                    val saveTitle = titleField.value.trim()
                    val saveNote = orgName.value.ifBlank { ocrNote.value.ifBlank { fileName.value } }

                    onImport(
                        saveTitle,      // 记录标题
                        selectedSource.value,     // 来源（医院/机构/自测）
                        orgName.value,  // 机构名称
                        checkTime.value, // 检验时间（可选）
                        category.value,
                        categoryDetail.value,
                        ocrText.value,
                        saveNote,      // 备注
                        parsedItems,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary)
            ) { Text(t("保存")) }
        }
    }
}
