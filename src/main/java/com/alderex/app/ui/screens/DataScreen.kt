/*
 * Shows the current member's data management screen. It has a statistics card recomputed from the
 * repository state, export, backup and import cards that appear only when showExtras is true, a
 * clear-data card and an about card. Every long operation follows one pattern: set busy and
 * busyMsg, call a repository method with a callback, and in that callback reset busy and put a
 * result text into msg. Two confirmation dialogs gate clearing and importing. Importing goes
 * through the system content picker, wrapped in paired AppLock begin and end calls. A busy overlay
 * and a message pill are emitted after the Scaffold and are driven only by local state.
 */
package com.alderex.app.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.BuildConfig
import com.alderex.app.data.Clock
import com.alderex.app.data.Repository
import com.alderex.app.i18n.L10n
import com.alderex.app.security.AppLock
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.TagPill
import com.alderex.app.ui.theme.Bad
import com.alderex.app.ui.theme.BadSoft
import com.alderex.app.ui.theme.Bg
import com.alderex.app.ui.theme.Ink
import com.alderex.app.ui.theme.Ink2
import com.alderex.app.ui.theme.Line
import com.alderex.app.ui.theme.Ok
import com.alderex.app.ui.theme.OkSoft
import com.alderex.app.ui.theme.Primary
import com.alderex.app.ui.theme.SoftBlue
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ink2
import com.alderex.app.util.Exporter
import kotlinx.coroutines.delay

/**
 * The composable holds no data of its own. Counts, the member name and id all come from
 * repo.state, and every change goes through repository calls. With the default showExtras of
 * false, only the statistics, clear-data and about cards are shown.
 */
@Composable
fun DataScreen(repo: Repository, onBack: () -> Unit, showExtras: Boolean = false) {
    val ctx = LocalContext.current
    // Collecting the repository state makes the screen recompose whenever repo.state emits, which
    // in turn refreshes stats and the member name used in texts, file names and dialogs.
    val st by repo.state.collectAsState()
    var showClear by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    // An empty string means no message pill is shown; any non-empty value shows the pill and
    // starts the auto-dismiss timer below.
    var msg by remember { mutableStateOf("") }
    // Set to true just before each asynchronous repository call and reset only inside that call's
    // callback or the picker result, so every path that sets it must reach one of those resets.
    var busy by remember { mutableStateOf(false) }
    var busyMsg by remember { mutableStateOf("") }

    // GetContent returns the picked document's Uri, or null when the user leaves the picker
    // without choosing. endExternalFlow runs first on both outcomes, so it always pairs with the
    // beginExternalFlow call made just before launch.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        AppLock.endExternalFlow()
        // busy was already set when the import dialog was confirmed, so the null branch must clear
        // it here; otherwise the overlay would stay up with no operation running.
        if (uri != null) repo.importBackupZip(uri) { m -> busy = false; msg = m }
        else { busy = false; msg = L10n.t("未选择文件") }
    }

    // repo.stats() is recomputed only when st changes, not on every recomposition such as busy or
    // msg updates. The same snapshot feeds both the grid and the counts in the clear dialog.
    val stats = remember(st) { repo.stats() }
    // The effect is keyed on msg, so each new non-empty text restarts it and cancels the earlier
    // delay. For example, a message set 2 seconds after another still stays for its own full 2600
    // ms. Resetting msg to "" relaunches the effect, which then does nothing.
    LaunchedEffect(msg) { if (msg.isNotEmpty()) { delay(2600); msg = "" } }

    // The outer padding(pad) is applied before verticalScroll and the 16.dp padding after it, so
    // the bars' insets stay fixed while the inner margin scrolls with the content.
    Scaffold(topBar = { DetailTopBar(L10n.t("📊 数据管理"), onBack) }, containerColor = Bg) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SoftCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionHeader(L10n.t("本机数据概览"))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each cell takes weight 1f inside a full-width row, so the three cells
                        // split the width evenly after the two 8.dp gaps.
                        StatCell(L10n.t("记录"), stats.records.toString(), Modifier.weight(1f))
                        StatCell(L10n.t("指标"), stats.metrics.toString(), Modifier.weight(1f))
                        StatCell(L10n.t("疾病"), stats.diseases.toString(), Modifier.weight(1f))
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        StatCell(L10n.t("用药"), stats.medications.toString(), Modifier.weight(1f))
                        StatCell(L10n.t("附件"), stats.attachments.toString(), Modifier.weight(1f))
                        // The usage cell shows database and attachment bytes together. For
                        // example, 3,145,728 database bytes plus 12,582,912 attachment bytes
                        // passes 15,728,640 to Exporter.sizeText, and the two rows below show each
                        // part separately.
                        StatCell(L10n.t("占用"), Exporter.sizeText(stats.dbBytes + stats.attachmentBytes), Modifier.weight(1f))
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(L10n.t("数据库"), color = Ink2, fontSize = 12.sp); Text(Exporter.sizeText(stats.dbBytes), color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(L10n.t("附件文件"), color = Ink2, fontSize = 12.sp); Text(Exporter.sizeText(stats.attachmentBytes), color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.HealthAndSafety, contentDescription = null, modifier = Modifier.size(15.dp), tint = Ok)
                        Spacer(Modifier.size(6.dp))
                        Text(L10n.t("数据仅保存在本机沙盒，敏感字段加密落盘"), color = Ink2, fontSize = 11.sp)
                    }
                }
            }

            SoftCard { storageNotes() }

            // Everything inside this block, both PDF exports, both backup packages and the import
            // entry point, is left out of composition when showExtras is false.
            if (showExtras) {
                // 导出只经系统分享面板，由用户手动选择目标应用
                SoftCard {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionHeader(L10n.t("导出与分享"))
                        Text(
                            L10n.t("导出内容由你手动选择目标应用（微信 / 邮件 / 网盘等），应用本身不会自动上传任何数据。"),
                            color = Ink2,
                            fontSize = 11.sp
                        )
                        // The file name is built from the member name and Clock.today() at click
                        // time. The share sheet opens only after the repository hands back a file.
                        OutlinedButton(
                            onClick = {
                                busy = true
                                busyMsg = L10n.t("正在生成健康摘要 PDF…")
                                repo.exportDoctorDigestPdf(ctx, "健康摘要-${st.member.name}-${Clock.today()}.pdf") { f ->
                                    busy = false
                                    // A null file is the only failure signal this callback gets,
                                    // so it maps to a generic failure message with nothing shared.
                                    if (f != null) {
                                        Exporter.shareFile(ctx, f, title = L10n.t("${st.member.name} · 健康摘要"))
                                        msg = L10n.t("已生成健康摘要 PDF")
                                    } else msg = L10n.t("生成 PDF 失败")
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp)
                        ) { shareDigestPdfLabel() }

                        // Follows the same busy, callback and share flow as the digest export
                        // above, only with a different repository method and file name.
                        Button(
                            onClick = {
                                busy = true
                                busyMsg = L10n.t("正在生成全部数据 PDF…")
                                repo.exportFullDataPdf(ctx, "悦泽健康-全部数据-${st.member.name}-${Clock.today()}.pdf") { f ->
                                    busy = false
                                    if (f != null) {
                                        Exporter.shareFile(ctx, f, title = L10n.t("悦泽健康 全部数据"))
                                        msg = L10n.t("已生成全部数据 PDF")
                                    } else msg = L10n.t("生成 PDF 失败")
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Primary)
                        ) { fullDataPdfLabel() }

                        Text(
                            L10n.t("下方为「整体打包备份」：把数据库信息、图片、PDF 原件一并打包成一个文件，便于换新手机后整体迁移。"),
                            color = Ink2, fontSize = 11.sp
                        )
                        // Backup callbacks return both an optional file and a message. The
                        // repository's message m is shown whether or not a file came back, so
                        // success and failure texts both come from the repository.
                        Button(
                            onClick = {
                                busy = true
                                busyMsg = L10n.t("正在打包全部成员备份…")
                                repo.exportAllBackup { f, m ->
                                    busy = false
                                    if (f != null) { Exporter.shareFile(ctx, f, title = L10n.t("悦泽健康 全部成员备份")); msg = m } else msg = m
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Primary)
                        ) { allBackupLabel() }
                        // Only the member selected in the current state is packaged, identified by
                        // st.member.id as read when the button is clicked.
                        OutlinedButton(
                            onClick = {
                                busy = true
                                busyMsg = L10n.t("正在打包当前成员备份…")
                                repo.exportMemberBackup(st.member.id) { f, m ->
                                    busy = false
                                    if (f != null) { Exporter.shareFile(ctx, f, title = L10n.t("${st.member.name} 备份")); msg = m } else msg = m
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp)
                        ) { memberBackupLabel() }
                    }
                }

                SoftCard {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            SectionHeader(L10n.t("备份与迁移（换新手机）"))
                            Spacer(Modifier.weight(1f))
                            TagPill(L10n.t("推荐"), Ok, OkSoft)
                        }
                        Text(
                            L10n.t("把全部成员数据连同图片 / PDF 原件打包成一个文件，换手机后通过「导入备份包」整体恢复。") +
                                L10n.t("数据以备份包形式由你手动分享，应用不会自动上传任何内容。"),
                            color = Ink2, fontSize = 11.sp
                        )
                        // This button only opens the confirmation dialog. The picker launches, and
                        // busy is set, only after the user confirms there.
                        Button(
                            onClick = { showImport = true },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Primary)
                        ) { importBackupLabel() }
                    }
                }
            }

            SoftCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SectionHeader(L10n.t("清理数据"))
                        Spacer(Modifier.weight(1f)); TagPill(L10n.t("不可恢复"), Bad, BadSoft)
                    }
                    Text(
                        L10n.t("清空后将删除【${st.member.name}】的全部健康记录、指标、疾病、用药、过敏史与手术史档案（含本机附件副本），成员姓名、身高、体重等基础信息会保留。此操作不可撤销，建议先导出备份。"),
                        color = Ink2, fontSize = 11.sp
                    )
                    // The clear action is never run from here directly; it waits for confirmation
                    // in the dialog declared after the Scaffold.
                    OutlinedButton(
                        onClick = { showClear = true }, modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Bad)
                    ) { clearDataLabel() }
                }
            }

            SoftCard {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Filled.Info, contentDescription = null, modifier = Modifier.size(15.dp), tint = Ink2)
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(L10n.t("关于本应用"), color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Version name and code are read from the generated BuildConfig, so the
                        // text follows the build with no runtime lookup.
                        Text(
                            L10n.t("${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE}) · Android，离线使用，无需联网。"),
                            color = Ink2, fontSize = 11.sp, lineHeight = 16.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
        }
    }

    // The dialog's counts come from the same stats snapshot as the grid, plus allergies and
    // surgeries that the grid does not show. The toast is shown right after clearHealthData
    // returns, with no result callback to wait on.
    if (showClear) ConfirmDialog(
        title = L10n.t("清空【${st.member.name}】的健康数据？"),
        message = L10n.t("将删除 ${stats.records} 条记录、${stats.metrics} 项指标、${stats.diseases} 条疾病、${stats.medications} 条用药、${stats.allergies} 条过敏与 ${stats.surgeries} 条手术档案。此操作不可撤销。"),
        confirmText = L10n.t("确认清空"), onDismiss = { showClear = false },
        onConfirm = { showClear = false; repo.clearHealthData(); Toast.makeText(ctx, L10n.t("已清空 ${st.member.name} 的健康数据"), Toast.LENGTH_SHORT).show() }
    )
    if (showImport) ConfirmDialog(
        title = L10n.t("导入备份包？"),
        message = L10n.t("导入将覆盖本机现有数据：全部成员备份会先清空本机全部数据再恢复；单成员备份仅替换该成员的数据，不影响其他成员。建议先导出当前备份。确定继续？"),
        confirmText = L10n.t("选择文件"),
        onDismiss = { showImport = false },
        onConfirm = {
            showImport = false
            busy = true; busyMsg = L10n.t("正在导入备份包…")
            AppLock.beginExternalFlow()
            importLauncher.launch("*/*")
        }
    )

    // The busy overlay is a full-size centred spinner with busyMsg under it. It stays on screen
    // until a callback or the picker result resets busy.
    if (busy) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = Primary)
                Spacer(Modifier.height(10.dp))
                Text(busyMsg, modifier = Modifier.background(Ink.copy(alpha = 0.85f), RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // The message pill sits 28.dp above the bottom of a full-size box and disappears when the
    // timer above resets msg to empty.
    if (msg.isNotEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Box(Modifier.padding(bottom = 28.dp).background(Ink.copy(alpha = 0.92f), RoundedCornerShape(20.dp)).padding(horizontal = 18.dp, vertical = 9.dp), contentAlignment = Alignment.TopStart) {
                Text(msg, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * StatCell draws one labelled number tile. The caller supplies the weight modifier, and the
 * background and padding are added after it, so the tinted area fills the weighted width.
 */
@Composable
private fun StatCell(label: String, value: String, modifier: Modifier = Modifier) {
    Box(modifier.background(SoftBlue, RoundedCornerShape(10.dp)).padding(vertical = 9.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(L10n.t(label), color = Ink2, fontSize = 10.sp)
            Text(L10n.t(value), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Shared button contents and the storage notes block used by DataScreen.
/**
 * Each lambda is created once at file level and reused, so every recomposition passes the
 * same instance to the button content slot.
 */
private val shareDigestPdfLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.t("\ud83d\udcc4 \u5206\u4eab\u5065\u5eb7\u6458\u8981\uff08PDF\uff09"),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

private val fullDataPdfLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.t("\ud83d\udce6 \u5bfc\u51fa\u5168\u90e8\u6570\u636e\uff08PDF\uff09"),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

private val allBackupLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.t("\ud83d\udddc \u5bfc\u51fa\u5907\u4efd\u5305\uff08\u5168\u90e8\u6210\u5458\uff09"),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

private val memberBackupLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.t("\ud83d\udc64 \u5bfc\u51fa\u5f53\u524d\u6210\u5458\u5907\u4efd\u5305"),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The icon is decorative, so its contentDescription is null and the Text beside it provides
 * the accessible label. The 6.dp Spacer separates them within the row.
 */
private val importBackupLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.IosShare,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color.White
    )
    Spacer(Modifier.size(6.dp))
    Text(
        text = L10n.t("\ud83d\udce5 \u5bfc\u5165\u5907\u4efd\u5305"),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The destructive action uses the bad tint on the icon only, and the label keeps the default
 * text color.
 */
private val clearDataLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.DeleteSweep,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = bad
    )
    Spacer(Modifier.size(6.dp))
    Text(
        text = L10n.t("\u6e05\u7a7a\u5168\u90e8\u5065\u5eb7\u6570\u636e"),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

private val storageNotes: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionHeader(L10n.t("\u5b58\u50a8\u8bf4\u660e"))
        // Each note is looked up in L10n on its own and the results are concatenated. The line
        // breaks are inside the first two keys, so the translated entries must keep them to
        // stay on separate lines.
        val s = L10n.t("\u00b7 \u6570\u636e\u5e93\uff1aSQLite\uff0c\u6807\u9898 / \u5907\u6ce8 / \u533b\u9662 / \u6307\u6807 / \u75be\u75c5 / \u7528\u836f\u540d\u79f0\u7b49\u654f\u611f\u5b57\u6bb5\u7ecf Android Keystore \u6258\u7ba1\u5bc6\u94a5 AES-256-GCM \u52a0\u5bc6\u540e\u843d\u76d8\u3002\n") +
            L10n.t("\u00b7 \u9644\u4ef6\uff1a\u62cd\u7167 / \u76f8\u518c / PDF \u539f\u4ef6\u526f\u672c\u4fdd\u5b58\u5728\u5e94\u7528\u79c1\u6709\u76ee\u5f55\uff0c\u968f\u8bb0\u5f55\u4e00\u5e76\u7ba1\u7406\uff0c\u5220\u9664\u8bb0\u5f55\u65f6\u540c\u6b65\u6e05\u7406\u3002\n") +
            L10n.t("\u00b7 \u5378\u8f7d\u5e94\u7528\u6216\u6e05\u9664\u5e94\u7528\u6570\u636e\u5c06\u5f7b\u5e95\u5220\u9664\u4ee5\u4e0a\u5185\u5bb9\uff0c\u8bf7\u5148\u5bfc\u51fa\u5907\u4efd\u3002")
        // A single Text holds all three notes, so the Column's 6.dp spacing applies only
        // between the header and this block.
        Text(
            text = s,
            color = ink2,
            fontSize = 11.sp
        )
    }
}
