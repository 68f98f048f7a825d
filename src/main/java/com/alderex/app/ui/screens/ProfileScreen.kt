/*
 * Builds the profile and settings screen as one scrolling column with four parts: a member
 * management card, a security card for the app lock and biometric unlock, a service card that
 * offers the device identifier for copying along with a membership activation entry, and a list of
 * further setting rows. All lasting actions are passed in as callbacks. The screen itself holds
 * only short-lived dialog state in remembered Compose state: the confirm-disable flag, the
 * activation dialog flag, the typed code and its error text. Turning the lock off goes through a
 * confirm dialog before onDisableLock runs, while activation goes through an input dialog whose
 * outcome depends only on verifyPin.
 */
package com.alderex.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.data.AppState
import com.alderex.app.data.Member
import com.alderex.app.i18n.L10n
import com.alderex.app.security.VipLicense
import com.alderex.app.ui.components.ManageMembersCard
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue

/**
 * Renders everything from caller-supplied values and reports every change through callbacks, so it
 * never changes members, lock settings or membership itself. The member callbacks are handed
 * unchanged to ManageMembersCard, with state.member.id as the current selection. isVip decides
 * whether the activation button appears, and verifyPin decides whether the activation dialog
 * closes on confirm.
 */
@Composable
fun ProfileScreen(
    state: AppState,
    list: List<Member> = emptyList(),
    onDeleteMember: (Long) -> Unit = {},
    onAddMember: (String, String, Int, Int, Double, String, String) -> Unit = { _,_,_,_,_,_,_ -> },
    onEditMember: (Long, String, String, Int, Int, Double, String, String) -> Unit = { _,_,_,_,_,_,_,_ -> },
    onSelectMember: (Long) -> Unit = {},
    appLockEnabled: Boolean,
    biometricEnabled: Boolean,
    biometricAvailable: Boolean,
    onEnableLock: () -> Unit,
    onDisableLock: () -> Unit,
    onChangePin: () -> Unit,
    onToggleBiometric: (Boolean) -> Unit,
    onDataManagement: () -> Unit = {},
    onAbout: () -> Unit = {},
    isVip: Boolean = false,
    canAddMembers: Boolean = true,
    verifyPin: (String) -> Boolean = { false }
) {
    val context = LocalContext.current
    // Set only by the lock switch when the user turns it off. The dialog at the bottom reads this
    // flag, so the switch never calls onDisableLock directly.
    var showDisableLockConfirm by remember { mutableStateOf(false) }
    var showPinDialog by remember { mutableStateOf(false) }
    // pinInput and pinError matter only while the activation dialog is open. Every way out of the
    // dialog (cancel, outside tap, successful check) resets both to empty, so a reopened dialog
    // starts blank.
    var pinInput by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf("") }
    // Kept with remember, so the identifier is fetched once and not again on recomposition. An
    // empty result is treated everywhere below as "not available".
    val deviceId = remember { VipLicense.getAndroidId(context) }
    // Scroll is applied before padding, so the 16dp inset moves with the content instead of
    // staying fixed at the viewport edges.
    Column(Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(L10n.t("👤 我的"), color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(L10n.t("一部手机管理全家人的健康档案"), color = ink2, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        // 管理家庭成员
        ManageMembersCard(list, state.member.id, onDeleteMember, onEditMember, onSelectMember, onAddMember, canAddMembers)
        Spacer(Modifier.height(20.dp))

        SectionHeader(L10n.t("🔐 安全与隐私"))
        Spacer(Modifier.height(8.dp))
        SoftCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the label column take the spare width, which keeps the
                    // switch at the right edge even with long labels.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(L10n.t("应用锁"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(L10n.t("启动 / 回到前台时需验证"), color = ink2, fontSize = 11.sp)
                    }
                    // Turning the switch on calls onEnableLock at once, but turning it off only
                    // raises the confirm flag. Because checked mirrors appLockEnabled, the switch
                    // stays on until the caller changes that value.
                    Switch(checked = appLockEnabled, onCheckedChange = { if (it) onEnableLock() else showDisableLockConfirm = true })
                }
                // The biometric and change-PIN controls appear only while the lock is on, since
                // both adjust an existing lock.
                if (appLockEnabled) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(L10n.t("生物识别解锁"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // The subtitle switches on the same flag that disables the biometric
                            // switch, so the user can see why the toggle is greyed out.
                            Text(if (biometricAvailable) L10n.t("用指纹 / 面容代替输入 PIN") else L10n.t("设备未录入指纹或面容"), color = ink2, fontSize = 11.sp)
                        }
                        // Disabled when biometricAvailable is false; toggling only forwards the
                        // new value, and the shown state follows biometricEnabled from the caller.
                        Switch(checked = biometricEnabled, onCheckedChange = { onToggleBiometric(it) }, enabled = biometricAvailable)
                    }
                    TextButton(onClick = onChangePin, contentPadding = PaddingValues(0.dp)) { Text(L10n.t("🔑 修改 PIN"), color = primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        SoftCard {
            Text(
                L10n.t("🛡 隐私强保护已开启：全部加密数据保存在手机本地，我们无法查看，亦不提供后台；请妥善保管 PIN。"),
                color = ink, fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(L10n.t("提示：PIN 只保存加盐哈希，忘记后无法找回，只能重装应用（数据仅存本机）。"), color = ink2, fontSize = 11.sp)

        Spacer(Modifier.height(16.dp))

        // 服务与激活 —— 看里面"本机设备标识"
        SectionHeader(L10n.t("🔑 服务与激活"))
        Spacer(Modifier.height(8.dp))
        SoftCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(L10n.t("本机设备标识"), color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        // 复制按钮 (用户能复制给工作人员)
                        if (deviceId.isNotEmpty()) {
                            TextButton(
                                onClick = {
                                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                    cm?.setPrimaryClip(ClipData.newPlainText("Android ID", deviceId))
                                    Toast.makeText(context, L10n.t("已复制设备标识"), Toast.LENGTH_SHORT).show()
                                },
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text(
                                    L10n.t("复制"),
                                    color = primary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                    // The real identifier is never drawn; a fixed mask of sixteen dots stands in
                    // for it. The empty case shows the "unavailable" text in the bad colour
                    // instead.
                    Text(
                        if (deviceId.isEmpty()) L10n.t("暂不可用") else "••••••••••••••••",
                        color = if (deviceId.isEmpty()) bad else ink2,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                    Text(
                        L10n.t("具体标识已隐藏，仅可通过「复制」获取。"),
                        color = ink2,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    Text(
                        L10n.t("复制本ID联系工作人员升级到VIP会员"),
                        color = ink2,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                // 输入 PIN 激活会员 (未激活才显示)
                if (!isVip) {
                    // Shown only while isVip is false. Once the caller reports membership, the
                    // button disappears on the next recomposition.
                    Button(
                        onClick = { showPinDialog = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primary)
                    ) {
                        Text(
                            L10n.t("🔑 输入 PIN 激活会员"),
                            color = androidx.compose.ui.graphics.Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        SectionHeader(L10n.t("⚙️ 更多"))
        Spacer(Modifier.height(8.dp))
        SoftCard {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // onDataManagement and onAbout default to no-ops, so these rows still render and
                // accept taps with no effect when the caller passes nothing.
                SettingRow("📊", L10n.t("数据管理"), L10n.t("查看占用、导出全部数据、清空健康数据"), onDataManagement)
                // A 1dp full-width box acts as the divider between the two setting rows.
                Box(Modifier.fillMaxWidth().height(1.dp).background(line))
                SettingRow("ℹ️", L10n.t("关于 悦泽健康"), L10n.t("功能介绍、隐私说明与版本信息"), onAbout)
            }
        }

        Spacer(Modifier.height(16.dp))
    }

    // Confirming clears the flag before calling onDisableLock, so the dialog is gone whatever the
    // callback does next. Dismissing only clears the flag, and the lock stays on.
    if (showDisableLockConfirm) {
        ConfirmDialog(
            title = L10n.t("关闭应用锁？"),
            message = L10n.t("关闭后打开应用将不再需要验证，本机数据仍保持加密。"),
            confirmText = L10n.t("关闭"),
            onDismiss = { showDisableLockConfirm = false },
            onConfirm = { showDisableLockConfirm = false; onDisableLock() }
        )
    }

    // 输入 PIN 激活会员 dialog
    if (showPinDialog) {
        // Only verifyPin decides the outcome. A true result closes the dialog and resets its
        // state. A false result keeps it open, sets the error text and keeps the typed digits for
        // correction. The length is not checked first, so a code shorter than ten digits is passed
        // to verifyPin as typed.
        AlertDialog(
            onDismissRequest = { showPinDialog = false; pinInput = ""; pinError = "" },
            title = { Text(L10n.t("激活数字钥匙"), fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = {
                androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                    Text(
                        L10n.t("请输入工作人员提供的 10 位解密密码。"),
                        color = ink2,
                        fontSize = 12.sp
                    )
                    androidx.compose.material3.OutlinedTextField(
                        value = pinInput,
                        onValueChange = { input -> pinInput = input.filter { it.isDigit() }.take(10); pinError = "" },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("**********", color = ink2) },
                        isError = pinError.isNotEmpty(),
                        singleLine = true
                    )
                    // Appears only after a failed confirm and vanishes on the next keystroke,
                    // because onValueChange empties pinError.
                    if (pinError.isNotEmpty()) Text(pinError, color = bad, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (verifyPin(pinInput)) { showPinDialog = false; pinInput = ""; pinError = "" }
                    else pinError = L10n.t("解密密码不正确，请核对后重试")
                }) { Text(L10n.t("激活"), color = primary) }
            },
            dismissButton = {
                TextButton(onClick = { showPinDialog = false; pinInput = ""; pinError = "" }) { Text(L10n.t("取消")) }
            }
        )
    }
}

@Composable
private fun SettingRow(icon: String, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so taps on the 10dp vertical margins also
    // trigger onClick and the whole row height responds.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon sits in a fixed 34dp rounded tile, so rows with emoji of different widths keep
        // their text aligned.
        Box(modifier = Modifier.size(34.dp).background(softBlue, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) { Text(icon, fontSize = 16.sp) }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all remaining width, which pushes the chevron to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(L10n.t(title), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.t(subtitle), color = ink2, fontSize = 11.sp)
        }
        Text("›", color = ink2, fontSize = 20.sp)
    }
}
