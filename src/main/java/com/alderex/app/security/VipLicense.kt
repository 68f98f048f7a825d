package com.alderex.app.security

import android.content.Context
import android.provider.Settings

/**
 * VIP 授权校验。授权服务不在本机：校验一律拒绝（等同授权服务器的拒绝答复）。
 */
object VipLicense {
    /** 设备标识（Settings.Secure.ANDROID_ID），取不到时为空串。 */
    fun getAndroidId(context: Context): String =
        runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }
            .getOrNull() ?: ""

    /** 校验激活码：没有可用的授权服务，任何激活码都不通过。 */
    @Suppress("UNUSED_PARAMETER")
    fun verify(context: Context, code: String): Boolean = false
}
