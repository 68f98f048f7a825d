package com.alderex.app.security

import android.content.Context
import android.util.Base64
import androidx.biometric.BiometricManager
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 应用锁：4 位 PIN（只存加盐哈希）、错误计数与临时锁定、生物识别开关。
 * 选择文件 / 拍照 / 查看附件等由本应用拉起的外部界面期间不因退到后台而重新上锁。
 */
object AppLock {
    private const val PREFS = "app_lock"
    private const val K_SALT = "pin_salt"
    private const val K_HASH = "pin_hash"
    private const val K_FAILS = "fail_count"
    private const val K_LOCK_UNTIL = "lock_until"
    private const val K_BIO = "biometric"

    /** 连续错误该次数后锁定 [LOCK_MS] 毫秒 */
    const val MAX_ATTEMPTS = 5
    const val LOCK_MS = 30_000L

    @Volatile private var externalFlows = 0

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun hash(salt: ByteArray, pin: String): String =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(salt + pin.toByteArray()), Base64.NO_WRAP)

    fun isEnabled(context: Context): Boolean = prefs(context).contains(K_HASH)

    /** 保存新 PIN（4 位数字）：只写入随机盐与哈希，并清零错误计数。 */
    fun setPin(context: Context, pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs(context).edit()
            .putString(K_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(K_HASH, hash(salt, pin))
            .putInt(K_FAILS, 0).putLong(K_LOCK_UNTIL, 0L)
            .apply()
    }

    /** 校验 PIN；错误计数，达到 [MAX_ATTEMPTS] 次后锁定一段时间（锁定期间一律不通过）。 */
    fun verifyPin(context: Context, pin: String): Boolean {
        val p = prefs(context)
        if (lockRemaining(context) > 0) return false
        val salt = p.getString(K_SALT, null)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return false
        if (hash(salt, pin) == p.getString(K_HASH, null)) {
            p.edit().putInt(K_FAILS, 0).apply()
            return true
        }
        val fails = p.getInt(K_FAILS, 0) + 1
        if (fails >= MAX_ATTEMPTS) {
            p.edit().putInt(K_FAILS, 0).putLong(K_LOCK_UNTIL, System.currentTimeMillis() + LOCK_MS).apply()
        } else {
            p.edit().putInt(K_FAILS, fails).apply()
        }
        return false
    }

    fun remainingAttempts(context: Context): Int = MAX_ATTEMPTS - prefs(context).getInt(K_FAILS, 0)

    /** 剩余锁定毫秒数，未锁定为 0 */
    fun lockRemaining(context: Context): Long =
        (prefs(context).getLong(K_LOCK_UNTIL, 0L) - System.currentTimeMillis()).coerceAtLeast(0L)

    /** 关闭应用锁：清除 PIN、计数与生物识别开关 */
    fun disable(context: Context) {
        prefs(context).edit().clear().apply()
    }

    fun biometricEnabled(context: Context): Boolean = prefs(context).getBoolean(K_BIO, false)

    fun setBiometricEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(K_BIO, on).apply()
    }

    /** 设备支持且已录入指纹 / 面容 */
    fun biometricAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** 拉起系统选择器 / 相机 / 查看器之前调用，回来后调用 [endExternalFlow] */
    fun beginExternalFlow() { externalFlows++ }

    fun endExternalFlow() { if (externalFlows > 0) externalFlows-- }

    fun shouldRelockOnBackground(): Boolean = externalFlows == 0
}
