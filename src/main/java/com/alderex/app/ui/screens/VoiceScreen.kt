/*
 * Runs a speech-entry screen: it starts recognition on first display and shows the live
 * transcript, then turns the final text into editable metric rows that the user saves with a
 * category, subcategory and source. A remembered VoiceInput pushes partial text, final text,
 * errors and start/stop events into local Compose state. That state drives the pulsing mic, the
 * status line and the extracted list. When recognition is unavailable, permission is refused, or
 * the user opts out, manual mode takes over and the typed text goes through the same VoiceParser.
 * Save hands a copy of the rows and the transcript to onSave.
 */
package com.alderex.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.alderex.app.data.MetricItem
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.CategorySelector
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.FlagTag
import com.alderex.app.ui.components.LabeledField
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.SourceSelector
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue
import com.alderex.app.ui.theme.warn
import com.alderex.app.voice.VoiceInput
import com.alderex.app.voice.VoiceParser

/** 语音录入：使用系统语音识别，应用不录音、不上传。不可用/无权限时允许手动输入口述文本。 */
@Composable
fun VoiceScreen(
    onBack: () -> Unit,
    onSave: (items: List<MetricItem>, text: String, category: String, subcategory: String, source: String) -> Unit
) {
    val ctx = LocalContext.current
    // Holds the partial, then final, transcript. It is also the text passed to onSave, so a
    // successful manual parse copies the typed text here.
    var live by remember { mutableStateOf("") }
    // Set only from the recognizer callbacks. It drives the mic colour, the pulse target and the
    // status line.
    var listening by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Once true, the transcript card is hidden and mic taps are ignored. Only a granted permission
    // result sets it back to false.
    var manual by remember { mutableStateOf(false) }
    var manualText by remember { mutableStateOf("") }
    // Defaults preselect the first category and source. Both CategorySelectors below bind to these
    // same variables.
    var category by remember { mutableStateOf("生命体征") }
    var subcategory by remember { mutableStateOf("") }
    var source by remember { mutableStateOf("自测") }
    // A snapshot list, so clearing it, replacing an element or removing one recomposes the
    // extracted rows.
    var items = remember { mutableStateListOf<MetricItem>() }

    // Remembered so one recognizer lives across recompositions. Its callbacks write straight into
    // the state above, and onFinal replaces every row with the parse result.
    val input = remember {
        VoiceInput(
            ctx,
            onPartial = { live = it },
            onFinal = { text ->
                listening = false
                live = text
                val parsed = VoiceParser.parse(text)
                items.clear(); items.addAll(parsed)
                if (parsed.isEmpty()) error = L10n.t("没有解析出指标，可在下方手动补充。")
            },
            onError = { e -> listening = false; error = e },
            onStart = { listening = true },
            onEnd = { listening = false }
        )
    }
    // Ties the recognizer's cleanup to this screen leaving composition.
    DisposableEffect(Unit) { VoiceInputDisposable(input) }

    // Must be registered during composition, before ensureAndStart can launch it. A denial
    // switches to manual mode with an explanation instead of retrying.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) { manual = false; input.start() }
        else { error = L10n.t("未授权麦克风，已切换为手动输入。"); manual = true }
    }
    // Checks in a fixed order: clear any old error, then recognizer availability, then
    // RECORD_AUDIO. Starting is deferred to the permission callback when the permission is not yet
    // held.
    fun ensureAndStart() {
        error = ""
        // With no recognition service, the permission prompt is skipped entirely.
        if (!input.available) { manual = true; error = L10n.t("本机未安装语音识别服务，请手动输入口述内容。"); return }
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) input.start() else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // 进入页面自动开始监听
    LaunchedEffect(Unit) { ensureAndStart() }
    // The scale target is 1.12 only while listening and 1 otherwise, so the 700 ms reversing tween
    // gives a visible pulse (92 dp to about 103 dp) only during listening.
    val infinite = rememberInfiniteTransition(label = "pulse")
    val pulse by infinite.animateFloat(
        initialValue = 1f, targetValue = if (listening) 1.12f else 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "scale"
    )

    Scaffold(topBar = { DetailTopBar(L10n.t("🎤 语音录入"), onBack) }, containerColor = bg) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 麦克风按钮 + 呼吸动画
            Box(
                Modifier.size(92.dp).scale(if (manual) 1f else pulse)
                    .background(if (listening) bad else softBlue, RoundedCornerShape(50))
                    .clickable { if (!manual) ensureAndStart() },
                contentAlignment = Alignment.Center
            ) {
                // The round button behind this icon stays at scale 1 and ignores taps in manual
                // mode. Red background with a white icon marks active listening.
                Icon(Icons.Filled.Mic, L10n.t("开始录音"), Modifier.size(40.dp),
                    tint = if (listening) Color.White else primary)
            }
            Spacer(Modifier.height(12.dp))
            // Manual mode takes precedence over listening when picking the status line.
            Text(
                if (manual) L10n.t("手动输入模式") else if (listening) L10n.t("正在聆听…") else L10n.t("点击麦克风开始"),
                color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold
            )
            Text(L10n.t("系统语音服务端侧识别，应用不录音、不上传"), color = ink2, fontSize = 11.sp)
            Spacer(Modifier.height(14.dp))

            // Live transcript and the spoken example appear only outside manual mode.
            if (!manual) {
                // 实时转写
                SoftCard {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                        Text(L10n.t("实时转写"), color = ink2, fontSize = 12.sp)
                        Text(
                            if (live.isBlank()) L10n.t("（等待语音…）") else live,
                            color = if (live.isBlank()) ink2 else ink, fontSize = 14.sp
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(L10n.t("试着说：「今天早上血压 128 82，心率 72」"), color = ink2, fontSize = 11.sp)
            }
            // One shared error line serves recognizer errors, permission and availability
            // messages, and parse failures.
            if (error.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = warn, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))

            // 结构化提取
            if (items.isNotEmpty()) {
                SoftCard {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        SectionHeader(L10n.t("结构化提取（可修改）"))
                        // The index addresses the row being edited or removed. A value edit
                        // replaces the element with a copy so the list notices the change.
                        items.forEachIndexed { i, it ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Weights 1.4 : 1 : 0.8 split the row width after spacing and the
                                // delete button into roughly 44% name, 31% value and 25% unit.
                                Box(Modifier.weight(1.4f), contentAlignment = Alignment.TopStart) {
                                    Text(L10n.t(it.name), color = ink, fontSize = 13.sp) }
                                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                    LabeledField(L10n.t("数值"), it.value, { v -> items[i] = items[i].copy(value = v) },
                                        keyboardType = KeyboardType.Decimal) }
                                Box(Modifier.weight(0.8f), contentAlignment = Alignment.TopStart) {
                                    Text(L10n.t(it.unit), color = ink2, fontSize = 11.sp) }
                                // Deleting a row empties the list once the last one goes, which
                                // hides this card and disables Save.
                                IconButton({ items.removeAt(i) }, Modifier.size(26.dp)) { removeIcon() }
                            }
                            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                FlagTag(it.flag)
                                // A missing bound is shown as a dash, so a row with only an upper
                                // limit reads like "- – 140".
                                Text(L10n.t("参考 ${it.refLow ?: "-"}–${it.refHigh ?: "-"}"), color = ink2, fontSize = 10.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // 手动输入 / 重新指定
            if (manual) {
                SoftCard {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        SectionHeader(L10n.t("手动输入口述内容"))
                        // Multi-line, because dictated text can span several readings.
                        LabeledField(L10n.t("文本"), manualText, { manualText = it },
                            singleLine = false,
                            placeholder = L10n.t("如：今天早上血压 128 82，心率 72"))
                        // Bound to the same category state as the selector below the card, so
                        // changing either one updates both.
                        CategorySelector(category, subcategory, { category = it }, { subcategory = it })
                        // Parses the typed text the same way as recognized speech. On success it
                        // clears the error and copies the text into live so it becomes the saved
                        // text.
                        Button(
                            onClick = {
                                val parsed = VoiceParser.parse(manualText)
                                items.clear(); items.addAll(parsed)
                                if (parsed.isEmpty()) error = L10n.t("没有解析出数值，请检查文本（示例：血压 128 82）")
                                else { error = ""; live = manualText }
                            },
                            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = softBlue, contentColor = primary)
                        ) { parseTextLabel() }
                    }
                }
                Spacer(Modifier.height(10.dp))
            } else {
                // Leaving voice mode cancels any recognition in progress, so later results do not
                // overwrite manual work.
                TextButton(onClick = { manual = true; input.cancel() }) { manualInputLabel() }
            }

            Spacer(Modifier.height(14.dp))
            // Always shown, so the category can be set whether the rows came from speech or
            // typing.
            CategorySelector(category, subcategory, { category = it }, { subcategory = it })
            SourceSelector(source, { source = it }, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            // Passes a copy of the rows so later edits on this screen do not change what was
            // saved. Falls back to a generic label when no transcript exists.
            Button(
                onClick = {
                    if (items.isEmpty()) error = L10n.t("请先识别或填写至少一项指标")
                    else onSave(items.toList(), live.ifBlank { L10n.t("语音录入") }, category, subcategory, source)
                },
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary),
                enabled = items.isNotEmpty()
            ) { saveAsRecordLabel() }
        }
    }
}

