package com.alderex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

// ============================================================
// 「新增」選單中每一個選項的資料類別
// data class = 自動生成 equals/hashCode/toString/copy 的輕量值物件
// ============================================================
data class AddOption(
    val key: String,      // 選項識別碼
    val title: String,    // 卡片主標題
    val desc: String,     // 卡片副文字說明
    val icon: ImageVector // 選項圖示
)
