package com.alderex.app.util

/** 备份解析结果：成功时附带 bundle，失败时 message 说明原因。 */
data class ImportResult(
    val ok: Boolean,
    val message: String,
    val bundle: BackupBundle? = null
)
