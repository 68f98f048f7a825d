package com.alderex.app.data

/**
 * 指标明细：一条记录里的一行指标。
 */
data class MetricItem(
    val id: Long = 0,
    val recordId: Long = 0,     // 所属记录
    val name: String,           // 指标名，如“低密度脂蛋白胆固醇”
    val value: String,          // 结果值，如“3.42”
    val unit: String,           // 单位，如“mmol/L”
    val refLow: Double? = null, // 参考下限（没有则为空）
    val refHigh: Double? = null,// 参考上限
    val flag: String = "正常"    // 判定结果，默认“正常”
)
