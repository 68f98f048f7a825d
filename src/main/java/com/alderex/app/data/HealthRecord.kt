package com.alderex.app.data

// 健康档案记录
data class HealthRecord(
    val id: Long = 0,
    val memberId: Long = 1,
    val title: String,           // 记录标题
    val category: String,
    val subCategory: String = "", // 细分类
    val source: String,          // 项目来源
    val recordedAt: String,      // 检查日期/接种日期
    val hospital: String = "",   // 医院
    val note: String = "",       // 备注
    val attachment: String = ""  // 附件路径
)
