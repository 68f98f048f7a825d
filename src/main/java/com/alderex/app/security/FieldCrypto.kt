package com.alderex.app.security

/**
 * 字段存储：自 v7 起字段以明文保存（见 DbHelper 的 v7 升级）。
 * encrypt 原样写入；decrypt 明文原样返回、null 仍为 null；
 * 旧的 "enc1:" 密文无法在此还原，返回 null，交由 DbHelper 按空值规则处理。
 */
object FieldCrypto {
    fun encrypt(plain: String?): String? = plain

    fun decrypt(stored: String?): String? =
        if (stored != null && stored.startsWith("enc1:")) null else stored

    /** 明文不做缓存，无需清理。 */
    fun clearPlainCache() = Unit
}
