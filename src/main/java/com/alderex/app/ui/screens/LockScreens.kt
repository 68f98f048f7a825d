/*
 * Provides the app's lock screen and the flow for setting or changing its four-digit PIN, both
 * built on the shared PinPad keypad. Each screen keeps its entered digits in Compose state, fills
 * one dot per digit, and hands the input to a private helper once the fourth digit arrives.
 * LockScreen sends it to submit, which checks it with AppLock and either unlocks or clears the
 * entry and shows the remaining attempts or lockout time. PinSetupScreen sends it to handle, which
 * moves a step counter through verifying the current PIN, entering a new one and confirming it.
 * Biometric unlock goes through tryBiometric.
 */
package com.alderex.app.ui.screens

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.alderex.app.i18n.L10n
import com.alderex.app.security.AppLock
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue
import kotlinx.coroutines.delay

private const val PIN_TEXT = "4"

/**
 * 锁屏 + 改/设 PIN 共用 PinPad。PIN 4 位。
 * 错误次数过多会临时锁定（AppLock 控制）。
 */
@Composable
fun LockScreen(onUnlocked: () -> Unit) {
    val context = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Read from AppLock once when the screen first composes, then refreshed by submit after every
    // wrong PIN.
    var attemptsLeft by remember { mutableIntStateOf(AppLock.remainingAttempts(context)) }
    // Milliseconds left in a temporary lockout, where zero means the keypad is usable. submit
    // divides it by 1000 for the message, so 29500 shows as 29 seconds.
    var lockRemain by remember { mutableStateOf(AppLock.lockRemaining(context)) }
    var bioTried by remember { mutableStateOf(false) }
    // Biometric unlock is offered only when AppLock reports it both enabled and available. The
    // value is recomputed on each recomposition rather than remembered.
    val bioOk = AppLock.biometricEnabled(context) && AppLock.biometricAvailable(context)

    // Keyed on lockRemain, so the effect restarts whenever submit sets a new lockout. The loop
    // ends once AppLock reports zero, which re-enables the keypad.
    LaunchedEffect(lockRemain) {
        // 临时锁定倒计时刷新
        while (lockRemain > 0) {
            // Polling every half second keeps the countdown in the error text and the keypad's
            // enabled state close to AppLock's value.
            delay(500)
            lockRemain = AppLock.lockRemaining(context)
        }
    }

    // 已开启生物识别 → 自动弹出系统指纹
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs on entering composition, and bioTried keeps the prompt from
        // being opened automatically more than once while this state is remembered.
        if (bioOk && !bioTried) {
            bioTried = true
            tryBiometric(context, { m -> error = m }, onUnlocked)
        }
    }

    Scaffold(containerColor = bg) { p ->
        Column(
            modifier = Modifier
                .padding(p)
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(softBlue, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) { Text("🔒", fontSize = 30.sp) }
            Spacer(Modifier.height(14.dp))
            Text(L10n.t("悦泽健康已锁定"), color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(L10n.t("输入 4 位 PIN 解锁，数据仅存本机"), color = ink2, fontSize = 12.sp)
            Spacer(Modifier.height(26.dp))

            // 输入点
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // One dot per PIN digit, filled with primary for each digit entered so far. For
                // example, two digits fill dots 0 and 1.
                repeat(4) { i ->
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .background(
                                if (i < pin.length) primary else Color(0xFFD8E3F0),
                                CircleShape,
                            ),
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // A single space is shown when there is no error, so the text line keeps its height
            // and the layout does not jump.
            Text(if (error.isBlank()) " " else error, color = bad, fontSize = 12.sp)
            Spacer(Modifier.height(18.dp))

            // All keys are disabled while a lockout is running. submit also returns early on a
            // positive lockout, so a PIN is never checked during one.
            PinPad(
                enabled = lockRemain == 0L,
                onDigit = { d ->
                    if (pin.length < 4) {
                        pin += d
                        // The check fires only when the fourth digit arrives, and the length guard
                        // stops a fifth digit from being added. Wrong entries are cleared inside
                        // submit, while a correct one is left to onUnlocked.
                        if (pin.length == 4) submit(context, onUnlocked, lockRemain, { m -> error = m }, { lockRemain = it }, { pin = it }, { attemptsLeft = it }, pin)
                    }
                },
                onBackspace = { if (pin.isNotEmpty()) pin = pin.dropLast(1) },
            )
            Spacer(Modifier.height(16.dp))
            // The fingerprint button calls the same tryBiometric path as the automatic prompt, so
            // it also clears any earlier error first.
            if (bioOk) {
                Column(
                    modifier = Modifier
                        .clickable { tryBiometric(context, { m -> error = m }, onUnlocked) }
                        .padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Filled.Fingerprint, null, Modifier.size(30.dp), tint = primary)
                    Text(L10n.t("使用生物识别解锁"), color = primary, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Checks a full PIN and writes the result back through the setter lambdas, because it cannot reach
 * LockScreen's state directly.
 */
private fun submit(
    context: Context,
    onUnlocked: () -> Unit,
    lockLeft: Long,
    setError: (String) -> Unit,
    setLock: (Long) -> Unit,
    setPin: (String) -> Unit,
    setAttempts: (Int) -> Unit,
    pinVal: String,
) {
    if (lockLeft > 0) return
    val ok = AppLock.verifyPin(context, pinVal)
    if (ok) {
        onUnlocked()
    } else {
        // The entry is cleared before AppLock is re-read, so the dots empty on every failure. The
        // remaining attempts and lockout are then read back after verifyPin.
        setPin("")
        val left = AppLock.remainingAttempts(context)
        setAttempts(left)
        val rem = AppLock.lockRemaining(context)
        setLock(rem)
        // The lockout message takes priority over the attempts message, because a positive lockout
        // means no tries are currently possible.
        setError(if (rem > 0) L10n.t("连续错误过多，请 ${rem / 1000} 秒后重试") else L10n.t("PIN 不正确，还可尝试 $left 次"))
    }
}

private fun tryBiometric(context: Context, setError: (String) -> Unit, onUnlocked: () -> Unit) {
    // The prompt needs a FragmentActivity. With any other Context the function returns without
    // showing anything or setting an error.
    val act = context as? FragmentActivity ?: return
    // Any earlier PIN or biometric error is cleared before the prompt opens.
    setError("")
    val executor = ContextCompat.getMainExecutor(act)
    val cb = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) { onUnlocked() }
        override fun onAuthenticationError(code: Int, msg: CharSequence) {
            // The user cancelling or pressing the "use PIN" negative button is treated as a normal
            // choice rather than an error. Only other error codes show a message.
            if (code != BiometricPrompt.ERROR_USER_CANCELED && code != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                setError(L10n.t("生物识别不可用：$msg"))
            }
        }
    }
    val prompt = BiometricPrompt(act, executor, cb)
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(L10n.t("解锁悦泽健康"))
        .setSubtitle(L10n.t("使用指纹或面容快速解锁"))
        .setNegativeButtonText(L10n.t("改用 PIN"))
        // BIOMETRIC_WEAK(255)：强/弱生物识别均可
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        .build()
    // Any exception thrown while starting the prompt is caught and shown as an error, so the
    // screen stays on the PIN pad instead of crashing.
    runCatching { prompt.authenticate(info) }.onFailure {
        setError(L10n.t("生物识别启动失败：${it.message ?: "未知错误"}"))
    }
}

/** 3×4 数字键盘。 */
@Composable
fun PinPad(
    enabled: Boolean = true,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
) {
    // The bottom-left key is an empty string, which PinPad draws as a transparent, unclickable
    // gap. The "⌫" key is mapped to onBackspace.
    val keys = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("", "0", "⌫"),
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        keys.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                row.forEach { k ->
                    val isBlank = k.isBlank()
                    // A key accepts clicks only when the pad is enabled and the key is not the
                    // blank filler.
                    val clickable = enabled && !isBlank
                    Box(
                        modifier = Modifier
                            .size(70.dp)
                            .background(if (isBlank) Color.Transparent else Color.White, CircleShape)
                            .clickable(enabled = clickable) {
                                // Digits reach the caller as single-character strings, so callers
                                // append them directly to their PIN string.
                                if (k == "⌫") onBackspace() else onDigit(k)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (k == "⌫") {
                            Icon(Icons.AutoMirrored.Filled.Backspace, L10n.t("删除"), tint = ink2)
                        } else if (!isBlank) {
                            Text(k, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * 改 / 设 PIN 流程（如已设 PIN 先验当前 PIN，再输入新 PIN 并确认一次）。
 * @param hasCurrentPin 是否已设 PIN（true = 改 PIN，需先验当前）
 */
@Composable
fun PinSetupScreen(
    hasCurrentPin: Boolean,
    onBack: () -> Unit,
    onDone: (newPin: String) -> Unit,
) {
    val context = LocalContext.current
    // Setting a first PIN starts at step 1 and skips the check of the current PIN.
    var step by remember { mutableIntStateOf(if (hasCurrentPin) 0 else 1) } // 0=验当前 1=新PIN 2=确认
    var pin by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var pin1 by remember { mutableStateOf("") } // 第一次输入的新 PIN
    // Set only after the current PIN passes verification at step 0.
    var oldPin by remember { mutableStateOf("") }

    val title = when (step) {
        0 -> L10n.t("输入当前 PIN")
        1 -> L10n.t("设置新的 PIN（4 位）")
        else -> L10n.t("再次输入以确认")
    }

    Scaffold(
        topBar = { DetailTopBar(L10n.t("🔐 应用锁"), onBack) },
        containerColor = bg,
    ) { p ->
        Column(
            modifier = Modifier
                .padding(p)
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(20.dp))
            Text(L10n.t(title), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Shows a step position that does not depend on whether a PIN already exists. When
            // changing a PIN, steps 0 to 2 show as 1/3 to 3/3. When setting a first PIN, steps 1
            // and 2 show as 1/2 and 2/2.
            Text(L10n.t("步骤 ${if (hasCurrentPin) step + 1 else step} / ${if (hasCurrentPin) 3 else 2}"), color = ink2, fontSize = 12.sp)
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                repeat(4) { i ->
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .background(
                                if (i < pin.length) primary else Color(0xFFD8E3F0),
                                CircleShape,
                            ),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(if (err.isBlank()) " " else err, color = bad, fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))
            PinPad(
                onDigit = { d ->
                    if (pin.length < 4) {
                        pin += d
                        // Passes the current step, the stored first entry and the old PIN as plain
                        // values, and passes setters so that handle can update this screen's
                        // state.
                        if (pin.length == 4) handle(context, step, { step = it }, { oldPin = it }, { pin1 = it }, { pin = it }, { err = it }, pin, oldPin, pin1, onDone)
                    }
                },
                onBackspace = { if (pin.isNotEmpty()) pin = pin.dropLast(1) },
            )
            Spacer(Modifier.height(16.dp))
            Text(
                L10n.t("PIN 仅以加盐哈希 + 系统密钥库加密后保存在本机；忘记后只能重装应用。"),
                color = ink2, fontSize = 11.sp,
            )
        }
    }
}

/**
 * Moves the setup flow forward once four digits have been entered, based on the step value from
 * the moment of the call.
 */
private fun handle(
    context: Context,
    step: Int,
    setStep: (Int) -> Unit,
    setOld: (String) -> Unit,
    setFirstPin: (String) -> Unit,
    setPin: (String) -> Unit,
    setErr: (String) -> Unit,
    enteredPin: String,
    oldPin: String,
    firstPin: String,
    onDone: (String) -> Unit,
) {
    when (step) {
        0 -> {
            if (AppLock.verifyPin(context, enteredPin)) {
                setOld(enteredPin); setStep(1); setErr("")
            } else setErr(L10n.t("当前 PIN 不正确"))
            // The entry is cleared whether or not verification passed, so on failure the user
            // retries at step 0 with empty dots.
            setPin("")
        }
        1 -> {
            // The first new PIN is stored without any check, and every new four-digit entry is
            // accepted.
            setFirstPin(enteredPin); setStep(2); setErr(""); setPin("")
        }
        else -> {
            // The new PIN is saved through AppLock before onDone is called, and the entry is not
            // cleared on this path.
            if (enteredPin == firstPin) {
                AppLock.setPin(context, enteredPin)
                onDone(enteredPin)
            } else {
                // A mismatch discards the first entry and goes back to step 1, not step 0, so the
                // current PIN does not need to be checked again.
                setErr(L10n.t("两次输入不一致，请重新设置")); setStep(1); setFirstPin(""); setPin("")
            }
        }
    }
}
